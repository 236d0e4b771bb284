/*
 * A Serializable address entry holding an id, city, country, formatted text, a Geometry and the
 * isAdView flag. The two-argument constructor fills only the formatted text and the flag.
 */
package dailyweather.forecast.weatherlive.models.Location;

import java.io.Serializable;

public class Address implements Serializable {
    public Address() {
    }

    /**
     * Leaves id at 0, city and country empty, and geometry null.
     */
    public Address(String formatted_address,boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    private int id;
    public String city = "";
    public String country = "";
    private boolean isAdView = false;
    private String formatted_address;
    /**
     * Java serialization also writes this object, so Geometry must be Serializable whenever it is
     * set.
     */
    private Geometry geometry;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
