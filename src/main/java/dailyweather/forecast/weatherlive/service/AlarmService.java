/*
 * An IntentService that, on each start, picks a saved address and requests weather for its
 * coordinates. The address is the stored current-location address when KEY_CURRENT_LOCATION is
 * set; otherwise it is the first entry of the saved address list. The answer arrives in onSuccess,
 * which parses it and posts one notification titled with the address, showing the temperature and
 * summary. mTitle and weatherEntity carry state from request to that callback, so
 * setupNotification only works after both are set. The error callbacks are empty, so a failed
 * request leaves any earlier notification as it was.
 */
package dailyweather.forecast.weatherlive.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import dailyweather.forecast.weatherlive.MainActivity;
import dailyweather.forecast.weatherlive.database.Preference;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.models.Weather.Currently;
import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.network.GetWeatherDataHelper;
import dailyweather.forecast.weatherlive.network.RequestCallback;
import dailyweather.forecast.weatherlive.network.TaskType;
import dailyweather.forecast.weatherlive.utils.Utils;

import java.lang.reflect.Type;

public class AlarmService extends IntentService implements Response.ErrorListener, RequestCallback {

    /**
     * Serves as both the notification id and the PendingIntent request code, so each new weather
     * notification replaces the previous one and reuses its pending intent.
     */
    public static final int NOTIFICATION_ID_ALARM = 1100;
    private static final String CHANNEL_ID = "weather_alarm";
    private String mTitle;
    private WeatherEntity weatherEntity;
    /**
     * request() sets this back to null at the start of every run, so an address from an earlier
     * intent is never reused.
     */
    private Address mAddress = new Address();

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        request();
    }

    private void setupNotification() {
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // When weatherEntity is null, nothing is posted or cancelled.
        if (weatherEntity != null) {
            Currently currently = weatherEntity.getCurrently();
            // KEY_TEMPERATURE "true" means Fahrenheit, anything else Celsius.
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", this));
            // The raw value is treated as Fahrenheit and converted only for Celsius, then rounded
            // to the nearest whole degree, for example 21.5 becomes 22.
            long temperature = Math.round(isFahrenheit ? currently.getTemperature()
                    : Utils.convertFtoC(currently.getTemperature()));
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26. Creating a channel that already exists
            // with the same values does nothing, so this runs safely on every notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Weather",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(Utils.getIconWeatherMin(currently.getIcon()))
                    .setContentTitle(mTitle)
                    .setContentText(temperature + (isFahrenheit ? "°F " : "°C ") + currently.getSummary())
                    .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID_ALARM, resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true);
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID_ALARM, builder.build());
        }
    }

    private void request() {
        boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new AddressTypeToken().getType();
        mAddress = null;
        if (isCurrentLocation) {
            mAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else if (Preference.getAndress(this) != null && Preference.getAndress(this).size() != 0) {
            mAddress = Preference.getAndress(this).get(0);
        }
        // Without any saved address, the last weather notification is removed.
        if (mAddress == null)
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID_ALARM);
        // A missing geometry or location also stops here, but without cancelling, so an older
        // notification stays visible.
        if (mAddress == null || mAddress.getGeometry() == null ||
                mAddress.getGeometry().getLocation() == null)
            return;
        mTitle = mAddress.getFormatted_address();
        double longitude = mAddress.getGeometry().getLocation().getLng();
        double latitude = mAddress.getGeometry().getLocation().getLat();
        // Without a network connection no request is made, and nothing is posted or cancelled.
        if (Utils.isNetworkConnected(this))
            new GetWeatherDataHelper(TaskType.NOTIFI_WEATHER, this)
                    .getWeatherData(latitude,
                            longitude, 0);
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onSuccess(TaskType taskType, String data) {
        if (taskType.equals(TaskType.NOTIFI_WEATHER)) {
            weatherEntity = Utils.parseJsonData(data);
            setupNotification();
        }
    }

    @Override
    public void onFailure(TaskType taskType, int statusCode, String failureReason) {

    }

    @Override
    public void onProgress(TaskType taskType, long progress, int totalSize) {

    }

    @Override
    public void onError(TaskType taskType, int statusCode, String errorReason) {

    }

    /**
     * The subclass captures the generic Address type so getType can give the reader a full Type
     * for deserialising the stored object.
     */
    class AddressTypeToken extends TypeToken<Address> {
    }
}
