/*
 * Supplies the pages of a home-screen widget's adapter view flipper through
 * RemoteViewsService.RemoteViewsFactory, each page showing clock, day, summary and temperature
 * from the shared Const.weatherEntity. The constructor loads the address list and subscribes to
 * the system minute tick, onCreate joins the shared temperature and time-format publishers, and
 * onDestroy leaves them again. getViewAt builds each page from scratch and keeps it in
 * remoteViews, which the tick receiver and the two observer callbacks edit in place before asking
 * AppWidgetManager to refresh the flipper. Display choices come from the KEY_TIME_FORMAT and
 * KEY_TEMPERATURE preference strings, which are read anew on every call.
 */
package dailyweather.forecast.weatherlive.widgets;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.reflect.TypeToken;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.database.Preference;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.utils.Utils;
import dailyweather.forecast.weatherlive.weather.Const;
import dailyweather.forecast.weatherlive.weather.observer.formattime.UpdateTime;
import dailyweather.forecast.weatherlive.weather.observer.temp.UpdateTemperature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ViewsFactory implements RemoteViewsService.RemoteViewsFactory, UpdateTemperature, UpdateTime {
    private Context context;
    /**
     * Holds the current-location address first, when that is enabled, then the saved addresses;
     * outside loading only its size is read, as the page count.
     */
    private List<Address> listAddress = new ArrayList<>();
    /** Built on a binder thread by getViewAt and edited on the main thread, so both sides are synchronized. */
    private RemoteViews remoteViews;
    /**
     * Falls back to AppWidgetManager.INVALID_APPWIDGET_ID when the intent has no
     * EXTRA_APPWIDGET_ID; the observer and clock pushes address this id alone.
     */
    private int appWidgetId;

    public ViewsFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        getListAddressFromDatabase();
        // receiverClock is declared below, but field initializers run before the constructor body,
        // so it is already set here; ACTION_TIME_TICK reaches only receivers registered in code,
        // as this one is.
        context.registerReceiver(receiverClock, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    // Refreshes the clock on every minute tick.
    private BroadcastReceiver receiverClock = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setTimeClock();
        }
    };

    private void getListAddressFromDatabase() {
        listAddress.clear();
        // The current address is read before the flag check, so it is loaded even when it will not
        // be listed.
        Address currentAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                new TypeToken<Address>() {
                }.getType(), context);
        // The current address goes first, so with the flag on and two saved places getCount
        // returns 3.
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            listAddress.add(currentAddress);
        }
        // The null check is needed because addAll throws NullPointerException on a null
        // collection.
        if (Preference.getAndress(context) != null)
            listAddress.addAll(Preference.getAndress(context));

    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
     * different value means the "H:mm" layout.
     */
    public boolean isStatusTimeFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TIME_FORMAT", context));
    }

    private void updateWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
       appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetsProvider.class)), R.id.adapter_view_flipper);
    }

    @Override
    public synchronized RemoteViews getViewAt(final int position) {
        // Each call makes a new RemoteViews, so edits made earlier by the callbacks do not carry
        // over; position is not read, and every page gets the same shared weather.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.item_view_widget);
        String hour = Utils.formatTimeHourWidgets(System.currentTimeMillis());
        String day = new SimpleDateFormat("EEE, d MMMM").format(Calendar.getInstance().getTime());
        // Both flags follow parseBoolean, so any value other than "true" selects the "H:mm" clock
        // and the Utils.convertFtoC temperature branch.
        boolean statusTemperature = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", context));
        boolean statusTime = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TIME_FORMAT", context));

        if (statusTime) {
            // "hh:mm" is a 12-hour clock with a leading zero, so 14:05 shows as 02:05 beside the
            // label from Utils.formatTimeHourWidgets; the "H:mm" branch shows 14:05, or 9:05 with
            // no zero, and hides the label.
            remoteViews.setTextViewText(R.id.tv_date_time, new SimpleDateFormat("hh:mm").format(Calendar.getInstance().getTime()));
            remoteViews.setViewVisibility(R.id.tv_type_time_widget, View.VISIBLE);
            remoteViews.setTextViewText(R.id.tv_type_time_widget, hour);
        } else {
            remoteViews.setTextViewText(R.id.tv_date_time, new SimpleDateFormat("H:mm").format(Calendar.getInstance().getTime()));
            remoteViews.setViewVisibility(R.id.tv_type_time_widget, View.GONE);
        }

        remoteViews.setTextViewText(R.id.tv_day_widgets, day);
        // With no weather loaded, only the clock and day are set; the other views keep the
        // layout's defaults and no click fill-in is attached.
        if (Const.weatherEntity != null) {
            final Intent intent = new Intent();
            intent.putExtra("KEY_LOCATION_WIDGET", Const.weatherEntity.getAddressFormatted());
            intent.putExtra("KEY_HAS_WIDGET", true);
            // When ll_widgets is tapped, this fill-in intent, carrying the formatted address and
            // KEY_HAS_WIDGET, is merged into the collection's pending intent template.
            remoteViews.setOnClickFillInIntent(R.id.ll_widgets, intent);
            remoteViews.setTextViewText(R.id.tv_address_widgets_2, Const.weatherEntity.getAddressFormatted());
            if (Const.weatherEntity.getCurrently() != null) {
                remoteViews.setTextViewText(R.id.tv_summary_widget, Utils.getTextWeather(Const.weatherEntity.getCurrently().getSummary(), context));
                if (statusTemperature) {
                    // Math.round rounds halves up, so a reading of 71.5 shows as 72; the other
                    // branch passes the value through Utils.convertFtoC before rounding.
                    remoteViews.setTextViewText(R.id.tv_temperature, Math.round(Const.weatherEntity.getCurrently().getTemperature()) + "");
                    remoteViews.setTextViewText(R.id.tv_type_temperature_widget, "O F");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature, Math.round(Utils.convertFtoC(Const.weatherEntity.getCurrently().getTemperature())) + "");
                    remoteViews.setTextViewText(R.id.tv_type_temperature_widget, "O C");
                }
                remoteViews.setImageViewResource(R.id.iv_background_widgets, Utils.getBackGroundWidgetsWeather(Const.weatherEntity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widgets, Utils.getIconWeatherMin(Const.weatherEntity.getCurrently().getIcon()));

            } else {
                // With weather but no current reading, the texts show "--" and both images come
                // from the Utils lookups with an empty icon name.
                remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
                remoteViews.setTextViewText(R.id.tv_temperature, "--");
                remoteViews.setImageViewResource(R.id.iv_background_widgets, Utils.getBackGroundWidgetsWeather(""));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widgets, Utils.getIconWeatherMin(""));
            }
        }
        // Reloads the address list after each page, so a later getCount reflects places changed
        // since the last onDataSetChanged.
        getListAddressFromDatabase();
        return remoteViews;
    }

    @Override
    public void onCreate() {
        // The publishers keep a plain list, so this factory stays referenced and called until
        // onDestroy removes it.
        Const.publisherTemPerature.registerObserver(this);
        Const.publisherTimeFormat.registerObserver(this);
    }

    @Override
    public void onDataSetChanged() {
        // The host asks getCount next, so places added or removed count at once.
        getListAddressFromDatabase();
    }

    @Override
    public void onDestroy() {
        Const.publisherTemPerature.removeObserver(this);
        Const.publisherTimeFormat.removeObserver(this);
        // Observers are removed first, so the publishers stop calling this factory before the
        // receiver is dropped; any exception from unregisterReceiver, such as
        // IllegalArgumentException for a receiver that is not registered, is swallowed.
        try {
            context.unregisterReceiver(receiverClock);
        } catch (Exception e) {

        }
    }

    @Override
    public int getCount() {
        // The page count is the number of addresses, even though every page is built from the same
        // Const.weatherEntity.
        return listAddress.size();
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returns the last page built, or null before the first getViewAt, in which case the host
        // shows its default loading view.
        return remoteViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // Ids equal positions, and hasStableIds reports them as stable.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public synchronized void updateTemperature() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(
                context);
        boolean statusTemperature = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", context));

        // remoteViews is null until getViewAt has run once, so nothing is edited or pushed before
        // then, nor while the widget has no weather or no current reading yet.
        if (remoteViews != null && Const.weatherEntity != null && Const.weatherEntity.getCurrently() != null) {
            if (statusTemperature) {
                remoteViews.setTextViewText(R.id.tv_temperature, Math.round(Const.weatherEntity.getCurrently().getTemperature()) + "");
                remoteViews.setTextViewText(R.id.tv_type_temperature_widget, "O F");
            } else {
                remoteViews.setTextViewText(R.id.tv_temperature, Math.round(Utils.convertFtoC(Const.weatherEntity.getCurrently().getTemperature())) + "");
                remoteViews.setTextViewText(R.id.tv_type_temperature_widget, "O C");
            }
            // Refreshes only this widget's flipper; the host then calls onDataSetChanged and
            // fetches the pages again through getViewAt.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.adapter_view_flipper);
        }
    }

    @Override
    public synchronized void updateTimeFormat() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(
                context);
        boolean statusTime = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TIME_FORMAT", context));

        if (remoteViews != null) {
            if (statusTime) {
                String hour = Utils.formatTimeHourWidgets(System.currentTimeMillis());
                remoteViews.setTextViewText(R.id.tv_date_time, new SimpleDateFormat("hh:mm").format(Calendar.getInstance().getTime()));
                remoteViews.setViewVisibility(R.id.tv_type_time_widget, View.VISIBLE);
                remoteViews.setTextViewText(R.id.tv_type_time_widget, hour);
            } else {
                remoteViews.setTextViewText(R.id.tv_date_time, new SimpleDateFormat("H:mm").format(Calendar.getInstance().getTime()));
                remoteViews.setViewVisibility(R.id.tv_type_time_widget, View.GONE);
            }
        }
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.adapter_view_flipper);
    }

    /**
     * Runs on every minute tick from receiverClock, rewriting the clock in the current format, and
     * pushes a refresh only after a page has been built.
     */
    private synchronized void setTimeClock() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(
                context);
        boolean statusTime = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TIME_FORMAT", context));
        if (remoteViews != null) {
            if (statusTime) {
                String hour = Utils.formatTimeHourWidgets(System.currentTimeMillis());
                remoteViews.setTextViewText(R.id.tv_date_time, new SimpleDateFormat("hh:mm").format(Calendar.getInstance().getTime()));
                remoteViews.setViewVisibility(R.id.tv_type_time_widget, View.VISIBLE);
                remoteViews.setTextViewText(R.id.tv_type_time_widget, hour);
            } else {
                remoteViews.setTextViewText(R.id.tv_date_time, new SimpleDateFormat("H:mm").format(Calendar.getInstance().getTime()));
                remoteViews.setViewVisibility(R.id.tv_type_time_widget, View.GONE);
            }
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.adapter_view_flipper);

        }
    }

}
