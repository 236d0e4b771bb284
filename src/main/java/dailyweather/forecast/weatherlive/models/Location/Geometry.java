package dailyweather.forecast.weatherlive.models.Location;

import java.io.Serializable;

/**
 * The {@code geometry} object of a geocoding result; only its {@code location} is used.
 */
public class Geometry implements Serializable {
    private Location location;

    public Geometry() {
    }

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
