/*
 * A Serializable record pairing an id and a location name with a WeatherEntity and a long time.
 * Each field holds its Java default (0 or null) until its setter runs.
 */
package dailyweather.forecast.weatherlive.models;

import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;

import java.io.Serializable;

public class WeatherUpdate implements Serializable {
    private int _id;
    private String location_name;
    /**
     * Serializing this record serializes the entity too, so WeatherEntity must be Serializable
     * whenever it is set.
     */
    private WeatherEntity weatherData;
    private long time;

    public int get_id() {
        return _id;
    }
    public void set_id(int _id) {
        this._id = _id;
    }
    public String getLocation_name() {
        return location_name;
    }
    public void setLocation_name(String location_name) {
        this.location_name = location_name;
    }
    public WeatherEntity getWeatherData() {
        return weatherData;
    }
    public void setWeatherData(WeatherEntity weatherData) {
        this.weatherData = weatherData;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
