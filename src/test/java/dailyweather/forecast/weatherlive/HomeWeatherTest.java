/*
 * Robolectric tests that start MainActivity against a local stub server with saved places, wait
 * for the shown page to fill, and compare its text with a forecast fetched separately for the same
 * coordinates. setUp starts the server and empties the DataCache map before each test, so weather
 * cached by an earlier test is not shown. tearDown drives the controller kept by start() through
 * pause, stop and destroy, then stops the server. The tests cover the home page values, opening
 * the daily and hourly lists and coming back, and the drawer toggles for temperature, distance and
 * time format.
 */
package dailyweather.forecast.weatherlive;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import dailyweather.forecast.weatherlive.database.DataCache;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.fragments.WeatherListDayFragment;
import dailyweather.forecast.weatherlive.fragments.WeatherListHourFragment;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.models.Weather.DataDay;
import dailyweather.forecast.weatherlive.models.Weather.DataHour;
import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.utils.Utils;
import stubserver.StubServer;

import static dailyweather.forecast.weatherlive.TestSupport.forecast;
import static dailyweather.forecast.weatherlive.TestSupport.place;
import static dailyweather.forecast.weatherlive.HomeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 2 to 4: a place's page from the stub server, the detail lists, the drawer's unit toggles. */
@RunWith(RobolectricTestRunner.class)
public class HomeWeatherTest {
    private StubServer server;
    /**
     * Set by start(); it stays null in a test that never starts the activity, which tearDown
     * checks.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        Map<String, Object> cache = DataCache.getInstance().getStringKeyMap();
        // The map can be null, so it is cleared only when present.
        if (cache != null) cache.clear();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    MainActivity start(boolean fahrenheit, Address... places) {
        // Kept in the field so tearDown can destroy the activity after each test.
        controller = startHome(fahrenheit, places);
        return controller.get();
    }

    /**
     * Finds the back arrow by type: every ImageButton child of the toolbar is clicked, then idle()
     * lets the posted work run.
     */
    static void clickBackArrow(MainActivity home) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
    }

    @Test
    public void savedPlacePageShowsTheForecastTheServerComputed() throws Exception {
        // Two places are saved, and the pager is expected to open on the first, so the title and
        // values are London's.
        MainActivity home = start(true, place("London", LONDON_LAT, LONDON_LNG), place("Tokyo", 35.6762, 139.6503));
        View page = waitForWeather(home);
        // Fetched again from the stub by the test, giving the values the same server computed for
        // the app.
        WeatherEntity expected = forecast(LONDON_LAT, LONDON_LNG);
        DataDay today = expected.getDaily().getData().get(0);

        assertEquals("London", title(home));
        assertEquals(f(today.getTemperatureMax()), text(page, R.id.tvMaxTemperature));
        assertEquals(f(today.getTemperatureMin()), text(page, R.id.tvMinTemperature));
        assertEquals("F", text(page, R.id.tvTypeTemperature));
        long now = Math.round(expected.getCurrently().getTemperature());
        // The current temperature may differ by one because the two fetches happen at different
        // moments; the long arguments are widened to doubles for the delta comparison.
        assertEquals(now, Long.parseLong(text(page, R.id.tvTemperature)), 1);
        assertEquals(Utils.getHourAndMutine(today.getSunriseTime(), expected.getTimezone()), text(page, R.id.tvSunrise));
        // The page's adapters are expected to hold 48 hourly and 8 daily rows from the stub
        // forecast.
        assertEquals(48, ((RecyclerView) page.findViewById(R.id.rvHour)).getAdapter().getItemCount());
        assertEquals(8, ((RecyclerView) page.findViewById(R.id.rvDay)).getAdapter().getItemCount());
    }

    @Test
    public void aTappedDayOpensTheDailyListAndTheBackArrowReturnsHome() throws Exception {
        MainActivity home = start(true, place("London", LONDON_LAT, LONDON_LNG));
        View page = waitForWeather(home);
        RecyclerView days = page.findViewById(R.id.rvDay);
        // getChildAt(0) is the first laid-out day row, and idle() runs the fragment change the
        // click posts.
        days.getChildAt(0).performClick();
        idle();

        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WeatherListDayFragment);
        assertEquals(home.getString(R.string.title_daily_weather), title(home));
        ListView list = home.findViewById(R.id.lvDay);
        assertEquals(8, list.getAdapter().getCount());
        DataDay today = forecast(LONDON_LAT, LONDON_LNG).getDaily().getData().get(0);
        // Row 0 is built through the adapter with no convert view, so the check does not depend on
        // the ListView having laid out rows.
        assertEquals(f(today.getTemperatureMax()), text(list.getAdapter().getView(0, null, list), R.id.tvMaxTemperature));

        clickBackArrow(home);
        // Back removes the list fragment entirely, so the container holds none and the pager shows
        // again with the place's title.
        assertEquals(null, home.getSupportFragmentManager().findFragmentById(R.id.container));
        assertEquals(View.VISIBLE, home.findViewById(R.id.pager).getVisibility());
        assertEquals("London", title(home));

        // The same page view is used again after returning, showing that the hourly list also
        // opens from it.
        page.findViewById(R.id.llMoreHour).performClick();
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WeatherListHourFragment);
        assertEquals(48, ((ListView) home.findViewById(R.id.lvHour)).getAdapter().getCount());
    }

    @Test
    public void drawerTogglesSaveTheChoiceAndRedrawThePageAndTheOpenList() throws Exception {
        MainActivity home = start(true, place("London", LONDON_LAT, LONDON_LNG));
        View page = waitForWeather(home);
        DataDay today = forecast(LONDON_LAT, LONDON_LNG).getDaily().getData().get(0);
        assertEquals(f(today.getTemperatureMax()), text(page, R.id.tvMaxTemperature));
        // The dew point is read from the weather the app saved under KEY_ADD_DATABASE_WEATHER
        // rather than from a new fetch, so it matches exactly what the page drew.
        double dewPoint = ((WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", WeatherEntity.class, home)).getCurrently().getDewPoint();
        assertEquals(f(dewPoint), text(page, R.id.tvDewPoint));

        ToggleButton temperature = home.findViewById(R.id.tgTemperature);
        // Checked because start(true) saved Fahrenheit. The click that follows has no idle(), so
        // the save and redraw must happen within the click itself.
        assertTrue(temperature.isChecked());
        temperature.performClick();
        assertEquals("false", PreferenceHelper.getStringKey("KEY_TEMPERATURE", home));
        // The page view fetched before the click is now redrawn with C and converted values.
        assertEquals("C", text(page, R.id.tvTypeTemperature));
        assertEquals(c(today.getTemperatureMax()), text(page, R.id.tvMaxTemperature));
        assertEquals(c(today.getTemperatureMin()), text(page, R.id.tvMinTemperature));
        assertEquals(c(dewPoint), text(page, R.id.tvDewPoint));

        ((ToggleButton) home.findViewById(R.id.tgDistance)).performClick();
        // The distance toggle saves the string "true" and relabels the speed field with the km
        // text.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DISTANCE", home));
        assertEquals(home.getString(R.string.distance_km), text(page, R.id.tvSpeed));

        // The hourly list open, 24 h turns to 12 h with the marker.
        page.findViewById(R.id.llMoreHour).performClick();
        idle();
        ListView hours = home.findViewById(R.id.lvHour);
        DataHour first = (DataHour) hours.getAdapter().getItem(0);
        String zone = forecast(LONDON_LAT, LONDON_LNG).getTimezone();
        // Before the format toggle, the first hourly row shows the output of getHourAndMutine for
        // its time in the forecast's zone.
        assertEquals(Utils.getHourAndMutine(first.getTime(), zone), text(hours.getAdapter().getView(0, null, hours), R.id.tvTimeHour));
        // Every fifth row has the ad strip, also when the list hands a row on to another position.
        View fifth = hours.getAdapter().getView(5, null, hours);
        // Position 5 shows the strip. That same view reused for position 6 must hide it, and
        // position 1's view reused for position 10 must show it, so visibility is checked both
        // ways across recycled rows.
        assertEquals(View.VISIBLE, fifth.findViewById(R.id.ad).getVisibility());
        assertEquals(View.GONE, hours.getAdapter().getView(6, fifth, hours).findViewById(R.id.ad).getVisibility());
        assertEquals(View.VISIBLE, hours.getAdapter().getView(10, hours.getAdapter().getView(1, null, hours), hours).findViewById(R.id.ad).getVisibility());
        ((ToggleButton) home.findViewById(R.id.tg_time_format_menu)).performClick();
        idle();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_TIME_FORMAT", home));
        // After the toggle the row reads the formatted hour, a space, then formatTimeHour's
        // marker, built afresh with no convert view.
        assertEquals(Utils.getHourAndMutineFormat(first.getTime(), zone) + " " + Utils.formatTimeHour(first.getTime(), zone),
                text(hours.getAdapter().getView(0, null, hours), R.id.tvTimeHour));
        long sunrise = today.getSunriseTime();
        // The home page behind the open list is redrawn too: its sunrise takes the same 12-hour
        // form.
        assertEquals(Utils.getHourAndMutineFormat(sunrise, zone) + " " + Utils.formatTimeHour(sunrise, zone), text(page, R.id.tvSunrise));
    }
}
