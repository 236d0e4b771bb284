/*
 * Static helpers that seed shared preferences and the saved-place list, build and set up
 * MainActivity through Robolectric, then read back the page the pager is showing. startHome comes
 * first, because every reader takes the activity it returns. waitForWeather polls until the shown
 * page's maximum temperature is filled. stubJson, f and c build the expected strings: stubJson
 * asks the stub server with the app's own weather URL, and f and c round Fahrenheit values, with c
 * converting them to Celsius first.
 */
package dailyweather.forecast.weatherlive;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import dailyweather.forecast.weatherlive.adapters.AdapterPagerWeather;
import dailyweather.forecast.weatherlive.database.Preference;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.models.Settings;
import dailyweather.forecast.weatherlive.network.NetworkServices;
import dailyweather.forecast.weatherlive.utils.Utils;

import static org.robolectric.Shadows.shadowOf;

/** Shared by HomeWeatherTest and HomeRulesTest: a returning user's home screen and the stub's forecast. */
final class HomeTestSupport {
    /**
     * Shared with the tests, so the place saved by startHome and the forecast they fetch for
     * comparison use the same point.
     */
    static final double LONDON_LAT = 51.5074, LONDON_LNG = -0.1278;

    private HomeTestSupport() {
    }

    /** A returning user (settings done, current place off) with these saved places, in F or C. */
    static ActivityController<MainActivity> startHome(boolean fahrenheit, Address... places) {
        // Every preference is written before the activity is built, since setup() runs its
        // lifecycle right away.
        Context context = RuntimeEnvironment.getApplication();
        Settings settings = new Settings();
        settings.isTemperature = fahrenheit;
        PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", context);
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, context);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        // fahrenheit + "" gives "true" or "false", the string form the tests later compare
        // KEY_TEMPERATURE against.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", fahrenheit + "", context);
        PreferenceHelper.saveStringSPR("KEY_DISTANCE", "false", context);
        PreferenceHelper.saveStringSPR("KEY_TIME_FORMAT", "false", context);
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", context);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_SECOND", false, context);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        // Copies the varargs into a mutable ArrayList; with no places an empty list is saved.
        Preference.saveDataBase(context, new ArrayList<>(Arrays.asList(places)));
        // setup() drives the activity through create, start, resume and visible. The returned
        // controller is owned by the caller, who must destroy it.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static View shownPage(MainActivity home) {
        ViewPager pager = home.findViewById(R.id.pager);
        // Casts the adapter to AdapterPagerWeather and returns the view of the fragment at the
        // current index, which can be null before that fragment has a view; waitForWeather checks
        // for that.
        return ((AdapterPagerWeather) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    static String title(MainActivity home) {
        // The title TextView is looked up inside the toolbar rather than the whole activity.
        return text(home.findViewById(R.id.toolbar), R.id.tvTitle);
    }

    static String text(View parent, int id) {
        // An id that is missing or not a TextView makes this throw instead of returning a value.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static View waitForWeather(MainActivity home) throws InterruptedException {
        // The null check comes first so text() is never run on a page without a view; an empty
        // maximum temperature means the weather is not bound yet.
        TestSupport.waitFor("the page's weather", () -> shownPage(home) != null
                && !text(shownPage(home), R.id.tvMaxTemperature).isEmpty());
        return shownPage(home);
    }

    /** The forecast the stub server computes for these coordinates, asked with the app's own URL. */
    static String stubJson(double lat, double lng) throws Exception {
        // The fetched body goes through Utils.decodeBase64, the same step used elsewhere before
        // parsing it as JSON.
        return Utils.decodeBase64(TestSupport.fetch(NetworkServices.getWeatherData(lat, lng)));
    }

    static String f(double fahrenheit) {
        // Math.round rounds half up, so 71.5 gives "72" and -0.5 gives "0", matching whole degrees
        // as text.
        return Math.round(fahrenheit) + "";
    }

    static String c(double fahrenheit) {
        // Converts before rounding, so the result is the rounded Celsius value, not a conversion
        // of an already rounded Fahrenheit one.
        return Math.round(Utils.convertFtoC(fahrenheit)) + "";
    }

    static void idle() {
        // Runs the tasks queued on the main looper so work posted by a click has happened before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
