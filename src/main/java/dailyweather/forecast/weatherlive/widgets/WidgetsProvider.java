/*
 * Rebuilds each placed widget's views and then fetches the first place's weather in the
 * background. onUpdate builds one RemoteViews per widget id, tells the flipper its data changed
 * and calls requestWeather. The request's callback stores the parsed result in Const.weatherEntity
 * and asks the flipper to reload its rows again. onReceive routes the app's own update action into
 * the same onUpdate path for every widget of this provider.
 */
package dailyweather.forecast.weatherlive.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.activities.Activity_Setting;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.network.GetWeatherDataHelper;
import dailyweather.forecast.weatherlive.network.RequestCallback;
import dailyweather.forecast.weatherlive.network.TaskType;
import dailyweather.forecast.weatherlive.service.NotificationService;
import dailyweather.forecast.weatherlive.utility.DebugLog;
import dailyweather.forecast.weatherlive.utils.Utils;
import dailyweather.forecast.weatherlive.weather.Const;

/**
 * The home-screen widget: a flipper over the places, served by WidgetService. A tap opens the app
 * at the place shown (Activity_Setting passes the fill-in extras on to MainActivity). The weather
 * shown is the first place's, kept in Const.weatherEntity. The update action from the app lays
 * the widget out again and refreshes that weather.
 */
public class WidgetsProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The framework's widget broadcasts are handled first; the app's update action is then
        // treated as an update of every placed widget.
        super.onReceive(context, intent);
        if (WidgetUtils.WIDGET_ACTION_UPDATE.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetsProvider.class));
            // With no widget placed there is nothing to redraw, and no weather is fetched.
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId));
        }
        // Makes each flipper ask its factory for rows again, so they show the weather stored at
        // this moment; the fetch below causes one more reload when it returns.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.adapter_view_flipper);
        // The application context is passed because the callback outlives this broadcast.
        requestWeather(context.getApplicationContext());
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private static RemoteViews buildViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        Intent serviceIntent = new Intent(context, WidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Makes the intent unique per widget, so each widget gets its own factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.adapter_view_flipper, serviceIntent);
        // Shows the empty text while the flipper has no rows.
        views.setEmptyView(R.id.adapter_view_flipper, R.id.tv_widget_empty);

        // The rows fill in KEY_LOCATION_WIDGET and KEY_HAS_WIDGET.
        Intent openIntent = new Intent(context, Activity_Setting.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The widget id as request code gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces the extras of one made earlier for that id.
        PendingIntent template = PendingIntent.getActivity(context, appWidgetId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.adapter_view_flipper, template);
        return views;
    }

    private static void requestWeather(Context context) {
        Address address = NotificationService.getPlace(context);
        // Without a saved place or a network connection nothing is requested.
        if (address == null || !Utils.isNetworkConnected(context)) {
            return;
        }
        String name = address.getFormatted_address();
        // Stays 0 unless weather for this same place name is already stored; then that weather's
        // fetch time is passed instead.
        long updatedTime = 0;
        WeatherEntity current = Const.weatherEntity;
        // The same place fetched under five minutes ago is not asked for again.
        if (current != null && name != null && name.equals(current.getAddressFormatted())) {
            updatedTime = current.getUpdatedTime();
        }
        new GetWeatherDataHelper(TaskType.WIDGET_WEATHER, new WeatherCallback(context, name))
                .getWeatherData(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), updatedTime);
    }

    private static void notifyWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetsProvider.class));
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.adapter_view_flipper);
        }
    }

    /**
     * Outlives the broadcast that started the request, so it holds the application context.
     */
    private static class WeatherCallback implements RequestCallback {
        private final Context context;
        private final String placeName;

        WeatherCallback(Context context, String placeName) {
            this.context = context;
            this.placeName = placeName;
        }

        @Override
        public void onSuccess(TaskType taskType, String response) {
            // This callback is only created for WIDGET_WEATHER requests; any other task type is
            // ignored.
            if (taskType != TaskType.WIDGET_WEATHER) {
                return;
            }
            WeatherEntity weatherEntity = Utils.parseJsonData(response);
            // A response that does not parse leaves the stored weather as it was, yet the widgets
            // are still told to reload.
            if (weatherEntity != null) {
                // The name and time stamped here are what the next requestWeather compares
                // against.
                weatherEntity.setAddressFormatted(placeName);
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                Const.weatherEntity = weatherEntity;
            }
            notifyWidgets(context);
        }

        @Override
        public void onFailure(TaskType taskType, int statusCode, String failureReason) {
            // Failures are only logged; the widgets keep showing the weather stored before.
            DebugLog.loge("Widget weather: " + statusCode + " " + failureReason);
        }

        @Override
        public void onProgress(TaskType taskType, long progress, int stage) {
            // Volley reports no progress for these requests.
        }

        @Override
        public void onError(TaskType taskType, int statusCode, String errorReason) {
            DebugLog.loge("Widget weather: " + statusCode + " " + errorReason);
        }
    }
}
