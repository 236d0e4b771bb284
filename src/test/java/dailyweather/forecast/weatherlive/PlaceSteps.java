/*
 * Helpers that drive the app's location flow under Robolectric and read back what it shows or
 * stores. Tests seed GPS with fix, run LocationService and then the FetchAddressIntentService it
 * starts through runLocationService, and read results from shared preferences, the main pager,
 * RecyclerView rows, ListView children and shown dialogs. Expected values come from the stub
 * server at the app's own URLs and are decoded with the app's Utils, so the tests hold whatever
 * the stub answers. Several readers idle the main looper first, because the views they read are
 * laid out only after it runs.
 */
package dailyweather.forecast.weatherlive;

import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dailyweather.forecast.weatherlive.adapters.AdapterPagerWeather;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.service.FetchAddressIntentService;
import dailyweather.forecast.weatherlive.service.LocationService;
import dailyweather.forecast.weatherlive.utils.Utils;

import static dailyweather.forecast.weatherlive.TestSupport.fetch;
import static org.robolectric.Shadows.shadowOf;

/** Steps and readings shared by PlacesTest and PlaceRulesTest. */
final class PlaceSteps {
    /**
     * Formatted place names as the tests save them; pages and rows are compared with these exact
     * strings.
     */
    static final String HANOI = "Hanoi, Vietnam", LONDON = "London, England, United Kingdom", TOKYO = "Tokyo, Japan";

    private PlaceSteps() {
    }

    /** As after the first run's settings. */
    static void firstRunSettings() {
        // Each key gets the text of a boolean: KEY_REMEMBER gets "true" and the other three get
        // "false".
        for (String key : new String[]{"KEY_REMEMBER", "KEY_TEMPERATURE", "KEY_DISTANCE", "KEY_TIME_FORMAT"}) {
            PreferenceHelper.saveStringSPR(key, key.equals("KEY_REMEMBER") + "", RuntimeEnvironment.getApplication());
        }
    }

    /** Turns GPS on with this last known fix, as the platform would report it. */
    static android.location.Location fix(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // The provider is enabled as well as given a fix, so code that checks the provider before
        // reading the last location finds it on.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return fix;
    }

    /** Runs LocationService as started, and the FetchAddressIntentService it starts for the fix. */
    static ServiceController<LocationService> runLocationService(Intent start) {
        // startCommand passes flags 0 and start id 1; idle then runs anything the service posted
        // to the main looper before the address service's intent is looked up.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
        idle();
        // handleIntent runs the intent service's work synchronously on the test thread, not on a
        // worker thread.
        Robolectric.buildIntentService(FetchAddressIntentService.class, startedService(FetchAddressIntentService.class))
                .create().handleIntent();
        return service;
    }

    static Intent startedService(Class<?> service) {
        Intent intent;
        // getNextStartedService removes each intent it returns, so intents for other services
        // queued ahead of the match are consumed and lost to later calls.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        // The queue ran empty without a match.
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    static Address current() {
        // The anonymous TypeToken subclass keeps the generic type, so Gson can rebuild an Address
        // from the stored JSON.
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
        }.getType(), RuntimeEnvironment.getApplication());
    }

    static List<String> pages(MainActivity main) {
        AdapterPagerWeather adapter = (AdapterPagerWeather) main.getViewpager().getAdapter();
        List<String> names = new ArrayList<>();
        // Reads positions 1 through getRealCount inclusive and skips position 0, so the list has
        // getRealCount entries; with one saved place and the current place the tests see three,
        // the last being the advertisement page named ad().
        for (int i = 1; i <= adapter.getRealCount(); i++) {
            names.add(((Address) adapter.getItem(i).getArguments().getSerializable("Address")).getFormatted_address());
        }
        return names;
    }

    static String ad() {
        return RuntimeEnvironment.getApplication().getString(R.string.txt_advertisement);
    }

    static View row(RecyclerView list, int position) {
        idle();
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so the
        // idle before it is needed.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> rows(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(R.id.tvInfoLocation)).getText().toString());
        }
        return texts;
    }

    static List<String> names(List<Address> addresses) {
        List<String> names = new ArrayList<>();
        for (Address address : addresses) names.add(address.getFormatted_address());
        return names;
    }

    static void idle() {
        // Moves the looper's clock on by one second, running tasks posted with delays up to that
        // as well as those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A weather API proxy answer, decoded as the app decodes it. */
    static String proxy(String url) throws Exception {
        // The proxy's answers are Base64, so they are decoded with the app's own decoder after
        // fetch reads the body as UTF-8.
        return Utils.decodeBase64(fetch(url));
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** The formatted addresses the stub server's geocoding gives for this request. */
    static List<String> geocoded(String url) throws Exception {
        List<String> names = new ArrayList<>();
        // Keeps the order of the results array, so index 0 is the stub's first match.
        for (JsonElement result : json(proxy(url)).getAsJsonArray("results")) {
            names.add(result.getAsJsonObject().get("formatted_address").getAsString());
        }
        return names;
    }

    /** MainActivity's last "detecting your location" view (HomeFragment shows dialogs of its own). */
    static Dialog detecting() {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The loop goes on after a match, so the last dialog with the location text view wins;
            // null when none was shown.
            if (dialog.findViewById(R.id.tv_Loadding_Location) != null) found = dialog;
        }
        return found;
    }

    static List<String> shown(ListView results) {
        List<String> texts = new ArrayList<>();
        // Reads only the ListView's laid-out children, not the whole adapter, so callers wait for
        // the adapter and idle first.
        for (int i = 0; i < results.getChildCount(); i++) {
            texts.add(((TextView) results.getChildAt(i).findViewById(R.id.tv_info_location_search)).getText().toString());
        }
        return texts;
    }
}
