/*
 * Shows the privacy policy page in a full-screen WebView with JavaScript enabled, and covers it
 * with a modal progress dialog until the first page finishes loading. Links clicked in the page
 * open in the same WebView. Load errors appear in one alert dialog that is created once and
 * reused.
 */
package dailyweather.forecast.weatherlive.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dailyweather.forecast.weatherlive.R;

public class Activity_PrivacyPolicy extends Activity{

    private WebView webview;
    private ProgressDialog progressBar;
    private static final String TAG = "Main";

    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.privacy_policy);

        webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Created once outside the client, so each new error overwrites the same dialog's title
        // and message.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        progressBar = ProgressDialog.show(this, "Please Wait...", "Loading...");
        webview.setWebViewClient(new WebViewClient()
        {
            // Loading the URL here and returning true keeps navigation inside this WebView instead
            // of handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Log.i(TAG, "Processing webview url click...");
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url)
            {
                Log.i(TAG, "Finished loading URL: " + url);
                // onPageFinished fires for every later navigation too, so only the first call
                // finds the dialog still showing.
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }

            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Log.e(TAG, "Error: " + description);

                alertDialog.setTitle("Error");
                alertDialog.setMessage(description);
                // The OK handler is empty because the alert button dismisses the dialog on its
                // own.
                alertDialog.setButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
                alertDialog.show();
            }

        });

        // The client is set before loading starts so its callbacks also cover this first load.
        webview.loadUrl(WD_const.PRIVACY_POLICY2);
    }
}
