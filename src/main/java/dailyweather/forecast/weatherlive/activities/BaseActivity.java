/*
 * Base class for the app's activities. It keeps a static reference to the activity most recently
 * created or resumed, sends the Back key through a back() method that finishes at most once until
 * onStop, and gives empty RequestCallback and Volley error callbacks that subclasses override as
 * needed.
 */
package dailyweather.forecast.weatherlive.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import dailyweather.forecast.weatherlive.network.RequestCallback;
import dailyweather.forecast.weatherlive.network.TaskType;

public class BaseActivity extends AppCompatActivity implements RequestCallback, Response.ErrorListener {
    private static BaseActivity instances;
    /**
     * Set by the first back() call and cleared in onStop, so repeated Back presses call finish()
     * only once.
     */
    private boolean transitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the superclass restores no saved
        // fragment state after the activity is recreated.
        super.onCreate(null);
        instances = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        instances = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        transitting = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        back();
        // Back is handled by back() alone. Skipping super.onKeyDown means the default
        // onBackPressed route never runs for this key.
        return false;
    }

    public static BaseActivity getInstances() {
        return instances;
    }

    protected synchronized void back() {
        if (!transitting) {
            transitting = true;
            super.finish();
        }
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void onSuccess(TaskType taskType, String contents) {

    }

    @Override
    public void onFailure(TaskType taskType, int statusCode, String msg) {

    }

    @Override
    public void onError(TaskType taskType, int statusCode, String errorMsg) {

    }

    @Override
    public void onProgress(TaskType taskType, long bytesWritten, int percent) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
