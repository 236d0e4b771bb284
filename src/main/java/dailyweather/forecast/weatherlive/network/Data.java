package dailyweather.forecast.weatherlive.network;

/**
 * One form parameter of a POST request (name and value).
 */
public class Data {
    private String key;
    private String value;

    public Data(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
