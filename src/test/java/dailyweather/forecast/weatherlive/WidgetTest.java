/*
 * Robolectric tests of the home screen widget. WidgetsProvider fetches weather for the first saved
 * place into the static Const.weatherEntity, and WidgetService's factory builds one row per saved
 * place. The tests create a widget through the shadow AppWidgetManager and build the factory
 * themselves, calling onCreate and onDataSetChanged as a host would. They apply its RemoteViews to
 * real views and tap them through a click handler that sends the fill-in intent. The stub's
 * weather follows the clock, so time and temperature are checked against values asked just before
 * and just after the app's request, and each factory made is kept so tearDown can destroy it.
 */
package dailyweather.forecast.weatherlive;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import dailyweather.forecast.weatherlive.activities.Activity_Setting;
import dailyweather.forecast.weatherlive.database.Preference;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.utils.Utils;
import dailyweather.forecast.weatherlive.weather.Const;
import dailyweather.forecast.weatherlive.widgets.WidgetService;
import dailyweather.forecast.weatherlive.widgets.WidgetUtils;
import dailyweather.forecast.weatherlive.widgets.WidgetsProvider;
import stubserver.StubServer;

import static dailyweather.forecast.weatherlive.TestSupport.assertOneOf;
import static dailyweather.forecast.weatherlive.TestSupport.forecast;
import static dailyweather.forecast.weatherlive.TestSupport.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Saved with these names and coordinates; the widget row and the tap's extra show the
     * formatted address.
     */
    private static final Address TOKYO = place("Tokyo, Japan", 35.6762, 139.6503);
    private static final Address LONDON = place("London, United Kingdom", 51.5074, -0.1278);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by factory, so tearDown can call onDestroy on each one.
     */
    private final List<RemoteViewsService.RemoteViewsFactory> factories = new ArrayList<>();
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // The field is static and outlives a test, so it is cleared before the waits that look for
        // it to be set.
        Const.weatherEntity = null;
        savePlaces(TOKYO);
        // With "false" the row shows Celsius, which is what celsius computes for the comparison.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "false", app);
    }

    @After
    public void tearDown() {
        // As the home screen does when the widget goes: the factories leave the unit publishers.
        for (RemoteViewsService.RemoteViewsFactory factory : factories) factory.onDestroy();
        server.stop();
    }

    @Test
    public void widgetRowShowsTimePlaceTemperatureAndItsTapCarriesThePlace() throws Exception {
        // Asked before and after the app's own request, so the two bracket whatever the stub gave
        // the app.
        WeatherEntity before = forecast(TOKYO);
        // H:mm has no leading zero on the hour, matching the widget's time text.
        String timeBefore = new SimpleDateFormat("H:mm").format(new Date());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget runs the provider's update, which starts the weather request waited
        // on next.
        int id = widgets.createWidget(WidgetsProvider.class, R.layout.widget_layout);
        TestSupport.waitFor("the widget's weather", () -> Const.weatherEntity != null);
        WeatherEntity after = forecast(TOKYO);
        String timeAfter = new SimpleDateFormat("H:mm").format(new Date());

        RemoteViewsService.RemoteViewsFactory factory = factory(id);
        // One row for the one saved place.
        assertEquals(1, factory.getCount());
        AdapterViewFlipper flipper = widgets.getViewFor(id).findViewById(R.id.adapter_view_flipper);
        // Only index 0 is checked; showRows also hands the flipper an adapter over the rows.
        View row = showRows(flipper, factory).get(0);
        assertOneOf(text(row, R.id.tv_date_time), timeBefore, timeAfter);
        assertEquals(TOKYO.getFormatted_address(), text(row, R.id.tv_address_widgets_2));
        // The row shows the rounded Celsius temperature with no unit text.
        assertOneOf(text(row, R.id.tv_temperature), celsius(before) + "", celsius(after) + "");
        assertTappingOpens(flipper, row, 0, TOKYO);

        // A new first place and the update action: the widget fetches it and redraws.
        savePlaces(LONDON, TOKYO);
        // The update action makes the provider fetch again for the new first place.
        app.sendBroadcast(new Intent(WidgetUtils.WIDGET_ACTION_UPDATE));
        // Waits on the address recorded in the entity, because the static field is already set
        // from the first fetch.
        TestSupport.waitFor("London's weather", () -> LONDON.getFormatted_address().equals(Const.weatherEntity.getAddressFormatted()));
        // The factory rereads only on data change, as a host would ask; after that it has one row
        // per saved place, with London first.
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());
        // apply with a null parent inflates the row on its own.
        assertEquals(LONDON.getFormatted_address(), text(factory.getViewAt(0).apply(app, null), R.id.tv_address_widgets_2));
    }

    @Test
    public void widgetWithoutWeatherFollowsTheSettings() {
        // Offline: the widget has its place but no weather yet.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetsProvider.class, R.layout.widget_layout);
        RemoteViewsService.RemoteViewsFactory factory = factory(id);
        assertEquals(1, factory.getCount());
        // Building the row without any weather must not throw.
        factory.getViewAt(0);
        // Still null, which shows no fetch was made while offline.
        assertNull(Const.weatherEntity);

        // The first run's Done (the widget placed before it) tells the widget of the new units.
        Activity_Setting settings = Robolectric.buildActivity(Activity_Setting.class).setup().get();
        settings.findViewById(R.id.tgTemperature_setting).performClick();
        settings.findViewById(R.id.tg_format_time_setting).performClick();
        // Done has to reach the already placed widget's factory; the row is read again afterwards
        // without calling onDataSetChanged.
        settings.findViewById(R.id.tvDone).performClick();
        View row = factory.getViewAt(0).apply(app, null);
        // After the toggles the time marker is visible and holds the AM or PM for now.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_type_time_widget).getVisibility());
        assertEquals(Utils.formatTimeHourWidgets(System.currentTimeMillis()), text(row, R.id.tv_type_time_widget));
    }

    private RemoteViewsService.RemoteViewsFactory factory(int widgetId) {
        // The widget id goes in under AppWidgetManager.EXTRA_APPWIDGET_ID, the extra a host uses.
        Intent intent = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class, intent).create().get().onGetViewFactory(intent);
        // onCreate then onDataSetChanged, the order a host follows before asking for the count and
        // the rows.
        factory.onCreate();
        factory.onDataSetChanged();
        factories.add(factory);
        return factory;
    }

    /**
     * Puts the factory's rows into the widget's flipper as the home screen does, a tap on a row
     * sending the flipper's template with the row's fill-in intent.
     */
    private List<View> showRows(AdapterViewFlipper flipper, RemoteViewsService.RemoteViewsFactory factory) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews views = factory.getViewAt(i);
            // The collection-child flag makes a tapped row send its fill-in intent through the
            // handler below.
            views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(views.apply(app, flipper, (view, pendingIntent, response) -> {
                try {
                    // getLaunchOptions gives the fill-in intent as first; sending the template
                    // with it merges the two, as the home screen does.
                    pendingIntent.send(app, 0, response.getLaunchOptions(view).first);
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent fails the test instead of being ignored.
                    throw new AssertionError(e);
                }
                // Returning true tells RemoteViews the click was handled.
                return true;
            }));
        }
        flipper.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int position) { return rows.get(position); }
            public long getItemId(int position) { return position; }
            // Returns the applied rows themselves and ignores convertView, so the views the test
            // holds are the ones the flipper shows.
            public View getView(int position, View convertView, ViewGroup parent) { return rows.get(position); }
        });
        return rows;
    }

    private void assertTappingOpens(AdapterViewFlipper flipper, View row, int position, Address place) {
        // Makes the row at this position the displayed one before its container is tapped.
        flipper.setDisplayedChild(position);
        row.findViewById(R.id.ll_widgets).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Setting.class.getName(), opened.getComponent().getClassName());
        // The tap opens Activity_Setting with the place's name under KEY_LOCATION_WIDGET.
        assertEquals(place.getFormatted_address(), opened.getStringExtra("KEY_LOCATION_WIDGET"));
        // The default of false makes a missing KEY_HAS_WIDGET extra fail.
        assertTrue(opened.getBooleanExtra("KEY_HAS_WIDGET", false));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static long celsius(WeatherEntity weather) {
        // Math.round gives the nearest whole degree: 50.4 F is about 10.2 C, shown as 10.
        return Math.round(Utils.convertFtoC(weather.getCurrently().getTemperature()));
    }

    private void savePlaces(Address... places) {
        // Saves the places in the order given; the first is the one the widget fetches.
        Preference.saveDataBase(app, new ArrayList<>(Arrays.asList(places)));
    }
}
