/*
 * Robolectric tests for the news screens, the drawer's share and rate items, the offline dialog
 * and MainActivity's back-to-exit rule. startHome saves returning-user preferences and places at
 * fixed coordinates, drops any cached weather for those names, grants location and phone-state
 * permissions, sets connectivity through setOnline and then builds MainActivity. Tests that need
 * the server start it first; tearDown stops it and clears the weatherlive.host property. The news
 * tests compare the list with articles fetched straight from the stub, or make fetching fail
 * through a closed port or a socket that never answers.
 */
package dailyweather.forecast.weatherlive;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;

import dailyweather.forecast.weatherlive.activities.Activity_NewsPage;
import dailyweather.forecast.weatherlive.activities.NewsActivity;
import dailyweather.forecast.weatherlive.adapters.AdapterPagerWeather;
import dailyweather.forecast.weatherlive.database.DataCache;
import dailyweather.forecast.weatherlive.fragments.HomeFragment;
import dailyweather.forecast.weatherlive.database.Preference;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.network.NetworkServices;
import dailyweather.forecast.weatherlive.utils.Utils;
import stubserver.StubServer;

import static dailyweather.forecast.weatherlive.TestSupport.fetch;
import static dailyweather.forecast.weatherlive.TestSupport.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsAndLeavingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null in tests that start no server, hence the check in tearDown.
     */
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        // One test points the host at another port through this property, so it is cleared after
        // every test.
        System.clearProperty("weatherlive.host");
    }

    private void setOnline(boolean online) {
        // Online means a connected Wi-Fi NetworkInfo; offline means no active network at all
        // (null).
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** A returning user (temperatures in F), current place off, these saved places (none: an empty list). */
    private MainActivity startHome(boolean online, String... places) {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", app);
        ArrayList<Address> list = new ArrayList<>();
        for (String name : places) {
            // Every place gets the same coordinates, which the offline test later uses to fetch
            // its expected forecast.
            list.add(place(name, 21.0285, 105.8542));
            // Cached weather is popped by place name, and only when the cache map exists, so the
            // page has to load from the server.
            if (DataCache.getInstance().getStringKeyMap() != null) DataCache.getInstance().pop(name); // no cached weather
        }
        Preference.saveDataBase(app, list);
        // Granted before setup, so the activity has these permissions from its first lifecycle
        // call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        setOnline(online);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main-looper work posted during setup before callers inspect the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private NewsActivity openNews(Intent intent) throws Exception {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        ListView lv = news.findViewById(R.id.lv);
        // The adapter is set once the fetch ends, whether it succeeded or failed, and the progress
        // dialog must be closed by then.
        TestSupport.waitFor("the news list", () -> lv.getAdapter() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return news;
    }

    @Test
    public void drawerNewsListsTheServersArticlesAndATapOpensTheArticle() throws Exception {
        server = TestSupport.startServer();
        MainActivity home = startHome(true, "Hanoi, Vietnam");
        shadowOf(app).checkActivities(true); // an activity missing from the manifest is not started
        home.findViewById(R.id.llNews).performClick();
        // The click only records the intent; openNews builds NewsActivity from it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());

        NewsActivity news = openNews(intent);
        ListView lv = news.findViewById(R.id.lv);
        // The articles fetched directly from the stub serve as the list the screen must match, row
        // by row.
        JSONArray articles = new JSONObject(
                fetch(server.baseUrl() + "/v1/articles?source=google-news&apiKey=k")).getJSONArray("articles");
        assertEquals(articles.length(), lv.getAdapter().getCount());
        // A tall layout makes the ListView create a child for every row, so every title can be
        // read by index.
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 4000);
        assertEquals(articles.length(), lv.getChildCount());
        for (int i = 0; i < articles.length(); i++) {
            TextView title = lv.getChildAt(i).findViewById(R.id.title);
            assertEquals(articles.getJSONObject(i).getString("title"), title.getText().toString());
        }

        // The third row is tapped; the started page's WebView must load that article's url.
        lv.getChildAt(2).performClick();
        Intent page = shadowOf(news).getNextStartedActivity();
        assertEquals(Activity_NewsPage.class.getName(), page.getComponent().getClassName());
        WebView web = Robolectric.buildActivity(Activity_NewsPage.class, page).setup().get().findViewById(R.id.newswebview);
        assertEquals(articles.getJSONObject(2).getString("url"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aFailedNewsFetchLeavesTheListEmpty() throws Exception {
        TestSupport.startServer().stop(); // the host points at a closed port
        NewsActivity news = openNews(new Intent(app, NewsActivity.class));
        // A failed fetch still sets an adapter, but an empty one.
        assertEquals(0, ((ListView) news.findViewById(R.id.lv)).getAdapter().getCount());
    }

    @Test
    public void turnedWhileFetchingTheNewsTheOldScreenLetsGoOfItsDialogAndItsResult() throws Exception {
        ActivityController<NewsActivity> controller;
        NewsActivity old;
        try (ServerSocket silent = new ServerSocket(0)) { // takes the connection, answers nothing
            // Points weatherlive.host at the silent socket; tearDown clears the property.
            System.setProperty("weatherlive.host", "http://127.0.0.1:" + silent.getLocalPort());
            controller = Robolectric.buildActivity(NewsActivity.class).setup();
            old = controller.get();
            Dialog oldDialog = ShadowDialog.getLatestDialog();
            // recreate() destroys the old activity while its fetch is still pending, and its
            // dialog must close with it.
            controller.recreate();
            assertFalse(oldDialog.isShowing());
        } // closed: both fetches fail now
        ListView lv = controller.get().findViewById(R.id.lv);
        TestSupport.waitFor("the news list", () -> lv.getAdapter() != null);
        // The old activity's list must stay without an adapter, so its fetch result is not handed
        // to it after recreation.
        assertNull(((ListView) old.findViewById(R.id.lv)).getAdapter());
    }

    @Test
    public void drawerShareSendsTheAppLinkAndRateFallsBackToTheWebPage() {
        server = TestSupport.startServer();
        MainActivity home = startHome(true, "Hanoi, Vietnam");
        home.findViewById(R.id.llShare).performClick();
        // The share click starts a chooser, and the ACTION_SEND intent is carried inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the store page address built from the running package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                send.getStringExtra(Intent.EXTRA_TEXT));

        // No store app: market:// is not answered, so the web page is opened.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dailyforecast.weather"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, ShadowResolveInfo.newResolveInfo("web", "web", "web.A"));
        home.findViewById(R.id.llRate).performClick();
        assertEquals(web.getData(), shadowOf(home).getNextStartedActivity().getData());

        // With a store app, its market page is opened.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dailyforecast.weather"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, ShadowResolveInfo.newResolveInfo("store", "store", "store.A"));
        home.findViewById(R.id.llRate).performClick();
        assertEquals(market.getData(), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void offlineDialogOpensWifiSettingsAndReconnectingClosesItAndReloads() throws Exception {
        server = TestSupport.startServer();
        MainActivity home = startHome(false, "Hanoi, Vietnam");
        // Starting offline is expected to show an AlertDialog at once with the network-settings
        // message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.msg_network_setttings), shadowOf(dialog).getMessage().toString());

        // The positive button must dismiss the dialog and start Wi-Fi settings for a result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult wifi = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.intent.getAction());
        // Back from the settings still offline: the dialog comes again.
        shadowOf(home).receiveResult(wifi.intent, Activity.RESULT_CANCELED, null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());

        // While offline, the page shows "--" in place of the temperature.
        assertEquals("--", ((TextView) currentPage(home).getView().findViewById(R.id.tvTemperature)).getText().toString());
        // A connectivity broadcast while still offline only tells so; the dialog stays.
        int toasts = ShadowToast.shownToastCount();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.network), ShadowToast.getTextOfLatestToast());
        assertTrue(again.isShowing());

        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Online, the same broadcast closes the dialog and starts the reload checked below.
        assertFalse(again.isShowing());
        // Reloaded: the page of the saved place shows the server's current temperature (F).
        TextView reloaded = currentPage(home).getView().findViewById(R.id.tvTemperature);
        TestSupport.waitFor("the home page's weather", () -> !reloaded.getText().toString().equals("--"));
        String body = fetch(NetworkServices.getWeatherData(21.0285, 105.8542));
        double expected = Utils.parseJsonData(Utils.decodeBase64(body)).getCurrently().getTemperature();
        // Fetched a moment later: the rounding may differ by one.
        assertEquals(expected, Integer.parseInt(reloaded.getText().toString()), 1.0);
    }

    private static HomeFragment currentPage(MainActivity home) {
        ViewPager pager = home.findViewById(R.id.pager);
        // The same lookup as HomeTestSupport.shownPage, but it returns the fragment itself.
        return (HomeFragment) ((AdapterPagerWeather) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesButOfflineWithNoPlaceItIsRefused() throws Exception {
        server = TestSupport.startServer();
        MainActivity empty = startHome(false);
        // The ad, the only page, is shown as such.
        assertEquals(View.VISIBLE, HomeTestSupport.shownPage(empty).findViewById(R.id.ll_adsview).getVisibility());
        pressBack(empty);
        // Offline with no saved place, back only shows the txt_detele_back toast and the activity
        // stays open.
        assertEquals(app.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        setOnline(true);
        pressBack(empty); // online the press counts: the last press is now

        MainActivity home = startHome(true, "Hanoi, Vietnam");
        // The sleep puts the next press more than 2 s after the press on the first activity, so it
        // only warns.
        Thread.sleep(2100);
        pressBack(home); // more than 2 s after the last press
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        pressBack(home);
        // A second press within 2 s finishes the activity.
        assertTrue(home.isFinishing());
    }

    private static void pressBack(Activity activity) {
        // Only the down event of the back key is dispatched, with no matching up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
