/*
 * One address component: long and short names plus type labels, all starting empty rather than
 * null.
 */
package dailyweather.forecast.weatherlive.models.CurrentLocation;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
