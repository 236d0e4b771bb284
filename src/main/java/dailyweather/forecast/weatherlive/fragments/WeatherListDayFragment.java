/*
 * Shows the daily forecast as a list. It reads a list of day entries and a time zone from the
 * fragment arguments, copies the entries into an Object list, and passes that to
 * AdapterWeatherRootList with a null hourly list and the three unit flags read from preferences.
 * An empty list hides the ListView and changes the activity background. When the temperature or
 * distance setting changes, the inherited observer callbacks build a new adapter so the new flags
 * take effect.
 */
package dailyweather.forecast.weatherlive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.adapters.AdapterWeatherRootList;
import dailyweather.forecast.weatherlive.models.Weather.DataDay;
import dailyweather.forecast.weatherlive.weather.Const;

import java.util.ArrayList;

public class WeatherListDayFragment extends BaseFragment  {
    private ListView lvDay;
    private AdapterWeatherRootList adapter;
    /**
     * Backing list handed to the adapter; fillListItems refills it in place.
     */
    private ArrayList<Object> arrDataDay = new ArrayList<>();
    private ArrayList<DataDay> arrDataDayWeather = new ArrayList<>();
    private String mTimeZone;
    private View view;


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Runs each time the view is created, so the shared counter goes up again whenever this
        // fragment's view is recreated.
        Const.isDay = true;
        Const.countAds++;
        init();
        return view;
    }

    private void fillListItems() {
        // Clearing first keeps repeated calls from duplicating entries. addAll needs
        // arrDataDayWeather to be non-null, so the arguments must contain KEY_DAY.
        arrDataDay.clear();
        arrDataDay.addAll(arrDataDayWeather);
    }

    private void init() {
        lvDay = (ListView) view.findViewById(R.id.lvDay);
        mainActivity.changeTitleToolbar(getResources().getString(R.string.title_daily_weather));
        mainActivity.changeToobarIcon(getResources().getDrawable(R.drawable.ic_back));
        // Needs arguments to be set before the view is created; KEY_DAY and KEY_TIMEZONE are read
        // from them.
        Bundle bundle = getArguments();
        arrDataDayWeather = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");

        fillListItems();
        mTimeZone = bundle.getString("KEY_TIMEZONE");
        adapter = new AdapterWeatherRootList(getActivity(), null, arrDataDay, mTimeZone, Const.TAG_WeatherListDayFragment, isStatusTemperature(), isStatusDistance(), isStatusTimeFormat());
        lvDay.setAdapter(adapter);

        // With no day entries the list is hidden and the activity shows the bg1 drawable instead.
        if (arrDataDay.size() == 0) {
            lvDay.setVisibility(View.GONE);
            mainActivity.setBackground(R.drawable.bg1);
        } else {
            lvDay.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateTemperature() {
        super.updateTemperature();
        // The unit flags go into the adapter only through its constructor, so a new adapter is
        // built with the current preference values and reattached.
        adapter = new AdapterWeatherRootList(getActivity(), null, arrDataDay, mTimeZone, Const.TAG_WeatherListDayFragment, isStatusTemperature(), isStatusDistance(), isStatusTimeFormat());
        lvDay.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateDistance() {
        super.updateDistance();
        adapter = new AdapterWeatherRootList(getActivity(), null, arrDataDay, mTimeZone, Const.TAG_WeatherListDayFragment, isStatusTemperature(), isStatusDistance(), isStatusTimeFormat());
        lvDay.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
