package dailyweather.forecast.weatherlive.models;

/**
 * The IP lookup answer ({@code /me?auth=KEY}); only the fields that name and place the current
 * location are mapped.
 */
public class LocationNetwork {
    private String city;
    private String country;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
