/*
 * Keeps a list of Address records as one JSON array string under WEATHER_LIST in a private
 * preferences file. Adding or removing reads the whole list, changes it in memory and writes the
 * whole list back. getAndress returns null when nothing was ever saved, which callers must check
 * for.
 */
package dailyweather.forecast.weatherlive.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import dailyweather.forecast.weatherlive.models.Location.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Preference {
    public static final String PREFS_NAME = "com.droidteam.weather.WEATHER_APP";
    public static final String WEATHER_LIST = "WEATHER_LIST";
    public static void saveDataBase(Context context, List<Address> favorites) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        String jsonFavorites = gson.toJson(favorites);

        editor.putString(WEATHER_LIST, jsonFavorites);

        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static void addDataBase(Context context, Address address) {
        List<Address> andress = getAndress(context);
        if (andress == null)
            andress = new ArrayList<Address>();
        // New entries go to the end, so the indexes of earlier entries stay the same.
        andress.add(address);
        saveDataBase(context,andress);
    }

    public static void removeDataBase(Context context, int index) {
        ArrayList<Address> favorites = getAndress(context);
        if (favorites != null) {
            // An index outside the stored list makes ArrayList.remove throw before anything is
            // saved.
            favorites.remove(index);
            saveDataBase(context,favorites);
        }


    }

    public static ArrayList<Address> getAndress(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ArrayList<Address> andress;

        if (settings.contains(WEATHER_LIST)) {
            String jsonFavorites = settings.getString(WEATHER_LIST, null);
            Gson gson = new Gson();
            Address[] favoriteItems = gson.fromJson(jsonFavorites,
                    Address[].class);

            // Copied into a new ArrayList because Arrays.asList returns a fixed-size list whose
            // add and remove throw, and callers above add to and remove from the result.
            andress = new ArrayList<Address>(Arrays.asList(favoriteItems));
        } else
            return null;

        return andress;
    }
}
