package dailyweather.forecast.weatherlive.models.Weather;

import java.io.Serializable;

/**
 * A forecast answer as Gson maps it ({@code latitude, longitude, timezone, currently, hourly,
 * daily}), plus two fields the app sets itself: the place name it was fetched for and when
 * (milliseconds).
 */
public class WeatherEntity implements Serializable {
    private double latitude;
    private double longitude;
    private String timezone;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;

    private String addressFormatted;
    private long updatedTime;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The place's time-zone id, e.g. "Europe/Paris".
     */
    public String getTimezone() {
        return timezone;
    }

    public Currently getCurrently() {
        return currently;
    }

    /**
     * Never null, so {@code getHourly().getData()} is always a list.
     */
    public Hourly getHourly() {
        if (hourly == null) {
            hourly = new Hourly();
        }
        return hourly;
    }

    /**
     * Never null, so {@code getDaily().getData()} is always a list.
     */
    public Daily getDaily() {
        if (daily == null) {
            daily = new Daily();
        }
        return daily;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
