/*
 * Checks the place rules the app relies on. When the IP lookup is refused, unreachable or
 * unreadable, the app falls back to the saved places. A search result already saved in any letter
 * case is refused. Saved places are deleted by list position, in step with the store. A location
 * fix is named from the platform geocoder, a coordinate cache, the web, or a placeholder. Helpers
 * and place names come from PlaceSteps, and each test instance starts its own stub server. Tests
 * that point the weatherlive.host property at a dead port rely on the @After method to point it
 * back at this instance's server.
 */
package dailyweather.forecast.weatherlive;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Geocoder;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dailyweather.forecast.weatherlive.activities.Activity_SearchLocation;
import dailyweather.forecast.weatherlive.activities.MyLocationActivity;
import dailyweather.forecast.weatherlive.database.Preference;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.network.NetworkServices;
import dailyweather.forecast.weatherlive.network.TaskType;
import dailyweather.forecast.weatherlive.service.LocationService;
import dailyweather.forecast.weatherlive.utils.PlaceUtils;
import dailyweather.forecast.weatherlive.widgets.WidgetUtils;
import stubserver.StubServer;

import static dailyweather.forecast.weatherlive.TestSupport.place;
import static dailyweather.forecast.weatherlive.PlaceSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the place jobs rest on: fallbacks, the duplicate check, delete by index. */
@RunWith(RobolectricTestRunner.class)
public class PlaceRulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A field initializer, so a server starts whenever JUnit builds an instance, once per test.
     */
    final StubServer server = TestSupport.startServer();

    @Before
    public void settings() {
        firstRunSettings();
    }

    @After
    public void stop() {
        // Reset before stopping, because several tests aim the host at a dead port and a system
        // property outlives this instance.
        System.setProperty("weatherlive.host", server.baseUrl());
        server.stop();
    }

    @Test
    public void aRefusedOrUnreachableLookupOrAnUnreadableAnswerFallsBackToTheSavedPlaces() throws Exception {
        Preference.addDataBase(app, place(LONDON, 51.5074, -0.1278));
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        // A key the stub server never issued, so the IP lookup is refused.
        PreferenceHelper.saveApiKeyFindLocation(app, "not-issued-by-the-server");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the loading view to close", () -> !detecting().isShowing());
        // Only the saved place and the ad page, with no current place: the refusal fell back to
        // what was stored.
        assertEquals(Arrays.asList(LONDON, ad()), pages(main));
        assertNull(current());

        // An answer that is no JSON (say, a portal's page), with no current place stored.
        main.onSuccess(TaskType.CURRENT_LOCATION_IP, "<html>Sign in</html>");
        assertEquals(Arrays.asList(LONDON, ad()), pages(main));
        assertNull(current());

        // No key yet and the key server out of reach: no key is stored.
        PreferenceHelper.saveApiKeyFindLocation(app, "");
        // Port 1 on the loopback address, where nothing is expected to listen, so both the key
        // request and the lookup fail.
        System.setProperty("weatherlive.host", "http://127.0.0.1:1");
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the loading view to close", () -> !detecting().isShowing());
        // The failed key request leaves the stored key empty.
        assertEquals("", PreferenceHelper.getApiKeyFindLocation(app));
        assertEquals(Arrays.asList(LONDON, ad()), pages(offline));
    }

    @Test
    public void aPlaceAlreadySavedInAnyCaseIsNotAddedAndTheCloseIconClearsThenCloses() throws Exception {
        // Saved in upper case, so the lower-case search for london must match it regardless of
        // case.
        Preference.addDataBase(app, place(LONDON.toUpperCase(), 51.5074, -0.1278));
        Activity_SearchLocation search = Robolectric.buildActivity(Activity_SearchLocation.class).setup().get();
        ListView results = type(search, "london");
        // The result row shows the name as the search returned it, not as it was saved.
        assertEquals(LONDON, ((TextView) results.getChildAt(0).findViewById(R.id.tv_info_location_search)).getText().toString());
        results.getChildAt(0).performClick();
        assertTrue(search.isFinishing());
        // Picking the duplicate ends the screen with RESULT_CANCELED, and the store still holds
        // only the upper-case entry.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        assertEquals(Collections.singletonList(LONDON.toUpperCase()), names(Preference.getAndress(app)));

        Activity_SearchLocation other = Robolectric.buildActivity(Activity_SearchLocation.class).setup().get();
        type(other, "Par");
        // The first tap on the close icon with text present only clears the field; the second tap,
        // with the field empty, closes the screen.
        other.findViewById(R.id.iv_close).performClick();
        assertEquals("", ((EditText) other.findViewById(R.id.et_search_location)).getText().toString());
        assertFalse(other.isFinishing());
        other.findViewById(R.id.iv_close).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void deletingByIndexKeepsListAndStoreInStepAndLeavingWithNoPlaceIsRefused() {
        // Coordinates are all zero; only the names and their order matter here.
        for (String name : new String[]{HANOI, LONDON, TOKYO}) Preference.addDataBase(app, place(name, 0, 0));
        MyLocationActivity my = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        RecyclerView list = my.findViewById(R.id.rv_my_location);
        // Edit mode is switched on before any row is deleted.
        my.findViewById(R.id.iv_edit_location).performClick();
        // A confirmed deletion at index 1 removes LONDON from HANOI, LONDON, TOKYO, leaving HANOI,
        // TOKYO, and the store must match the list row for row.
        delete(list, 1, true);
        assertEquals(Arrays.asList(HANOI, TOKYO), rows(list));
        assertEquals(rows(list), names(Preference.getAndress(app)));
        // Index 1 is now TOKYO and goes; the cancelled deletion at index 0 then leaves HANOI in
        // place.
        delete(list, 1, true);
        delete(list, 0, false);
        assertEquals(Collections.singletonList(HANOI), rows(list));
        assertEquals(rows(list), names(Preference.getAndress(app)));
        delete(list, 0, true);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, Preference.getAndress(app).size());
        // With the list empty, the edit icon is hidden.
        assertEquals(View.GONE, my.findViewById(R.id.iv_edit_location).getVisibility());

        // Back with no saved place is refused with a toast.
        my.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(my.isFinishing());
        assertEquals(app.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());
        ((ToggleButton) my.findViewById(R.id.tg_current_location)).performClick();
        my.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(my.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(my).getResultCode());
        assertTrue(shadowOf(my).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }

    @Test
    @Config(shadows = AnsweringGeocoder.class)
    public void aFixIsNamedByTheGeocoderElseTheCacheElseTheWebElseAPlaceholder() throws Exception {
        // A one-element array, so the anonymous receiver and the wait lambdas can share and bump
        // the count.
        int[] broadcasts = {0};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter(LocationService.BROADCAST_ACTION));
        // Location permissions are granted so the service can act on the fix.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // An empty geocoder answer, so the name has to come from the cache or the web.
        AnsweringGeocoder.answer.clear();

        // The expected web name is the first entry of a direct lookup against the stub server.
        String web = geocoded(NetworkServices.getAddressFromLocation(35.67621, 139.65031)).get(0);
        assertEquals(web, name(35.67621, 139.65031, broadcasts).getFormatted_address());
        // The same name is now cached under the coordinates rounded to four decimals.
        assertEquals(web, PlaceUtils.getPlace(app, "35.6762", "139.6503").full_address_name);

        // With the host unreachable only the cache can answer: 35.67619 and 139.65029 round to
        // 35.6762 and 139.6503, the cached key.
        System.setProperty("weatherlive.host", "http://127.0.0.1:1");
        // Rounded to the same four decimals: the cached name, with the web out of reach.
        assertEquals(web, name(35.67619, 139.65029, broadcasts).getFormatted_address());

        android.location.Address found = new android.location.Address(java.util.Locale.US);
        found.setAddressLine(0, "Shinjuku City, Tokyo, Japan");
        AnsweringGeocoder.answer.add(found);
        // The geocoder's address, all in its first line as is usual, beats the cache, is cached in
        // turn, and the widgets are told.
        shadowOf(app).clearBroadcastIntents();
        assertEquals("Shinjuku City, Tokyo, Japan", name(35.67619, 139.65029, broadcasts).getFormatted_address());
        // A widget update broadcast must be among those sent since the list was cleared.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> WidgetUtils.WIDGET_ACTION_UPDATE.equals(sent.getAction())));
        AnsweringGeocoder.answer.clear();
        // With the geocoder empty again, the key 35.6762, 139.6503 yields the geocoder's name, so
        // that name replaced the web name in the cache.
        assertEquals("Shinjuku City, Tokyo, Japan", name(35.6762, 139.6503, broadcasts).getFormatted_address());

        // Coordinates never named before, with the geocoder empty and the web unreachable, get the
        // placeholder string, while the fix's own longitude is kept.
        Address nowhere = name(0.5, -20.5, broadcasts);
        assertEquals(app.getString(R.string.txt_advertisement), nowhere.getFormatted_address());
        assertEquals(-20.5, nowhere.getGeometry().getLocation().getLng(), 1e-9);
    }

    /** The platform geocoder, answering what the test gives it. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static, so the shadow and the test share it; tests clear it themselves because nothing
         * here resets it between calls.
         */
        static final List<android.location.Address> answer = new ArrayList<>();

        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            // Returns a copy of whatever the test put in, ignoring the coordinates and max, so a
            // later clear does not change a list already returned.
            return new ArrayList<>(answer);
        }
    }

    /**
     * Feeds a fix and runs LocationService, then waits until one more location broadcast has
     * arrived than before the run; it destroys the service and returns the stored current place.
     */
    private Address name(double lat, double lng, int[] broadcasts) throws InterruptedException {
        fix(lat, lng);
        // Read before the service starts, so a broadcast from this run is counted.
        int before = broadcasts[0];
        ServiceController<LocationService> service = runLocationService(new Intent(app, LocationService.class));
        TestSupport.waitFor("the fix to be named", () -> broadcasts[0] > before);
        service.destroy();
        return current();
    }

    /**
     * Types into the search box and waits until the adapter has results, because callers read and
     * click the first child row.
     */
    private static ListView type(Activity_SearchLocation search, String text) throws InterruptedException {
        ((EditText) search.findViewById(R.id.et_search_location)).setText(text);
        ListView results = search.findViewById(R.id.lv_search_location);
        TestSupport.waitFor("the search results", () -> results.getAdapter().getCount() > 0);
        idle();
        return results;
    }

    /**
     * Clicks the delete icon on the row at the given position, then the dialog's positive button
     * to confirm or its negative button to cancel.
     */
    private static void delete(RecyclerView list, int position, boolean confirm) {
        row(list, position).findViewById(R.id.ivDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(confirm ? DialogInterface.BUTTON_POSITIVE
                : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }
}
