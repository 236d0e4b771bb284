package dailyweather.forecast.weatherlive.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks. The phone-state request uses request code
 * {@link #REQUEST_PHONE_STATE}, answered in MainActivity.onRequestPermissionsResult.
 */
public class CheckPermissions {
    public static final int REQUEST_PHONE_STATE = 1010;

    private static CheckPermissions instant;

    private CheckPermissions() {
    }

    public static synchronized CheckPermissions getInstant() {
        if (instant == null) {
            instant = new CheckPermissions();
        }
        return instant;
    }

    public boolean checkAccessPhoneStatePermission(Context context) {
        return context != null && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for READ_PHONE_STATE. Only an activity can ask; any other context is ignored.
     */
    public void requestPhoneStatePermission(Context context) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
        }
    }
}
