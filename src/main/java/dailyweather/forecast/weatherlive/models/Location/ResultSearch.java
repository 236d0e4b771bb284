package dailyweather.forecast.weatherlive.models.Location;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A geocoding answer: {@code {"status": "OK", "results": [...]}}. Each result maps onto
 * {@link Address} (formatted_address and geometry).
 */
public class ResultSearch implements Serializable {
    private String status;
    private ArrayList<Address> results = new ArrayList<>();

    /**
     * Never null: an answer without results gives an empty list.
     */
    public ArrayList<Address> getResults() {
        if (results == null) {
            results = new ArrayList<>();
        }
        return results;
    }
}
