package dailyweather.forecast.weatherlive.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.Toast;

import dailyweather.forecast.weatherlive.utils.Utils;

/**
 * Small helpers shared by screens and services.
 */
public class UtilsLib {

    /**
     * Lifts the main-thread StrictMode checks, so a blocking call made on the main thread (for
     * example a plain HTTP or disk read) runs instead of throwing NetworkOnMainThreadException.
     */
    public static void preventCrashError(Context context) {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    /**
     * Shows a short toast; from a background thread it is posted to the main thread.
     */
    public static void showToast(final Context context, final String message) {
        if (context == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Formats a time in milliseconds in the device's time zone, e.g. ("HH:mm") gives "14:05".
     */
    public static String getDateTime(long timeInMillis, String pattern) {
        return Utils.getDateTime(timeInMillis, pattern);
    }
}
