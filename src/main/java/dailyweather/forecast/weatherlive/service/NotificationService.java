/*
 * Keeps one low-priority notification showing the temperature and summary of a chosen place. Each
 * onStartCommand picks the place with getPlace, starts at most one forecast request, and the
 * RequestCallback methods build the notification and stop the service. The requesting flag and
 * lastStartId are shared between the start and the callbacks. A start that arrives while a request
 * is on its way starts no second one, and the callback then stops the service using the newest
 * start id. ServiceLockScreen also calls getPlace, so the notification and the lock screen agree
 * on the place.
 */
package dailyweather.forecast.weatherlive.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.gson.reflect.TypeToken;

import dailyweather.forecast.weatherlive.MainActivity;
import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.database.Preference;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.models.Weather.Currently;
import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.network.GetWeatherDataHelper;
import dailyweather.forecast.weatherlive.network.RequestCallback;
import dailyweather.forecast.weatherlive.network.TaskType;
import dailyweather.forecast.weatherlive.utility.DebugLog;
import dailyweather.forecast.weatherlive.utils.Utils;

import java.util.ArrayList;

/**
 * The half-hourly notification: each start fetches the weather of the current place (or the first
 * saved one) and shows its temperature, in the chosen unit, and summary as notification 1122.
 */
public class NotificationService extends Service implements RequestCallback {
    /**
     * Fixed id, so each new notification replaces the previous one instead of adding another. It
     * is also the PendingIntent request code.
     */
    public static final int NOTIFICATION_ID = 1122;
    private static final String CHANNEL_ID = "weather_temperature";

    /**
     * Taken when the request starts and used as the notification title, so the title names the
     * place that was asked for.
     */
    private String placeName;
    /**
     * stopSelf(startId) only stops the service when the id is the newest one. Keeping the latest
     * id lets a callback stop it even after further starts.
     */
    private int lastStartId;
    /**
     * True from the moment a request is sent until one of the callbacks for NOTIFI_TEMP_WEATHER
     * arrives.
     */
    private boolean requesting;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before request() so that a callback arriving later stops the service with this
        // start's id.
        lastStartId = startId;
        // False means nothing is pending, so the service stops now instead of waiting for a
        // callback that will never come.
        if (!request()) {
            stopSelf(startId);
        }
        // Not sticky: if the process is killed, the next scheduled start brings the service back,
        // not the system.
        return START_NOT_STICKY;
    }

    /**
     * Returns false when no request is on its way, so the service can stop at once.
     */
    private boolean request() {
        Address address = getPlace(this);
        // With no usable place, an old notification would show stale data, so it is removed.
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
            return false;
        }
        // Returning true keeps the service alive, and the request already on its way will stop it.
        if (requesting) {
            return true;
        }
        // Offline: the last notification is left as it is and the service stops.
        if (!Utils.isNetworkConnected(this)) {
            return false;
        }
        requesting = true;
        placeName = address.getFormatted_address();
        new GetWeatherDataHelper(TaskType.NOTIFI_TEMP_WEATHER, this).getWeatherData(
                address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0);
        return true;
    }

    /**
     * The current place when it is switched on and known, otherwise the first saved place; the
     * lock screen and the widget show the same place.
     */
    public static Address getPlace(Context context) {
        Address address = null;
        // The current place counts only when its setting is on. A stored object that fails to load
        // is logged, and the saved list is used instead.
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            try {
                address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
                }.getType(), context);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        // This covers the current place being off, absent or lacking coordinates. The first saved
        // entry that passes hasLocation wins, and null is returned if none does.
        if (!hasLocation(address)) {
            address = null;
            ArrayList<Address> saved = Preference.getAndress(context);
            if (saved != null) {
                for (Address item : saved) {
                    if (hasLocation(item)) {
                        address = item;
                        break;
                    }
                }
            }
        }
        return address;
    }

    /**
     * Rejects ad entries of the saved list and addresses without coordinates, so callers can read
     * getGeometry().getLocation() without further checks.
     */
    private static boolean hasLocation(Address address) {
        return address != null && !address.isAdView() && address.getGeometry() != null
                && address.getGeometry().getLocation() != null;
    }

    private void showNotification(WeatherEntity weatherEntity) {
        Currently currently = weatherEntity.getCurrently();
        // The setting is stored as a string; only "true" (in any case) selects Fahrenheit, and a
        // missing or other value gives Celsius.
        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", this));
        // Math.round rounds half up. For example 72.5 F shows as 73, and with Celsius the
        // converted value is rounded the same way.
        long temperature = isFahrenheit ? Math.round(currently.getTemperature())
                : Math.round(Utils.convertFtoC(currently.getTemperature()));
        String textTemperature = getString(R.string.service_notification_temperature, temperature, isFahrenheit ? "F" : "C");
        String summary = Utils.getTextWeather(currently.getSummary(), this);
        // A missing summary leaves the text as the temperature alone rather than a template with
        // an empty part.
        String text = summary == null || summary.isEmpty() ? textTemperature
                : getString(R.string.service_notification_text, textTemperature, summary);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating one that already exists is allowed, so doing
        // this on each update is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.service_notification_channel_description));
            notificationManager.createNotificationChannel(channel);
        }

        Intent resultIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a notification. CLEAR_TOP brings back an
        // open MainActivity instead of stacking a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // setOnlyAlertOnce keeps updates to the same id from sounding again. Low priority matches
        // the channel's low importance on older systems.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(Utils.getIconWeatherMin(currently.getIcon()))
                .setContentTitle(placeName)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onSuccess(TaskType taskType, String response) {
        // This service only sends NOTIFI_TEMP_WEATHER, so other task types are ignored.
        if (taskType != TaskType.NOTIFI_TEMP_WEATHER) {
            return;
        }
        requesting = false;
        WeatherEntity weatherEntity = Utils.parseJsonData(response);
        // An answer that does not parse leaves the previous notification in place, but the service
        // still stops.
        if (weatherEntity != null) {
            showNotification(weatherEntity);
        }
        stopSelf(lastStartId);
    }

    @Override
    public void onFailure(TaskType taskType, int statusCode, String failureReason) {
        // Both failure paths clear the flag before stopping, so a later start can send a new
        // request.
        if (taskType == TaskType.NOTIFI_TEMP_WEATHER) {
            requesting = false;
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onProgress(TaskType taskType, long progress, int stage) {
        // Volley reports no progress for these requests.
    }

    @Override
    public void onError(TaskType taskType, int statusCode, String errorReason) {
        if (taskType == TaskType.NOTIFI_TEMP_WEATHER) {
            requesting = false;
            DebugLog.loge("Notification weather: " + statusCode + " " + errorReason);
            stopSelf(lastStartId);
        }
    }
}
