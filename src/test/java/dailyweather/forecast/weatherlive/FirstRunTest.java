/*
 * Checks the first run from start to finish. The splash starts nothing at 1.5 s and opens
 * Activity_Setting by 2.1 s. Toggling the temperature and time format and tapping Done starts
 * MainActivity, finishes the settings screen and saves the choices. A later start of
 * Activity_Setting carrying a widget's place goes straight on to MainActivity with that place and
 * the widget flag.
 */
package dailyweather.forecast.weatherlive;

import android.content.Intent;
import android.os.Looper;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import dailyweather.forecast.weatherlive.activities.Activity_Setting;
import dailyweather.forecast.weatherlive.activities.SplashActivity;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void splashOpensSettingsDoneSavesAndLaterStartsGoHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Nothing has started after 1.5 s; another 600 ms, 2.1 s in all, is enough for the splash
        // to move on.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Activity_Setting.class.getName(), next.getComponent().getClassName());

        // Built from the splash's own intent, so the settings screen sees whatever the splash
        // passed.
        Activity_Setting settings = Robolectric.buildActivity(Activity_Setting.class, next).setup().get();
        ((ToggleButton) settings.findViewById(R.id.tgTemperature_setting)).performClick();
        ((ToggleButton) settings.findViewById(R.id.tg_format_time_setting)).performClick();
        // Done is tapped after two toggles, leaving the distance and lock screen settings as they
        // were.
        settings.findViewById(R.id.tvDone).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Preferences keep these as strings: the remember flag and the two toggled keys read
        // "true", the untouched distance "false", and the lock screen stays off.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", context));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_TEMPERATURE", context));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_TIME_FORMAT", context));
        assertEquals("false", PreferenceHelper.getStringKey("KEY_DISTANCE", context));
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));

        // A later start, here from a widget, passes straight on to MainActivity with the place.
        Intent fromWidget = new Intent(context, Activity_Setting.class).putExtra("KEY_LOCATION_WIDGET", "Hanoi, Vietnam");
        Activity_Setting again = Robolectric.buildActivity(Activity_Setting.class, fromWidget).setup().get();
        Intent home = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Hanoi, Vietnam", home.getStringExtra("KEY_LOCATION_WIDGET"));
        // The widget flag is set by the forwarding, although the widget's intent carried only the
        // place.
        assertTrue(home.getBooleanExtra("KEY_HAS_WIDGET", false));
        assertTrue(again.isFinishing());
    }
}
