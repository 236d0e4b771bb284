/*
 * Checks that the drawer's privacy policy row opens Activity_PrivacyPolicy on
 * WD_const.PRIVACY_POLICY2 and that a loading dialog shows while the page loads. A load error sent
 * through the WebView's client must then show an alert with the error text, and the finished
 * callback must still hide the loading dialog.
 */
package dailyweather.forecast.weatherlive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dailyweather.forecast.weatherlive.activities.Activity_PrivacyPolicy;
import dailyweather.forecast.weatherlive.activities.WD_const;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {
    @Test
    public void drawerRowOpensThePolicyPageAndALoadErrorShowsTheDialog() throws Exception {
        StubServer server = TestSupport.startServer();
        // Starts MainActivity through HomeTestSupport with Hanoi as its place.
        MainActivity home = HomeTestSupport.startHome(true, TestSupport.place("Hanoi, Vietnam", 21.0285, 105.8542)).get();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // only what the manifest registers starts
        home.findViewById(R.id.llPrivacyPolicy).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Activity_PrivacyPolicy.class.getName(), intent.getComponent().getClassName());
        WebView web = Robolectric.buildActivity(Activity_PrivacyPolicy.class, intent).setup().get().findViewById(R.id.webview);
        assertEquals(WD_const.PRIVACY_POLICY2, shadowOf(web).getLastLoadedUrl());
        // Taken right after setup, so it is the dialog the policy activity showed while loading.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());

        // Robolectric's WebView loads nothing, so the error and the page end are sent to the app's
        // client by hand; -2 is WebViewClient.ERROR_HOST_LOOKUP.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", WD_const.PRIVACY_POLICY2);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", shadowOf(error).getMessage().toString());
        // onPageFinished still arrives after an error, and it is what must hide the loading
        // dialog.
        shadowOf(web).getWebViewClient().onPageFinished(web, WD_const.PRIVACY_POLICY2);
        assertFalse(spinner.isShowing());
        server.stop();
    }
}
