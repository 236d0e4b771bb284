/*
 * Drives one launch through Robolectric and prints what ends up on screen. The splash's delay is
 * run off on the paused main looper, the activity the splash starts, if any, is built from its
 * intent, and a depth-first walk of the view tree prints each visible non-empty text. The stub
 * server is stopped even if the start fails.
 */
package dailyweather.forecast.weatherlive;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import dailyweather.forecast.weatherlive.activities.SplashActivity;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, as a launcher would: the stub server on a loopback port, the
 * setting "weatherlive.host" pointed at it, then SplashActivity; prints the texts of the screen
 * it reaches. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a free port; its base URL then reaches the app through the
        // system property.
        StubServer server = StubServer.start(0);
        System.setProperty("weatherlive.host", server.baseUrl());
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Advances the main looper 2.1 s, past the splash's delay, so the splash starts its
            // next activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            Intent next = shadowOf(splash).getNextStartedActivity();
            Activity screen = splash;
            // If the splash started nothing, the splash itself is printed.
            if (next != null) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                screen = controller.setup().get();
                // Runs work the new screen posted during setup before its views are printed.
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // A view that is not visible hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
