package dailyweather.forecast.weatherlive.models.Weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The forecast's {@code daily} block; entry 0 is today.
 */
public class Daily implements Serializable {
    private String summary;
    private String icon;
    private ArrayList<DataDay> data = new ArrayList<>();

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Never null: a block without {@code data} gives an empty list.
     */
    public ArrayList<DataDay> getData() {
        if (data == null) {
            data = new ArrayList<>();
        }
        return data;
    }
}
