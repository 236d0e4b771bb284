/*
 * Robolectric tests for ServiceLockScreen that start the service, send screen-off broadcasts and
 * find its overlay among the views the shadow WindowManager holds. setUp starts the stub server,
 * clears the static call flag and saves one place with the lock screen on and Fahrenheit. tearDown
 * stops the server and restores the default time zone captured when the test instance was made.
 * The tests cover the weather shown on the overlay, sliding to unlock, phone-state broadcasts that
 * suppress or hide it, and the settings dialog that schedules daily alarms, saves its toggles and
 * stops the service.
 */
package dailyweather.forecast.weatherlive;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import dailyweather.forecast.weatherlive.database.Preference;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.service.AlarmService;
import dailyweather.forecast.weatherlive.service.ServiceLockScreen;
import dailyweather.forecast.weatherlive.utils.Utils;
import stubserver.StubServer;

import static dailyweather.forecast.weatherlive.TestSupport.assertOneOf;
import static dailyweather.forecast.weatherlive.TestSupport.forecast;
import static dailyweather.forecast.weatherlive.TestSupport.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private static final String PLACE = "Sydney NSW, Australia";
    private static final double LAT = -33.8688, LNG = 151.2093;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured at construction, before any test body runs, so tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // The call flag is static, so it is reset before each test rather than carried over from
        // the last one.
        ServiceLockScreen.setCallActive(false);
        Preference.saveDataBase(app, new ArrayList<>(Arrays.asList(place(PLACE, LAT, LNG))));
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // Temperature is saved as the string "true", which the overlay is expected to show as "f".
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", app);
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void screenOffShowsTheStubWeatherAndSlidingUnlocks() throws Exception {
        // The forecast is fetched before and after the overlay fills. The shown temperature and
        // summary may match either fetch, since the stub's values can change between them.
        WeatherEntity before = forecast(LAT, LNG);
        ServiceController<ServiceLockScreen> service = startLockService();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Waits until the overlay exists and its address shows the saved place name, meaning its
        // data has been bound.
        TestSupport.waitFor("the lock screen's weather", () -> lockView() != null
                && PLACE.equals(text(lockView(), R.id.tv_address_lock)));
        WeatherEntity after = forecast(LAT, LNG);

        View lock = lockView();
        assertOneOf(text(lock, R.id.tv_temperature_lock), Math.round(before.getCurrently().getTemperature()) + "",
                Math.round(after.getCurrently().getTemperature()) + "");
        assertEquals("f", text(lock, R.id.tv_type_temperate_lock));
        assertOneOf(text(lock, R.id.tv_summary_lock), Utils.getTextWeather(before.getCurrently().getSummary(), app),
                Utils.getTextWeather(after.getCurrently().getSummary(), app));

        slide(lock.findViewById(R.id.iv_unlock));
        // A full drag of the thumb removes the overlay window from the window manager.
        assertNull(lockView());
        // The service controller is not kept in a field, so each test destroys it itself.
        service.destroy();
    }

    @Test
    public void noLockScreenDuringACall() throws Exception {
        ServiceController<ServiceLockScreen> service = startLockService();
        // MainActivity (after the first run's settings) registers the receiver of the phone's state.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        // Built only so its phone-state receiver is registered; it is destroyed at the end.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The condition is already true, so this call only lets the broadcasts sent above be
        // processed before the check.
        TestSupport.waitFor("the broadcasts", () -> true);
        // Ringing was sent before the screen went off, so no overlay appears.
        assertNull(lockView());

        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Once the call state is idle again, a new screen off brings the overlay back.
        TestSupport.waitFor("the lock screen after the call", () -> lockView() != null);

        // A call coming in while it is shown hides it.
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        TestSupport.waitFor("the lock screen to go", () -> lockView() == null);
        // Returns the call state to idle before the service and activity are destroyed.
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        service.destroy();
        home.pause().stop().destroy();
    }

    @Test
    public void settingsDialogSavesTheTogglesAndLockOffStopsIt() throws Exception {
        ServiceController<ServiceLockScreen> service = startLockService();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.waitFor("the lock screen", () -> lockView() != null
                && lockView().findViewById(R.id.iv_setting_lock) != null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Notifications blocked by the system: the daily toggle schedules and saves nothing.
        shadowOf(nm).setNotificationsEnabled(false);
        Dialog dialog = openSettings();
        ToggleButton notifi = dialog.findViewById(R.id.tg_notifi_screen_menu);
        // With notifications blocked, the toggle is expected not to be clickable. performClick
        // still runs, and the test checks that no alarm was set and that KEY_NOTIFICATION holds
        // "fail".
        assertFalse(notifi.isClickable());
        notifi.performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("fail", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        // Done closes this dialog, so the next openSettings call gets a fresh one.
        dialog.findViewById(R.id.tvDoneLock).performClick();

        // Allowed, in the evening: on schedules AlarmService daily at the next 6, 12 and 18
        // o'clock (tomorrow's) and saves "true".
        shadowOf(nm).setNotificationsEnabled(true);
        dialog = openSettings();
        notifi = dialog.findViewById(R.id.tg_notifi_screen_menu);
        assertFalse(notifi.isChecked());
        // The clock is moved to evening after the dialog opens and before the click, and now is
        // read after it, so the trigger bounds use the moved clock.
        TestSupport.evening();
        long now = System.currentTimeMillis();
        notifi.performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        List<Integer> hours = new ArrayList<>();
        // Each alarm must repeat every day, fire within the next 24 hours and start AlarmService;
        // its hour is read in the default time zone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
            assertEquals(AlarmService.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            hours.add(at.get(Calendar.HOUR_OF_DAY));
        }
        // Sorted into natural order, so only the set of hours is compared, not the order the
        // shadow lists them in.
        hours.sort(null);
        assertEquals(Arrays.asList(6, 12, 18), hours);

        // Lock off: saved as a boolean, the service is told to stop; Done sends the unlock
        // broadcast and the service stops itself.
        ToggleButton lockToggle = dialog.findViewById(R.id.tg_lock_screen_menu);
        assertTrue(lockToggle.isChecked());
        lockToggle.performClick();
        // Lock off is stored as a boolean under KEY_LOCK_SCREEN and read back with getBooleanSPR.
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Clears the broadcasts recorded so far, so index 0 below is the one sent by Done.
        shadowOf(app).clearBroadcastIntents();
        dialog.findViewById(R.id.tvDoneLock).performClick();
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        assertEquals("com.dailyforecast.weather.unlock", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // The stopped service takes its lock screen and its screen-off receiver with it.
        service.destroy();
        assertNull(lockView());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.waitFor("the broadcast", () -> true);
        assertNull(lockView());
    }

    private ServiceController<ServiceLockScreen> startLockService() {
        // Runs onCreate, then one onStartCommand with flags 0 and start id 1, the order the
        // platform uses.
        return Robolectric.buildService(ServiceLockScreen.class).create().startCommand(0, 1);
    }

    private Dialog openSettings() {
        // Needs the overlay to be showing. The icon click opens the dialog, which is taken as the
        // latest one Robolectric recorded.
        lockView().findViewById(R.id.iv_setting_lock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static Intent phoneState(String state) {
        // Builds the broadcast the system sends on a call-state change, carrying the state in
        // EXTRA_STATE.
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    /** The lock screen's window, or null when none is shown. */
    private View lockView() {
        // The overlay is found by its root id among every view added through the window manager;
        // the first match is returned.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            if (view.getId() == R.id.fl_service_lock_screen) return view;
        }
        return null;
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Returns null instead of throwing when the id is absent, so waitFor conditions can poll
        // before the overlay is bound.
        return view == null ? null : view.getText().toString();
    }

    /** Drags the unlock bar's thumb from its start to the bar's end. */
    private static void slide(View bar) {
        // All four events share down time t, and their event times step by 100 ms.
        long t = SystemClock.uptimeMillis();
        // At least 1000 px, so the drag reaches past the end even when the bar has no measured
        // width: a width of 0 gives moves to 500 and then 1000.
        float end = Math.max(bar.getWidth(), 1000);
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, end / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, end, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, end, y, 0));
    }
}
