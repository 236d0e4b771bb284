/*
 * Drives the app's weather notifications end to end under Robolectric. The settings screen or the
 * home drawer schedules alarms, and the test fires them through the shadow alarm manager. It then
 * runs the started AlarmService or NotificationService itself and reads the posted notification
 * from the shadow notification manager. setUp starts a stub server and saves Tokyo as the only
 * place; tearDown stops the server and restores the default time zone. Forecasts are read before
 * and after each service run, and text checks accept either reading, so a forecast that changes in
 * between does not fail a test.
 */
package dailyweather.forecast.weatherlive;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import dailyweather.forecast.weatherlive.activities.Activity_Setting;
import dailyweather.forecast.weatherlive.database.Preference;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.service.AlarmService;
import dailyweather.forecast.weatherlive.service.NotificationService;
import dailyweather.forecast.weatherlive.utils.Utils;
import stubserver.StubServer;

import static dailyweather.forecast.weatherlive.TestSupport.assertOneOf;
import static dailyweather.forecast.weatherlive.TestSupport.forecast;
import static dailyweather.forecast.weatherlive.TestSupport.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Tokyo with its coordinates, used both as the saved place and as the place whose forecast the
     * notification text is checked against.
     */
    private static final Address TOKYO = place("Tokyo, Japan", 35.6762, 139.6503);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both shadows wrap the services of the same application, so alarms and notifications the app
     * makes through getSystemService are visible here.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Read when the test object is built, before any test body runs, so tearDown can put back the
     * default zone whatever a test set.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // A fresh mutable list holding Tokyo alone, so the services find exactly one saved place.
        Preference.saveDataBase(app, new ArrayList<>(Arrays.asList(TOKYO)));
        // With "false" the texts below end in °C; the half-hourly test switches it to "true" to
        // get °F.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "false", app);
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void dailyAlarmPostsThePlacesWeather() throws Exception {
        Activity_Setting settings = Robolectric.buildActivity(Activity_Setting.class).setup().get();
        settings.findViewById(R.id.tgNotifi_settings).performClick();
        settings.findViewById(R.id.tvDone).performClick();
        // Only the first toggle is on, and Done leaves exactly three alarms scheduled.
        assertEquals(3, alarms.getScheduledAlarms().size());
        // Done switches the current place on; here it has been found.
        PreferenceHelper.saveObjectSPR(TOKYO, "KEY_OBJECT_ADDRESS", app);

        WeatherEntity before = forecast(TOKYO);
        // Firing sends the alarm's PendingIntent, which Robolectric records as a started service
        // instead of running it; the recorded intent is then handed to a service the test builds,
        // so the run uses the intent the alarm set up.
        fireAlarmOf(AlarmService.class);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(AlarmService.class, started).create().handleIntent();
        // The service posts its notification only after work the test cannot step through, so this
        // polls for it.
        TestSupport.waitFor("the daily notification", () -> notifications.getNotification(AlarmService.NOTIFICATION_ID_ALARM) != null);
        WeatherEntity after = forecast(TOKYO);

        Notification shown = notifications.getNotification(AlarmService.NOTIFICATION_ID_ALARM);
        // The title is the place's formatted address; the text is the rounded Celsius temperature,
        // the unit, a space and the raw summary, with no comma, unlike the half-hourly text.
        assertEquals(TOKYO.getFormatted_address(), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String text = shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertOneOf(text, celsius(before) + "°C " + before.getCurrently().getSummary(),
                celsius(after) + "°C " + after.getCurrently().getSummary());
        // Tapping the notification must open MainActivity; the saved intent of its content
        // PendingIntent shows the target.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void halfHourlyServicePostsTheTemperatureInTheChosenUnit() throws Exception {
        WeatherEntity before = forecast(TOKYO);
        // startCommand(0, 1) delivers start id 1; the second run uses id 2, as a repeated start
        // would.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        TestSupport.waitFor("notification 1122", () -> notifications.getNotification(NotificationService.NOTIFICATION_ID) != null);
        WeatherEntity after = forecast(TOKYO);
        Notification shown = notifications.getNotification(1122);
        assertEquals(TOKYO.getFormatted_address(), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The half-hourly text joins with a comma and passes the summary through
        // Utils.getTextWeather, which the daily text does not.
        assertOneOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
                celsius(before) + "°C, " + Utils.getTextWeather(before.getCurrently().getSummary(), app),
                celsius(after) + "°C, " + Utils.getTextWeather(after.getCurrently().getSummary(), app));

        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", app);
        before = forecast(TOKYO);
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 2);
        // Waits for °F in the text, so the new run, not the earlier notification still under the
        // same id, is what gets checked.
        TestSupport.waitFor("notification 1122 in F", () -> text(1122).contains("°F"));
        after = forecast(TOKYO);
        // Splitting at the degree sign keeps the number: "72°F, ..." gives "72", compared with the
        // raw temperature rounded with no conversion.
        assertOneOf(text(1122).split("°")[0], Math.round(before.getCurrently().getTemperature()) + "",
                Math.round(after.getCurrently().getTemperature()) + "");
    }

    @Test
    public void noPlaceCancelsTheNotifications() throws Exception {
        // Both services first run with Tokyo saved, and the wait for two notifications proves each
        // posted before the place is removed.
        Robolectric.buildIntentService(AlarmService.class, new Intent(app, AlarmService.class)).create().handleIntent();
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        TestSupport.waitFor("both notifications", () -> notifications.size() == 2);

        // An empty saved list, then the same two runs: each must take down its notification rather
        // than leave the last one showing.
        Preference.saveDataBase(app, new ArrayList<>());
        Robolectric.buildIntentService(AlarmService.class, new Intent(app, AlarmService.class)).create().handleIntent();
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 2);
        // The condition holds from the start, so this wait never hangs on a notification that must
        // not appear.
        TestSupport.waitFor("the requests, if any", () -> true);
        assertNull(notifications.getNotification(AlarmService.NOTIFICATION_ID_ALARM));
        assertNull(notifications.getNotification(NotificationService.NOTIFICATION_ID));
    }

    @Test
    public void notificationsOffScheduleNothing() {
        // The toggles off: Done schedules no alarm.
        Activity_Setting settings = Robolectric.buildActivity(Activity_Setting.class).setup().get();
        settings.findViewById(R.id.tvDone).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The toggles on, but the system blocks the app's notifications: still nothing.
        notifications.setNotificationsEnabled(false);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "false", app);
        settings = Robolectric.buildActivity(Activity_Setting.class).setup().get();
        settings.findViewById(R.id.tgNotifi_settings).performClick();
        settings.findViewById(R.id.tg_notifi_second_settings).performClick();
        settings.findViewById(R.id.tvDone).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void settingsAlarmsStartAtTheNextDailyTimesAndFireEveryTime() {
        // The clock is set before now is read, so the window the alarms are checked against starts
        // in the evening.
        TestSupport.evening();
        long now = System.currentTimeMillis();
        Activity_Setting settings = Robolectric.buildActivity(Activity_Setting.class).setup().get();
        settings.findViewById(R.id.tgNotifi_settings).performClick();
        settings.findViewById(R.id.tg_notifi_second_settings).performClick();
        settings.findViewById(R.id.tvDone).performClick();
        // Both toggles on: three daily AlarmService alarms, plus the NotificationService alarm
        // that the second check fires.
        assertDailyAlarmsStartWithinADayOf(now);
        assertAlarmsFireEveryTime();
    }

    @Test
    public void drawerAlarmsStartAtTheNextDailyTimesAndFireEveryTime() {
        TestSupport.evening();
        long now = System.currentTimeMillis();
        // "true" is stored before MainActivity is built; the drawer toggles must then schedule the
        // same alarms the settings screen does.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.tg_alarm).performClick();
        home.findViewById(R.id.tg_notifi_second).performClick();
        assertDailyAlarmsStartWithinADayOf(now);
        assertAlarmsFireEveryTime();
    }

    /** Set in the evening, the 6, 12 and 18 o'clock alarms start tomorrow, not in the past. */
    private void assertDailyAlarmsStartWithinADayOf(long now) {
        int daily = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Skips alarms for other services, so only the daily AlarmService alarms are counted
            // and timed.
            if (!AlarmService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) continue;
            daily++;
            // Strictly after now and at most a day later: at 20:00, a 6 o'clock alarm set for
            // today would be 14 hours in the past, so it must be tomorrow's, 10 hours ahead.
            assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
        }
        // Exactly three, so a missing or duplicated daily time fails here.
        assertEquals(3, daily);
    }

    /** The repeating alarms' PendingIntents are not one-shot: each fires again. */
    private void assertAlarmsFireEveryTime() {
        // Empties the queue of services the screen started on its own, so each
        // getNextStartedService below sees only what the fired alarm started.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services the screen itself started
        }
        // Each service is fired twice; fireAlarmOf picks the first matching alarm, so the second
        // round resends the PendingIntent the first round sent, which only starts the service
        // again if that intent is not one-shot.
        for (Class<?> service : Arrays.asList(AlarmService.class, NotificationService.class, AlarmService.class, NotificationService.class)) {
            fireAlarmOf(service);
            Intent started = shadowOf(app).getNextStartedService();
            assertNotNull(service.getSimpleName() + " started", started);
            assertEquals(service.getName(), started.getComponent().getClassName());
        }
    }

    /**
     * Fires the first scheduled alarm whose saved intent targets the given class and stops; if
     * there is none, it fails the test, naming the service.
     */
    private void fireAlarmOf(Class<?> service) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                return;
            }
        }
        throw new AssertionError("no alarm for " + service.getSimpleName());
    }

    private String text(int notificationId) {
        return notifications.getNotification(notificationId).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * The temperature goes through convertFtoC before rounding, so the test treats stored
     * temperatures as Fahrenheit; Math.round rounds halves up, so 20.5 becomes 21.
     */
    private static long celsius(WeatherEntity weather) {
        return Math.round(Utils.convertFtoC(weather.getCurrently().getTemperature()));
    }
}
