package dailyweather.forecast.weatherlive.weather;

import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.weather.observer.distance.PublisherDistance;
import dailyweather.forecast.weatherlive.weather.observer.formattime.PublisherTime;
import dailyweather.forecast.weatherlive.weather.observer.temp.PublisherTemPerature;

/**
 * Process-wide shared state: the publishers of the unit and time-format settings, the detail
 * list tags, the ad counters of the detail lists, and the widget's current weather.
 */
public class Const {
    /**
     * Notified when the temperature unit (F/C) changes.
     */
    public static final PublisherTemPerature publisherTemPerature = new PublisherTemPerature();
    /**
     * Notified when the distance unit (km/mi) changes.
     */
    public static final PublisherDistance publisherDistance = new PublisherDistance();
    /**
     * Notified when the time format (12/24 h) changes.
     */
    public static final PublisherTime publisherTimeFormat = new PublisherTime();

    /**
     * Tags telling AdapterWeatherRootList which list it serves.
     */
    public static final String TAG_WeatherListDayFragment = "WeatherListDayFragment";
    public static final String TAG_WeartherListHourFragment = "WeatherListHourFragment";

    /**
     * How many times a detail list was opened, shared by both lists.
     */
    public static int countAds = 0;
    /**
     * Set when the daily (isDay) or hourly (isHour) list was opened, cleared on the way back.
     */
    public static boolean isDay = false;
    public static boolean isHour = false;
    /**
     * Set while the drawer's lock toggle is changed by the user.
     */
    public static boolean isCheckTgLockScreen = false;

    /**
     * The weather the widget shows (its first place), null until fetched.
     */
    public static WeatherEntity weatherEntity;
}
