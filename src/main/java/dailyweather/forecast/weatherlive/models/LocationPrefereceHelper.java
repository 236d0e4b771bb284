/*
 * Saves and reads one int under the preference key POSITION through PreferenceHelper. The class
 * holds no state, so any instance sees the same value.
 */
package dailyweather.forecast.weatherlive.models;

import android.content.Context;

import dailyweather.forecast.weatherlive.database.PreferenceHelper;

public class LocationPrefereceHelper {
    public void setLocationPosition(int position,Context context) {
        PreferenceHelper.saveIntSPR("POSITION", position,context);
    }

    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION",context);
    }
}
