package dailyweather.forecast.weatherlive.models.Location;

import java.io.Serializable;

/**
 * A coordinate pair, named as in the geocoding JSON ({@code geometry.location.lat/lng}).
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location() {
    }

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
