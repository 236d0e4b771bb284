/*
 * Writes error-level entries to the Android log under one fixed tag; a null message is logged as
 * "null".
 */
package dailyweather.forecast.weatherlive.utility;

import android.util.Log;

/**
 * Error-level logging under one tag.
 */
public class DebugLog {
    private static final String TAG = "WeatherLive";

    public static void loge(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void loge(Throwable throwable) {
        // A null throwable logs nothing.
        if (throwable == null) {
            return;
        }
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
