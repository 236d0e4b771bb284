/*
 * Robolectric tests of the app's place handling: naming the current place from the IP lookup or
 * from a GPS fix, managing saved places in MyLocationActivity, and searching for and adding a
 * place. Each test starts with the first run's settings and its own stub server, saves places
 * through Preference, builds activities and passes results between them by hand, as the system
 * would. Expected names and coordinates are asked of the stub server at the URLs NetworkServices
 * builds, so the assertions compare the app with the same answers it received.
 */
package dailyweather.forecast.weatherlive;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import dailyweather.forecast.weatherlive.activities.Activity_SearchLocation;
import dailyweather.forecast.weatherlive.activities.MyLocationActivity;
import dailyweather.forecast.weatherlive.database.Preference;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.network.NetworkServices;
import dailyweather.forecast.weatherlive.service.LocationService;
import stubserver.StubServer;

import static dailyweather.forecast.weatherlive.TestSupport.place;
import static dailyweather.forecast.weatherlive.TestSupport.fetch;
import static dailyweather.forecast.weatherlive.PlaceSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 to 8: current place by network and by GPS, my places, search and add. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A field initializer, so JUnit's new instance per test starts a fresh server and points the
     * app's host at it before any activity is built.
     */
    final StubServer server = TestSupport.startServer();

    @Before
    public void settings() {
        firstRunSettings();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void networkLookupNamesTheCurrentPlaceAndPutsItFirst() throws Exception {
        Preference.addDataBase(app, place(LONDON, 51.5074, -0.1278));
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three pages means the current place, London and the advertisement page.
        TestSupport.waitFor("the IP lookup", () -> pages(main).size() == 3);

        // Asks the proxy for the key, then the IP lookup URL built from it, the same two requests
        // the app makes.
        JsonObject me = json(fetch(NetworkServices.getAddressFromNetwork(proxy(NetworkServices.getApiKey()))));
        // The app joins city and country with a bare comma and no space.
        String name = me.get("city").getAsString() + "," + me.get("country").getAsString();
        assertEquals(Arrays.asList(name, LONDON, ad()), pages(main));
        // Item 1 is the first real page, just as pages skips position 0.
        assertEquals(1, main.getViewpager().getCurrentItem());
        Address stored = current();
        assertEquals(name, stored.getFormatted_address());
        assertEquals(me.get("latitude").getAsDouble(), stored.getGeometry().getLocation().getLat(), 1e-9);
    }

    @Test
    public void gpsFixAtStartIsNamedStoredAndShownFirst() throws Exception {
        android.location.Location fix = fix(35.68, 139.70);
        Preference.addDataBase(app, place(LONDON, 51.5074, -0.1278));
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the IP lookup first means the later change of the first page comes from the
        // GPS fix.
        TestSupport.waitFor("the IP lookup", () -> pages(main).size() == 3);

        // The user allows what the app asks for.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Robolectric shows no permission dialog, so the grant and its callback are delivered by
        // hand with every asked permission granted.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        // Throws if the granted permissions did not start LocationService.
        runLocationService(startedService(LocationService.class));

        // The first geocoding result for the fix's coordinates is the name the app should use.
        String name = geocoded(NetworkServices.getAddressFromLocation(fix.getLatitude(), fix.getLongitude())).get(0);
        TestSupport.waitFor("the GPS place on the first page", () -> pages(main).get(0).equals(name));
        assertEquals(Arrays.asList(name, LONDON, ad()), pages(main));
        assertEquals(fix.getLongitude(), current().getGeometry().getLocation().getLng(), 1e-9);
        // Also fails with a NullPointerException if no detecting dialog was ever shown.
        assertFalse(detecting().isShowing());
    }

    @Test
    public void myPlacesSwitchesDeletesAndOpensTheTappedPlace() {
        Preference.addDataBase(app, place(HANOI, 21.0285, 105.8542));
        Preference.addDataBase(app, place(LONDON, 51.5074, -0.1278));
        Preference.addDataBase(app, place(TOKYO, 35.6762, 139.6503));
        // Sydney is the current place but is not in the saved list, so MyLocationActivity's rows
        // show only the three saved places.
        PreferenceHelper.saveObjectSPR(place("Sydney, New South Wales, Australia", -33.8688, 151.2093), "KEY_OBJECT_ADDRESS", app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.llTitleToolbar).performClick();
        // The same intent is used to send the result back, so main matches it to its request.
        Intent open = shadowOf(main).getNextStartedActivity();
        MyLocationActivity my = Robolectric.buildActivity(MyLocationActivity.class, open).setup().get();
        RecyclerView list = my.findViewById(R.id.rv_my_location);
        assertEquals(Arrays.asList(HANOI, LONDON, TOKYO), rows(list));

        ((ToggleButton) my.findViewById(R.id.tg_current_location)).performClick();
        // Toggling the current-location switch stores true under KEY_CURRENT_LOCATION.
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", app));
        my.findViewById(R.id.iv_edit_location).performClick();
        // In edit mode row 1 is London; it is removed only after the alert's positive button is
        // pressed.
        row(list, 1).findViewById(R.id.ivDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList(HANOI, TOKYO), rows(list));
        assertEquals(Arrays.asList(HANOI, TOKYO), names(Preference.getAndress(app)));

        // After the delete, row 1 is Tokyo.
        row(list, 1).performClick();
        assertTrue(my.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(my).getResultCode());
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(my).getResultIntent());
        idle();
        assertEquals(Arrays.asList("Sydney, New South Wales, Australia", HANOI, TOKYO, ad()), pages(main));
        // Sydney is at 1, Hanoi at 2 and Tokyo at 3, so the pager has moved to the tapped place.
        assertEquals(3, main.getViewpager().getCurrentItem());
    }

    @Test
    public void searchAsksTheGeocodingAndATapSavesAndReturnsThePlace() throws Exception {
        Preference.addDataBase(app, place(HANOI, 21.0285, 105.8542));
        MyLocationActivity my = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        my.findViewById(R.id.ll_add_location).performClick();
        Intent open = shadowOf(my).getNextStartedActivity();
        Activity_SearchLocation search = Robolectric.buildActivity(Activity_SearchLocation.class, open).setup().get();
        ((EditText) search.findViewById(R.id.et_search_location)).setText("New");
        ListView results = search.findViewById(R.id.lv_search_location);
        // The stub's results for the same query text the app sends; at least two are needed so
        // that tapping index 1 tests more than the first row.
        List<String> expected = geocoded(NetworkServices.searchAddress("New"));
        assertTrue(expected.size() > 1);
        TestSupport.waitFor("the search results", () -> results.getAdapter().getCount() == expected.size());
        // The adapter count can be right before the ListView lays out its children, which shown
        // reads.
        idle();
        assertEquals(expected, shown(results));

        results.getChildAt(1).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent back = shadowOf(search).getResultIntent();
        // The tapped Address travels back as a Serializable extra under KEY_ADD_ADDRESS_SEARCH.
        assertEquals(expected.get(1), ((Address) back.getSerializableExtra("KEY_ADD_ADDRESS_SEARCH")).getFormatted_address());
        // The search activity also saves the place, after Hanoi, before MyLocationActivity gets
        // the result.
        assertEquals(Arrays.asList(HANOI, expected.get(1)), names(Preference.getAndress(app)));
        // Delivering the result by hand is what makes MyLocationActivity show the new row.
        shadowOf(my).receiveResult(open, Activity.RESULT_OK, back);
        assertEquals(Arrays.asList(HANOI, expected.get(1)), rows(my.findViewById(R.id.rv_my_location)));
    }
}
