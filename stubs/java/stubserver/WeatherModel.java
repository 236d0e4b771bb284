/*
 * Part of the stub server standing in for the weather API proxy, IP lookup and news servers
 * (see StubServer). This class computes the forecast answer (forecast.io / Dark Sky JSON) from the
 * coordinates and the time alone: no fixed answers. Temperature follows latitude, season and hour
 * of day; clouds, rain, wind and the day-to-day swings come from a deterministic pseudo-random
 * noise keyed by the place (rounded to 0.1 degree) and the hour, so a place gets the same weather
 * for the same hour on every request, and another place or day gets other weather.
 * Units as the forecast service's "us" units: Fahrenheit, mph, miles, inches per hour, hPa,
 * fractions for humidity and cloud cover, Unix seconds for times.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a weather forecast response as JSON from nothing but the coordinates, the time zone and
 * the current time, so the same place and hour always give the same numbers. forecast() assembles
 * one current data point, 48 hourly points from the current hour on, and 8 daily points from today
 * on. Each point comes from at(), which derives cloud, rain, temperature, humidity, wind, pressure
 * and visibility from smooth(). smooth() eases between hash01() values keyed by the place rounded
 * to 0.1 degree, so nearby coordinates share weather. day() calls at() for every hour of a local
 * day and aggregates the results, and describe() turns the numbers into an icon and a summary.
 * sunTimes() caches each date's sunrise and sunset in a per-instance map that both at() and day()
 * reuse.
 */
final class WeatherModel {
    private static final int HOURS = 48;
    private static final int DAYS = 8;

    private final double lat;
    private final double lon;
    private final ZoneId zone;
    private final long latKey;
    private final long lonKey;
    private final Map<LocalDate, long[]> sunTimes = new HashMap<LocalDate, long[]>();

    WeatherModel(double lat, double lon, ZoneId zone) {
        this.lat = lat;
        this.lon = lon;
        this.zone = zone;
        this.latKey = Math.round(lat * 10);
        this.lonKey = Math.round(lon * 10);
    }

    /** The whole forecast answer as of nowMillis. */
    JsonObject forecast(long nowMillis) {
        Instant now = Instant.ofEpochMilli(nowMillis);
        // The root gets only latitude, longitude, timezone, offset, currently, hourly, daily and
        // flags; the forecast service also returns a minutely block and an alerts list where it
        // has them, and neither appears here.
        JsonObject root = new JsonObject();
        root.addProperty("latitude", lat);
        root.addProperty("longitude", lon);
        root.addProperty("timezone", zone.getId());
        root.addProperty("offset", zone.getRules().getOffset(now).getTotalSeconds() / 3600.0);

        root.add("currently", at(now.getEpochSecond()).toJson());

        JsonObject hourly = new JsonObject();
        JsonArray hours = new JsonArray();
        List<Hour> hourList = new ArrayList<Hour>();
        long firstHour = ZonedDateTime.ofInstant(now, zone).truncatedTo(ChronoUnit.HOURS).toEpochSecond();
        for (int i = 0; i < HOURS; i++) {
            Hour hour = at(firstHour + 3600L * i);
            hourList.add(hour);
            hours.add(hour.toJson());
        }
        Hour typical = mostCommon(hourList);
        hourly.addProperty("summary", sentence(typical.summary) + " over the next 48 hours.");
        hourly.addProperty("icon", typical.icon);
        hourly.add("data", hours);
        root.add("hourly", hourly);

        JsonObject daily = new JsonObject();
        JsonArray days = new JsonArray();
        List<Hour> dayList = new ArrayList<Hour>();
        LocalDate today = ZonedDateTime.ofInstant(now, zone).toLocalDate();
        for (int i = 0; i < DAYS; i++) {
            Day day = day(today.plusDays(i));
            dayList.add(day.kind);
            days.add(day.json);
        }
        Hour typicalDay = mostCommon(dayList);
        daily.addProperty("summary", sentence(typicalDay.summary) + " this week.");
        daily.addProperty("icon", typicalDay.icon);
        daily.add("data", days);
        root.add("daily", daily);

        // The flags here carry only the units, and they are always "us"; the service's flags also
        // list the data sources used.
        JsonObject flags = new JsonObject();
        flags.addProperty("units", "us");
        root.add("flags", flags);
        return root;
    }

