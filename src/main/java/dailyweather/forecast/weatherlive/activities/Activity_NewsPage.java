/*
 * Shows a WebView that loads the address passed in the launching intent's "url" extra; without any
 * extras the view stays blank.
 */
package dailyweather.forecast.weatherlive.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.WebView;

import dailyweather.forecast.weatherlive.R;

public class Activity_NewsPage extends Activity{
    WebView mWebview;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_news);
        mWebview = (WebView) findViewById(R.id.newswebview);
        Log.e("Url: ", "Hello");
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            // The extra is cast to String, so the caller must put a String under "url"; any other
            // type fails here.
            String url = (String)bundle.get("url");
            Log.e("Url: ", url);
            mWebview.loadUrl(url);
        }
    }
}
