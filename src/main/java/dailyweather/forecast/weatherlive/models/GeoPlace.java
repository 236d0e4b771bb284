/*
 * A Serializable place with a full name, a short name and coordinates kept as strings, each
 * coordinate defaulting to "0".
 */
package dailyweather.forecast.weatherlive.models;

import java.io.Serializable;

public class GeoPlace implements Serializable {
    public String full_address_name = "";
    public String short_address_name = "";

    public String latitude = "0";
    public String longitude = "0";
}