    // ---------------------------------------------------------------- one moment

    /** The weather at one moment. */
    private static final class Hour {
        long time;
        String summary;
        String icon;
        double temperature;
        double apparentTemperature;
        double dewPoint;
        double humidity;
        double pressure;
        double windSpeed;
        int windBearing;
        double cloudCover;
        double visibility;
        double precipIntensity;
        double precipProbability;
        String precipType;
        boolean fog;

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("time", time);
            o.addProperty("summary", summary);
            o.addProperty("icon", icon);
            o.addProperty("precipIntensity", round(precipIntensity, 4));
            o.addProperty("precipProbability", round(precipProbability, 2));
            if (precipType != null) {
                o.addProperty("precipType", precipType);
            }
            o.addProperty("temperature", round(temperature, 2));
            o.addProperty("apparentTemperature", round(apparentTemperature, 2));
            o.addProperty("dewPoint", round(dewPoint, 2));
            o.addProperty("humidity", round(humidity, 2));
            o.addProperty("pressure", round(pressure, 1));
            o.addProperty("windSpeed", round(windSpeed, 2));
            o.addProperty("windBearing", windBearing);
            o.addProperty("cloudCover", round(cloudCover, 2));
            o.addProperty("visibility", round(visibility, 2));
            return o;
        }
    }

    private Hour at(long t) {
        double h = t / 3600.0;
        ZonedDateTime local = ZonedDateTime.ofInstant(Instant.ofEpochSecond(t), zone);
        double localHour = local.getHour() + local.getMinute() / 60.0;
        double dayOfYear = local.getDayOfYear() + localHour / 24.0;
        double afternoon = Math.cos(2 * Math.PI * (localHour - 15) / 24); // 1 at 15:00, -1 at 03:00

        Hour w = new Hour();
        w.time = t;

        // Clouds: a wetness of the place, plus slow (days) and faster (hours) swings.
        double wetness = 0.2 + 0.35 * hash01(0, 99);
        double cloud = wetness + 0.9 * (smooth(h / 6, 2) - 0.5) + 0.7 * (smooth(h / 24, 1) - 0.5);
        w.cloudCover = clamp(cloud, 0, 1);

        // Rain: the cloudier, the likelier; whether it rains this hour is drawn from the noise.
        double chance = clamp((w.cloudCover - 0.55) / 0.4, 0, 1);
        w.precipProbability = chance * 0.9;
        boolean raining = w.cloudCover > 0.7 && smooth(h / 3, 3) < chance;
        w.precipIntensity = raining
                ? 0.01 + 0.3 * (w.cloudCover - 0.7) / 0.3 * (0.3 + smooth(h / 2, 4))
                : 0;

        // Temperature in Celsius: latitude, season (hemisphere), hour of day, day-to-day swings.
        // Short winter days at high latitudes keep the day's range small.
        long[] sun = sunTimes(local.toLocalDate());
        double dayLengthHours = (sun[1] - sun[0]) / 3600.0;
        double meanC = Math.max(-20, 27 - 0.45 * Math.max(0, Math.abs(lat) - 12));
        double seasonAmp = 1 + 0.17 * Math.abs(lat);
        double season = seasonAmp * Math.cos(2 * Math.PI * (dayOfYear - 200) / 365.25) * (lat >= 0 ? 1 : -1);
        double diurnalAmp = (1.5 + 3 * (1 - w.cloudCover)) * clamp(dayLengthHours / 12, 0.3, 1.2) * (raining ? 0.6 : 1);
        double swing = 6 * (smooth(h / 24, 5) - 0.5) + 2 * (smooth(h / 8, 6) - 0.5);
        double tempC = meanC + season + diurnalAmp * afternoon + swing - (raining ? 2 : 0);

        // Humidity: cloudier and at night more humid; rain keeps it high.
        double humidity = 0.5 + 0.4 * w.cloudCover + 0.15 * (smooth(h / 5, 7) - 0.5) - 0.1 * afternoon;
        if (raining) {
            humidity = Math.max(humidity, 0.85);
        }
        w.humidity = clamp(humidity, 0.15, 0.99);

        // Wind: calm to breezy, a windy day now and then, stronger with heavy clouds.
        double windyDay = Math.max(0, smooth(h / 24, 8) - 0.8) * 60;
        w.windSpeed = 2 + 14 * Math.pow(smooth(h / 6, 9), 1.5) + 10 * Math.max(0, w.cloudCover - 0.6) + windyDay;
        w.windBearing = (int) Math.floor(360 * smooth(h / 12, 10)) % 360;

        w.pressure = 1013 + 14 * (0.45 - w.cloudCover) + 4 * (smooth(h / 12, 11) - 0.5);

        w.fog = !raining && w.humidity > 0.93 && w.windSpeed < 6 && Math.abs(localHour - 6) < 4;
        if (raining) {
            w.visibility = Math.max(2, 10 - 25 * w.precipIntensity);
        } else if (w.fog) {
            w.visibility = 0.3 + 1.2 * smooth(h, 12);
        } else {
            w.visibility = 10;
        }

        double tempF = tempC * 9 / 5 + 32;
        w.temperature = tempF;
        w.dewPoint = dewPointC(tempC, w.humidity) * 9 / 5 + 32;
        w.apparentTemperature = apparentF(tempF, w.humidity, w.windSpeed);

        boolean snow = tempF <= 32;
        if (raining) {
            w.precipType = snow ? "snow" : "rain";
        }
        boolean isDay = t >= sun[0] && t < sun[1];
        describe(w, isDay);
        return w;
    }

    /** Chooses the icon and the summary text from the numbers. */
    private static void describe(Hour w, boolean isDay) {
        if (w.precipIntensity >= 0.01) {
            boolean snow = "snow".equals(w.precipType);
            String kind = snow ? "Snow" : "Rain";
            w.icon = snow ? "snow" : "rain";
            w.summary = w.precipIntensity < 0.05 ? "Light " + kind
                    : w.precipIntensity < 0.2 ? kind : "Heavy " + kind;
        } else if (w.fog) {
            w.icon = "fog";
            w.summary = "Foggy";
        } else if (w.windSpeed >= 20) {
            w.icon = "wind";
            w.summary = w.cloudCover >= 0.8 ? "Windy and Overcast" : "Windy";
        } else if (w.cloudCover >= 0.8) {
            w.icon = "cloudy";
            w.summary = "Overcast";
        } else if (w.cloudCover >= 0.25) {
            w.icon = isDay ? "partly-cloudy-day" : "partly-cloudy-night";
            w.summary = w.cloudCover >= 0.6 ? "Mostly Cloudy" : "Partly Cloudy";
        } else {
            w.icon = isDay ? "clear-day" : "clear-night";
            w.summary = "Clear";
        }
    }

    // ---------------------------------------------------------------- one day

    private static final class Day {
        JsonObject json;
        Hour kind; // icon and summary only
    }

    private Day day(LocalDate date) {
        long start = date.atStartOfDay(zone).toEpochSecond();
        long end = date.plusDays(1).atStartOfDay(zone).toEpochSecond();
        long[] sun = sunTimes(date);

        double tMin = Double.MAX_VALUE, tMax = -Double.MAX_VALUE, aMin = Double.MAX_VALUE, aMax = -Double.MAX_VALUE;
        long tMinTime = start, tMaxTime = start;
        double sumDew = 0, sumHum = 0, sumPres = 0, sumWind = 0, sumCloud = 0, sumVis = 0, sumPrecip = 0;
        double maxPrecip = 0, maxProb = 0;
        int n = 0, rainHours = 0, snowHours = 0, fogHours = 0;
        int noonBearing = 0;
        for (long t = start; t < end; t += 3600) {
            Hour w = at(t);
            n++;
            if (w.temperature < tMin) {
                tMin = w.temperature;
                tMinTime = t;
            }
            if (w.temperature > tMax) {
                tMax = w.temperature;
                tMaxTime = t;
            }
            aMin = Math.min(aMin, w.apparentTemperature);
            aMax = Math.max(aMax, w.apparentTemperature);
            sumDew += w.dewPoint;
            sumHum += w.humidity;
            sumPres += w.pressure;
            sumWind += w.windSpeed;
            sumCloud += w.cloudCover;
            sumVis += w.visibility;
            sumPrecip += w.precipIntensity;
            maxPrecip = Math.max(maxPrecip, w.precipIntensity);
            maxProb = Math.max(maxProb, w.precipProbability);
            if (w.precipIntensity >= 0.01) {
                if ("snow".equals(w.precipType)) {
                    snowHours++;
                } else {
                    rainHours++;
                }
            }
            if (w.fog) {
                fogHours++;
            }
            if (t - start < 13 * 3600) {
                noonBearing = w.windBearing;
            }
        }

        Hour kind = new Hour();
        kind.cloudCover = sumCloud / n;
        kind.windSpeed = sumWind / n;
        kind.fog = fogHours >= 4;
        if (rainHours + snowHours >= 2) {
            kind.precipType = snowHours > rainHours ? "snow" : "rain";
            kind.precipIntensity = Math.max(0.01, maxPrecip);
        }
        describe(kind, true);

        // Daily points get only the fields below; the service's daily points also carry others,
        // such as moonPhase and temperatureHigh/temperatureLow, which are never set here.
        JsonObject o = new JsonObject();
        o.addProperty("time", start);
        o.addProperty("summary", sentence(kind.summary) + " throughout the day.");
        o.addProperty("icon", kind.icon);
        o.addProperty("sunriseTime", sun[0]);
        o.addProperty("sunsetTime", sun[1]);
        o.addProperty("precipIntensity", round(sumPrecip / n, 4));
        o.addProperty("precipIntensityMax", round(maxPrecip, 4));
        o.addProperty("precipProbability", round(maxProb, 2));
        if (rainHours + snowHours > 0) {
            o.addProperty("precipType", snowHours > rainHours ? "snow" : "rain");
        }
        o.addProperty("temperatureMin", round(tMin, 2));
        o.addProperty("temperatureMinTime", tMinTime);
        o.addProperty("temperatureMax", round(tMax, 2));
        o.addProperty("temperatureMaxTime", tMaxTime);
        o.addProperty("apparentTemperatureMin", round(aMin, 2));
        o.addProperty("apparentTemperatureMax", round(aMax, 2));
        o.addProperty("dewPoint", round(sumDew / n, 2));
        o.addProperty("humidity", round(sumHum / n, 2));
        o.addProperty("pressure", round(sumPres / n, 1));
        o.addProperty("windSpeed", round(sumWind / n, 2));
        o.addProperty("windBearing", noonBearing);
        o.addProperty("cloudCover", round(sumCloud / n, 2));
        o.addProperty("visibility", round(sumVis / n, 2));

        Day day = new Day();
        day.json = o;
        day.kind = kind;
        return day;
    }

    // ---------------------------------------------------------------- sun

    /**
     * Sunrise and sunset (Unix seconds) for a local date, by the standard sunrise equation
     * (mean solar noon, solar mean anomaly, equation of the center, ecliptic longitude, solar
     * transit, declination, hour angle with -0.833 degrees for refraction and the sun's disc).
     * Polar day gives a 24-hour day around the transit, polar night sunrise = sunset = transit.
     */
    private long[] sunTimes(LocalDate date) {
        long[] cached = sunTimes.get(date);
        if (cached != null) {
            return cached;
        }
        double n = date.toEpochDay() - LocalDate.of(2000, 1, 1).toEpochDay(); // days since J2000 (noon)
        double jStar = n - lon / 360.0;
        double m = Math.toRadians((357.5291 + 0.98560028 * jStar) % 360);
        double c = 1.9148 * Math.sin(m) + 0.0200 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double lambda = Math.toRadians((Math.toDegrees(m) + c + 180 + 102.9372) % 360);
        double jTransit = 2451545.0 + jStar + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
        double sinDecl = Math.sin(lambda) * Math.sin(Math.toRadians(23.4397));
        double cosDecl = Math.cos(Math.asin(sinDecl));
        double phi = Math.toRadians(lat);
        double cosOmega = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * sinDecl) / (Math.cos(phi) * cosDecl);
        double omega = Math.toDegrees(Math.acos(clamp(cosOmega, -1, 1)));
        double jRise = jTransit - omega / 360.0;
        double jSet = jTransit + omega / 360.0;
        long[] result = {julianToUnix(jRise), julianToUnix(jSet)};
        sunTimes.put(date, result);
        return result;
    }

    private static long julianToUnix(double julianDay) {
        return Math.round((julianDay - 2440587.5) * 86400);
    }

    // ---------------------------------------------------------------- helpers

    /** Dew point (Celsius) by the Magnus formula. */
    private static double dewPointC(double tempC, double humidity) {
        double a = 17.62, b = 243.12;
        double gamma = Math.log(humidity) + a * tempC / (b + tempC);
        return b * gamma / (a - gamma);
    }

    /** Feels-like (Fahrenheit): wind chill when cold and windy, heat index when hot. */
    private static double apparentF(double t, double humidity, double windMph) {
        if (t <= 50 && windMph > 3) {
            double v = Math.pow(windMph, 0.16);
            return 35.74 + 0.6215 * t - 35.75 * v + 0.4275 * t * v;
        }
        if (t >= 80) {
            double rh = humidity * 100;
            return -42.379 + 2.04901523 * t + 10.14333127 * rh - 0.22475541 * t * rh
                    - 0.00683783 * t * t - 0.05481717 * rh * rh + 0.00122874 * t * t * rh
                    + 0.00085282 * t * rh * rh - 0.00000199 * t * t * rh * rh;
        }
        return t;
    }

    /** A number in [0, 1) fixed by the place (0.1 degree), an index and a salt. */
    private double hash01(long index, long salt) {
        long x = latKey * 0x9E3779B97F4A7C15L ^ lonKey * 0xC2B2AE3D27D4EB4FL
                ^ index * 0x165667B19E3779F9L ^ (salt + 1) * 0xD6E8FEB86659FD93L;
        x ^= x >>> 33;
        x *= 0xFF51AFD7ED558CCDL;
        x ^= x >>> 33;
        x *= 0xC4CEB9FE1A85EC53L;
        x ^= x >>> 33;
        return (x >>> 11) * 0x1.0p-53;
    }

    /** Smooth noise in [0, 1): the hashed values at whole x, eased in between. */
    private double smooth(double x, long salt) {
        long i = (long) Math.floor(x);
        double f = x - i;
        double u = f * f * (3 - 2 * f);
        return hash01(i, salt) * (1 - u) + hash01(i + 1, salt) * u;
    }

    private static Hour mostCommon(List<Hour> list) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        Hour best = list.get(0);
        int bestCount = 0;
        for (Hour w : list) {
            int count = counts.merge(w.summary, 1, Integer::sum);
            if (count > bestCount) {
                bestCount = count;
                best = w;
            }
        }
        return best;
    }

    /** "Partly Cloudy" -> "Partly cloudy". */
    private static String sentence(String title) {
        return title.substring(0, 1) + title.substring(1).toLowerCase();
    }

    private static double clamp(double x, double lo, double hi) {
        return Math.max(lo, Math.min(hi, x));
    }

    private static double round(double x, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(x * scale) / scale;
    }
}
