/*
 * Holds one day of the daily forecast as parsed from the JSON, with no setters, so values come
 * only from parsing. It stands beside Currently rather than extending it, because a day carries
 * minimum and maximum temperatures and sunrise and sunset times instead of single readings.
 */
package dailyweather.forecast.weatherlive.models.Weather;

import java.io.Serializable;

/**
 * One entry of {@code daily.data}. Times (day start, sunrise, sunset) in Unix seconds; other
 * units as in {@link Currently}.
 */
public class DataDay implements Serializable {
    /**
     * Start of the day in Unix seconds. Multiply by 1000 before building a date from it, and
     * format it in WeatherEntity's timezone so the day matches the place rather than the device.
     */
    private long time;
    private String summary;
    private String icon;
    /**
     * Unix seconds, like sunsetTime. Day length is sunsetTime - sunriseTime; for example 1000 and
     * 44200 give 43200 seconds, which is twelve hours.
     */
    private long sunriseTime;
    private long sunsetTime;
    private double precipIntensity;
    private double precipProbability;
    /**
     * Lowest and highest temperature of the day, in Fahrenheit, like Currently's temperature.
     * Convert each separately for Celsius display.
     */
    private double temperatureMin;
    private double temperatureMax;
    /**
     * Felt (apparent) temperature range, in the same unit as temperatureMin and temperatureMax.
     */
    private double apparentTemperatureMin;
    private double apparentTemperatureMax;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double visibility;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMin() {
        return apparentTemperatureMin;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getVisibility() {
        return visibility;
    }
}
