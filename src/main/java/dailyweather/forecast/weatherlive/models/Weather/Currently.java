/*
 * Holds one weather reading as parsed from the forecast JSON. It has no setters, so every value
 * comes from parsing. DataHour inherits all of these fields for each hourly entry.
 */
package dailyweather.forecast.weatherlive.models.Weather;

import java.io.Serializable;

/**
 * The forecast's {@code currently} block. Time in Unix seconds, temperatures in F, wind speed in
 * mph, visibility in miles, precipitation in inches per hour, humidity and cloud cover as
 * fractions (0..1).
 */
public class Currently implements Serializable {
    /**
     * Unix seconds, not milliseconds, so multiply by 1000 before comparing it with
     * System.currentTimeMillis() values such as WeatherEntity's updatedTime.
     */
    private long time;
    private String summary;
    /**
     * Key that NotificationService turns into the notification's small icon through
     * Utils.getIconWeatherMin.
     */
    private String icon;
    private double precipIntensity;
    private double precipProbability;
    /**
     * Always Fahrenheit here. NotificationService converts it with Utils.convertFtoC when the
     * Celsius setting is chosen, then rounds it.
     */
    private double temperature;
    private double apparentTemperature;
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

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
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
