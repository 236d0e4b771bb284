/*
 * Static helpers that store single values in SharedPreferences. Booleans go to a preferences file
 * named after the key itself. Strings, ints, Gson-serialized objects and the stored API_KEY string
 * all share the default preferences file. Every write uses apply, which updates memory at once and
 * writes to disk in the background. Reads return a fixed default when the key is absent.
 */
package dailyweather.forecast.weatherlive.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class PreferenceHelper {
    private static final String PREFERENCE_NAME = "preference";
    private static String TAG = "PreferenceHelper";
    private Context context;

    private PreferenceHelper() {

    }

    private SharedPreferences getPreference() {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context){
        // Each boolean key gets its own file named after the key, so getBooleanSPR has to be given
        // the same key to find the value.
        SharedPreferences sharedPreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBooleanSPR(String key, Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        // An absent key reads as false, the same as a stored false.
        return sharedPreferences.getBoolean(key, false);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        Gson gson = new Gson();
        // Gson serializes the object's fields to JSON; reading it back through getObjectSPR needs
        // a Type matching what was saved.
        String json = gson.toJson(object);
        prefsEditor.putString(key, json);
        prefsEditor.apply();
    }

    public static Object getObjectSPR(String key, Type type, Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // An absent key reads as "", for which Gson returns null. JSON not matching type makes
        // fromJson throw.
        String json = sharedPrefs.getString(key, "");
        return gson.fromJson(json, type);
    }

    public static String getStringKey(String key, Context context) {
        // An absent key returns the literal "fail", so a stored value of "fail" cannot be told
        // apart from a missing one.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "fail");
    }

    public static void saveIntSPR(String key, int value, Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getIntSPR(String key, Context context) {
        // An absent key returns 0, the same as a stored 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    public static void saveApiKeyFindLocation(Context context, String value) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Stored under the fixed key "API_KEY" in the default preferences, shared with
        // saveStringSPR, so saveStringSPR("API_KEY", ...) overwrites it.
        editor.putString("API_KEY", value);
        editor.apply();
    }

    public static String getApiKeyFindLocation(Context context) {
        // Returns an empty string when no key has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("API_KEY", "");
    }
}
