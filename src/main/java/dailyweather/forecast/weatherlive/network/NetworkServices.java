/*
 * Builds every request URL the network layer uses. A proxied request puts version, type, app id
 * and the upstream URL into one query string, Base64-encodes it and appends it as ENDPOINT's param
 * value. The IP lookup URL instead goes out plain with its key appended. Every result passes
 * through atHost, so one system property can redirect them all.
 */
package dailyweather.forecast.weatherlive.network;

import dailyweather.forecast.weatherlive.utility.DebugLog;
import dailyweather.forecast.weatherlive.utils.Utils;

public class NetworkServices {
    private static final String ENDPOINT = "https://weatherapi.example/public/api.php?param=";
    private static final String API_VERSION = "version=1&";
    private static final String IP_FIND = "https://ipfind.co/me?auth=";

    /**
     * The setting "weatherlive.host" (a system property, e.g. http://127.0.0.1:8088) points the
     * fixed hosts at another server, such as the local stub server; unset, the defaults stay.
     */
    public static String atHost(String url) {
        String host = System.getProperty("weatherlive.host");
        return host == null || host.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", host);
    }

    public static String getAddressFromNetwork(String apiKey) {
        // Not encoded, so its reply arrives as plain text and is read with
        // getResponseNoDecodeFromRequestGet rather than a decoding variant.
        return  atHost(IP_FIND + apiKey);
    }

    public static String getApiKey() {
        StringBuilder sb = new StringBuilder(API_VERSION);
        sb.append("type=").append("1");
        sb.append("&app_id=").append("YOUR_APP_ID");
        sb.append("&request=").append("https://ipfind.co/me?auth=TOH_KEY");

        String encodeURL = Utils.encodeBase64(sb.toString());
        // Logs the query before encoding, while it is still readable.
        DebugLog.loge("URL: " + sb.toString());
        return atHost(ENDPOINT + encodeURL).trim();
    }

    public static String getAddressFromLocation(double lat, double lon) {
        StringBuilder sb = new StringBuilder(API_VERSION);
        // Uses the same type as searchAddress; the two differ only in the latlng or address
        // parameter.
        sb.append("type=").append("4");
        sb.append("&app_id=").append("YOUR_APP_ID");
        sb.append("&request=").append("https://maps.googleapis.com/maps/api/geocode/json?");
        // Coordinates use Java's double-to-text form. Example: 21.0285 and 105.8542 give
        // latlng=21.0285,105.8542.
        sb.append("latlng=").append(lat).append(",").append(lon);
        sb.append("&key=TOH_KEY");
        String encodeURL = Utils.encodeBase64(sb.toString());
        DebugLog.loge("URL: " + sb.toString());
        return atHost(ENDPOINT + encodeURL).trim();
    }

    public static String searchAddress(String address) {
        StringBuilder sb = new StringBuilder(API_VERSION);
        sb.append("type=").append("4");
        sb.append("&app_id=").append("YOUR_APP_ID");
        sb.append("&request=").append("https://maps.googleapis.com/maps/api/geocode/json?");
        // The address is URL-encoded first so that spaces or ampersands in it cannot split the
        // upstream query.
        sb.append("address=").append(Utils.urlEncodeString(address));
        sb.append("&key=TOH_KEY");
        String encodeURL = Utils.encodeBase64(sb.toString());
        DebugLog.loge("URL: " + sb.toString());
        return atHost(ENDPOINT + encodeURL).trim();
    }

    public static String getWeatherData(double lat, double lon) {
        StringBuilder sb = new StringBuilder(API_VERSION);
        sb.append("type=").append("2");
        sb.append("&app_id=").append("YOUR_APP_ID");
        sb.append("&request=").append("https://api.forecast.io/forecast/TOH_KEY/");
        // The coordinates become the last path segment of the upstream URL, joined by a comma,
        // with no query string.
        sb.append(lat).append(",").append(lon);
        String encodeURL = Utils.encodeBase64(sb.toString());
        DebugLog.loge("URL: " + sb.toString());
        return atHost(ENDPOINT + encodeURL).trim();
    }

}
