package dailyweather.forecast.weatherlive.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Whether the user lets this app post notifications (the system setting, not the app's own
 * toggles).
 */
public class NotificationUtils {
    private final Context context;

    public NotificationUtils(Context context) {
        this.context = context;
    }

    public boolean isNotificationEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
