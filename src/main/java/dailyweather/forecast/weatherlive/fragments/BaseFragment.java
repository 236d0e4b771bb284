/*
 * Common base for the app's fragments. It gives empty versions of the network, Volley error and
 * unit-change callbacks, so subclasses override only the ones they need. In onCreate it builds a
 * back-press handler around itself and registers with three shared publishers in Const, for
 * temperature, distance and time-format changes; onDestroy removes all three, so each creation is
 * matched by a removal. Unit settings are stored in PreferenceHelper as strings and parsed to
 * booleans, and both the context and toasts use static activity instances rather than the
 * fragment's own attachment.
 */
package dailyweather.forecast.weatherlive.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import dailyweather.forecast.weatherlive.MainActivity;
import dailyweather.forecast.weatherlive.activities.BaseActivity;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.network.RequestCallback;
import dailyweather.forecast.weatherlive.network.TaskType;
import dailyweather.forecast.weatherlive.weather.BackPressListener;
import dailyweather.forecast.weatherlive.weather.Const;
import dailyweather.forecast.weatherlive.weather.OnBackPressListener;
import dailyweather.forecast.weatherlive.weather.observer.distance.UpdateDistance;
import dailyweather.forecast.weatherlive.weather.observer.formattime.UpdateTime;
import dailyweather.forecast.weatherlive.weather.observer.temp.UpdateTemperature;

public class BaseFragment extends Fragment implements OnBackPressListener, RequestCallback, Response.ErrorListener, UpdateTemperature, UpdateDistance, UpdateTime {
    /**
     * Created in onCreate, so onBackPressed depends on onCreate having run first.
     */
    private BackPressListener backPressListener;
    public MainActivity mainActivity;

    public BaseFragment() {
        // Read from the static accessor when the fragment is constructed, so it holds whichever
        // MainActivity instance is current at that moment.
        this.mainActivity = MainActivity.getIntances();
    }

    @Override
    public void onError(final TaskType types, final int code, final String msg) {

    }

    @Override
    public void onFailure(final TaskType types, final int code, final String result) {

    }

    @Override
    public void onSuccess(final TaskType types, final String result) {

    }

    @Override
    public void onProgress(final TaskType types, final long number, final int code) {

    }

    @Override
    public void onErrorResponse(final VolleyError volleyError) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backPressListener = new BackPressListener(this);
        // The publishers call updateTemperature, updateDistance and updateTimeFormat on this
        // fragment until onDestroy removes it.
        Const.publisherTemPerature.registerObserver(this);
        Const.publisherDistance.registerObserver(this);
        Const.publisherTimeFormat.registerObserver(this);

    }


    @Override
    public void onDestroy() {
        // Removal comes before super.onDestroy so the publishers drop this fragment while its
        // state is still intact.
        Const.publisherTemPerature.removeObserver(this);
        Const.publisherDistance.removeObserver(this);
        Const.publisherTimeFormat.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public Context getContext() {
        // Returns the static BaseActivity instance, whether or not this fragment is attached to an
        // activity.
        return BaseActivity.getInstances();
    }

    public boolean isStatusTimeFormat() {
        // Boolean.parseBoolean returns true only for "true" in any letter case. A stored "TRUE"
        // gives true, while "1", "yes" or a missing (null) value gives false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TIME_FORMAT", getContext()));
    }

    public boolean isStatusTemperature() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", getContext()));
    }

    public boolean isStatusDistance() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DISTANCE", getContext()));
    }

    @Override
    public boolean onBackPressed() {
        // Delegates to the BackPressListener made in onCreate, which was given this fragment.
        return backPressListener.onBackPressed();
    }


    public void showToast(String msg) {
        // The "" + msg concatenation makes a null message show as the text "null" rather than
        // being passed to makeText as null.
        Toast.makeText(MainActivity.getIntances(), "" + msg, Toast.LENGTH_LONG).show();
    }

    /**
     * No-op hooks run by the publishers registered in onCreate; subclasses override them to redraw
     * when that setting changes.
     */
    @Override
    public void updateTimeFormat() {

    }

    @Override
    public void updateTemperature() {

    }

    @Override
    public void updateDistance() {

    }
}
