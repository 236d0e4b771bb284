package dailyweather.forecast.weatherlive.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One result of a reverse-geocoding answer. Field names follow the JSON.
 */
public class AddressLocation implements Serializable {
    public ArrayList<Components> address_components = new ArrayList<>();
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
