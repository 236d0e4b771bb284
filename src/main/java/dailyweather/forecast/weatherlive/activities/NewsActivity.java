/*
 * Downloads a list of top news articles as JSON on a background thread and shows them in a
 * ListView. onCreate starts a NewsFetchTask. Its onPreExecute shows a modal progress dialog,
 * doInBackground calls fetchNews to fill newsArray, and onPostExecute closes the dialog and binds
 * newsArray through CustomAdapter. Network and parse errors are only printed, so the screen shows
 * whatever articles were parsed, possibly none.
 */
package dailyweather.forecast.weatherlive.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.network.NetworkServices;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends Activity {

      ListView lv;

    /**
     * Holds the activity itself.
     */
    Context context = this;
    /**
     * Written on the background thread by fetchNews and read on the main thread in onPostExecute;
     * AsyncTask runs the two in that order.
     */
    ArrayList<NewsData> newsArray;

    private ProgressDialog pDialog;
    private NewsFetchTask fetch;
    LinearLayout llad;
    ImageView imgnews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        lv = (ListView) findViewById(R.id.lv);
        imgnews=(ImageView) findViewById(R.id.img_news);
        // The task is kept in a field so onDestroy can cancel it.
        fetch = new NewsFetchTask();
        fetch.execute();


    }

    /**
     * A fetch still running belongs to this screen only: it is cancelled, so its result never
     * reaches these views, and its dialog goes with the screen.
     */
    @Override
    protected void onDestroy() {
        fetch.cancel(true);
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
        super.onDestroy();
    }
    private void fetchNews() {
        HttpClient httpclient = new DefaultHttpClient();
        // The request address is passed through NetworkServices.atHost before the GET is built.
        HttpGet httpget = new HttpGet(NetworkServices.atHost("https://newsapi.org/v1/articles?source=google-news&sortBy=top&apiKey=YOUR_NEWSAPI_KEY"));

         // Created before the request, so even a failed fetch hands the adapter an empty list, not
         // null.
         newsArray = new ArrayList<NewsData>();

        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            // The whole response body is read into one string before parsing.
            String result = EntityUtils.toString(entity);
            Log.e("Response : ", "" + result);

            // An empty body skips parsing and leaves the list empty.
            if (result != null && result.length() != 0) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    String author,description,url,urlToImage,publishedAt;
                    // A missing "status" key throws JSONException, caught below; articles are read
                    // only when the status is exactly "ok".
                    String status  = jsonObj.getString("status");
                    if (status.equals("ok"))
                    {
                        JSONArray articles = jsonObj.getJSONArray("articles");
                        for (int i = 0; i < articles.length(); i++) {
                            JSONObject article = articles.getJSONObject(i);
                            // Each field uses getString, so one article that lacks a key throws
                            // and ends the loop; earlier articles stay. For example, if the third
                            // article has no "urlToImage", two items are shown.
                            author = article.getString("author");
                            String title = article.getString("title");
                            description = article.getString("description");
                            url = article.getString("url");
                            urlToImage = article.getString("urlToImage");
                            publishedAt = article.getString("publishedAt");

                            NewsData newsData = new NewsData();
                            newsData.setAuther(author);
                            newsData.setTitle(title);
                            newsData.setDescription(description);
                            newsData.setUrl(url);
                            newsData.setUrlToImage(urlToImage);
                            newsData.setPublishAt(publishedAt);
                            newsArray.add(newsData);


                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (ClientProtocolException e) {
            // A protocol or I/O failure is printed and the list stays empty.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * The dialog cannot be cancelled and stays up until the fetch returns or the screen goes.
     */
    private class NewsFetchTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(NewsActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs on the background thread; the views are touched only in onPostExecute on the
            // main thread.
            fetchNews();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // A new adapter is built from the list that fetchNews filled.
            lv.setAdapter(new CustomAdapter(NewsActivity.this, newsArray));

        }

    }
}
