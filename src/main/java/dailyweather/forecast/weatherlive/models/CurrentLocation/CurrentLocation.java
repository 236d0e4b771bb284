/*
 * A Serializable wrapper for a list of AddressLocation results. The list is null until setResults
 * runs, and the setter keeps the caller's list rather than a copy.
 */
package dailyweather.forecast.weatherlive.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable{
    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
