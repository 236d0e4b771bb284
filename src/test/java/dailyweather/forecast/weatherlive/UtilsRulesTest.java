/*
 * Unit tests that pin Utils' time formatting, unit conversion, wind direction and answer decoding
 * with fixed inputs. Most helpers take Unix seconds, while getDayOfWeekStringForDetailWeather,
 * getDateTime and formatTimeHourWidgets take milliseconds. Each result is shown in the zone
 * passed, or in the default zone when the zone is null. The decoding cases fix which texts
 * parseJsonData turns into a WeatherEntity and which give null.
 */
package dailyweather.forecast.weatherlive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The formatting and decoding rules in Utils that the home page, lists and toggles rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
    /** 2023-11-14 22:13:20 UTC, in the forecast's Unix seconds. */
    private static final long NOV_14 = 1700000000L;
    /** 2023-07-22 04:26:40 UTC, when London is on summer time. */
    private static final long JUL_22 = 1690000000L;

    @Test
    public void forecastTimesAreSecondsShownInThePlacesZoneIn24Or12Hours() {
        // NOV_14 is 22:13 UTC, and Ho Chi Minh City is UTC+7, so the clock there reads 05:13 on
        // the next day.
        assertEquals("05:13", Utils.getHourAndMutine(NOV_14, "Asia/Ho_Chi_Minh"));
        assertEquals("22:13", Utils.getHourAndMutine(NOV_14, "Europe/London"));
        // The 12-hour form drops the marker, which formatTimeHour gives separately: 22:13 becomes
        // 10:13 and PM.
        assertEquals("10:13", Utils.getHourAndMutineFormat(NOV_14, "Europe/London"));
        assertEquals("PM", Utils.formatTimeHour(NOV_14, "Europe/London"));
        assertEquals("05:13", Utils.getHourAndMutineFormat(NOV_14, "Asia/Ho_Chi_Minh"));
        assertEquals("AM", Utils.formatTimeHour(NOV_14, "Asia/Ho_Chi_Minh"));
        // New York is then UTC-5, giving 17:13; London is UTC+1 on summer time, so JUL_22's 04:26
        // UTC reads 05:26.
        assertEquals("17:13", Utils.getHourAndMutine(NOV_14, "America/New_York"));
        assertEquals("05:26", Utils.getHourAndMutine(JUL_22, "Europe/London"));

        // The day rolls over with the zone.
        assertEquals("Wednesday", Utils.getDayOfWeekString(NOV_14, "Asia/Ho_Chi_Minh", null));
        // 22:13 UTC is still Tuesday in London, but Ho Chi Minh City is already past midnight.
        assertEquals("Tuesday", Utils.getDayOfWeekString(NOV_14, "Europe/London", null));
        assertEquals("15/11", Utils.getDayAndMonth(NOV_14, "Asia/Ho_Chi_Minh"));
        assertEquals("14/11", Utils.getDayAndMonth(NOV_14, "America/New_York"));
        // This helper takes milliseconds, hence the factor of 1000.
        assertEquals("Wednesday, Nov 15", Utils.getDayOfWeekStringForDetailWeather(NOV_14 * 1000, "Asia/Tokyo"));

        // No zone means the device's; the clock reads now in the zone asked.
        TimeZone device = TimeZone.getDefault();
        // The try and finally put the device zone back, so later tests see the default they
        // started with.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // Tokyo is UTC+9, so 22:13 UTC reads 07:13 the next morning.
            assertEquals("07:13", Utils.getHourAndMutine(NOV_14, null));
            assertEquals("07:13", Utils.getDateTime(NOV_14 * 1000, "HH:mm"));
            assertEquals("AM", Utils.formatTimeHourWidgets(NOV_14 * 1000));
        } finally {
            TimeZone.setDefault(device);
        }
        int tokyo = Integer.parseInt(Utils.getDateTime("Asia/Tokyo", "H"));
        int utc = Integer.parseInt(Utils.getDateTime("UTC", "H"));
        // Adding 24 keeps the difference positive when Tokyo's hour has wrapped past midnight: UTC
        // 20 and Tokyo 5 give (5 - 20 + 24) % 24 = 9.
        assertEquals(9, (tokyo - utc + 24) % 24);
    }

    @Test
    public void unitsConvertFromTheForecastsFahrenheitMilesAndInches() {
        // (212 - 32) * 5 / 9 = 100, and -40 is where both scales meet.
        assertEquals(100, Utils.convertFtoC(212), 1e-9);
        assertEquals(0, Utils.convertFtoC(32), 1e-9);
        assertEquals(-40, Utils.convertFtoC(-40), 1e-9);
        // One mile is 1.609344 km and one inch is 25.4 mm.
        assertEquals(16.09344, Utils.convertMitoKm(10), 1e-9);
        assertEquals(2.54, Utils.convertInToMillimet(0.1), 1e-9);

        assertEquals("N", Utils.windDirectionFromDegress(0, null));
        // The boundary cases match sixteen 22.5-degree sectors centred on each point: 11 degrees
        // is still N and 12 is NNE.
        assertEquals("N", Utils.windDirectionFromDegress(11, null));
        assertEquals("NNE", Utils.windDirectionFromDegress(12, null));
        assertEquals("SW", Utils.windDirectionFromDegress(225, null));
        assertEquals("N", Utils.windDirectionFromDegress(355, null));
        // Negative and over-360 angles are brought into range: -90 gives W, and 405 gives NE just
        // as 45 does.
        assertEquals("W", Utils.windDirectionFromDegress(-90, null));
        assertEquals("NE", Utils.windDirectionFromDegress(405, null));
    }

    @Test
    public void answersAreDecodedAndAnythingButAForecastGivesNoData() {
        String query = "version=1&type=2&app_id=YOUR_APP_ID&request=https://api.forecast.io/forecast/TOH_KEY/51.5074,-0.1278";
        String param = Utils.encodeBase64(query);
        // The encoded query must come out as one unbroken line and decode back to the same text.
        assertFalse(param.contains("\n"));
        assertEquals(query, Utils.decodeBase64(param));
        // An error page is no forecast, whatever the lenient decoder makes of it.
        assertNull(Utils.parseJsonData(Utils.decodeBase64("<html><body>502 Bad Gateway</body></html>")));
        // Null decodes to an empty string instead of throwing.
        assertEquals("", Utils.decodeBase64(null));

        WeatherEntity entity = Utils.parseJsonData("{\"timezone\":\"Europe/London\",\"currently\":{\"temperature\":50.4},"
                + "\"daily\":{\"data\":[{\"temperatureMax\":61.2}]}}");
        assertEquals("Europe/London", entity.getTimezone());
        assertEquals(50.4, entity.getCurrently().getTemperature(), 1e-9);
        assertEquals(61.2, entity.getDaily().getData().get(0).getTemperatureMax(), 1e-9);
        // An answer without hourly data still yields an empty hourly list, not a missing one.
        assertEquals(0, entity.getHourly().getData().size());
        // Empty text, plain text, a timezone alone, or a currently block with an empty daily list
        // all give null.
        assertNull(Utils.parseJsonData(""));
        assertNull(Utils.parseJsonData("Network Error"));
        assertNull(Utils.parseJsonData("{\"timezone\":\"Europe/London\"}"));
        assertNull(Utils.parseJsonData("{\"currently\":{\"temperature\":50},\"daily\":{\"data\":[]}}"));
    }
}
