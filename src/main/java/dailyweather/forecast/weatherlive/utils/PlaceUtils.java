package dailyweather.forecast.weatherlive.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import dailyweather.forecast.weatherlive.models.GeoPlace;

import java.util.Locale;

/**
 * Cache of place names by coordinates, so a failed geocoder lookup can reuse the name found
 * earlier at the same spot. Entries are keyed by the coordinates rounded to four decimals.
 */
public class PlaceUtils {
    private static final String PREF_NAME = "PLACE_CACHE";

    /**
     * Returns the cached place for these coordinates (as the callers format them, e.g. "21.0285"),
     * or null when none is cached.
     */
    public static GeoPlace getPlace(Context context, String latitude, String longitude) {
        String json = prefs(context).getString(key(latitude, longitude), null);
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, GeoPlace.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the place under its own latitude and longitude, replacing an earlier entry.
     */
    public static void savePlace(Context context, GeoPlace place) {
        if (place == null) {
            return;
        }
        prefs(context).edit()
                .putString(key(place.latitude, place.longitude), new Gson().toJson(place))
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "lat,lng" with four decimals, whatever the caller's formatting (a decimal comma from the
     * device locale, dropped trailing zeros); text that is not a number is used as it is.
     */
    private static String key(String latitude, String longitude) {
        return normalize(latitude) + "," + normalize(longitude);
    }

    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        try {
            return String.format(Locale.US, "%.4f", Double.parseDouble(trimmed.replace(',', '.')));
        } catch (NumberFormatException e) {
            return trimmed;
        }
    }
}
