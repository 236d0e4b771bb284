/*
 * Shows the hourly forecast as a list. It reads hour entries and a time zone from the fragment
 * arguments, copies the entries into an Object list, and passes that to AdapterWeatherRootList as
 * the hourly list, with null for the daily one. An empty list hides the ListView and changes the
 * activity background. Changes to temperature, distance or time format each build a new adapter
 * with the unit flags currently stored in preferences.
 */
package dailyweather.forecast.weatherlive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.adapters.AdapterWeatherRootList;
import dailyweather.forecast.weatherlive.models.Weather.DataHour;
import dailyweather.forecast.weatherlive.weather.Const;

import java.util.ArrayList;

public class WeatherListHourFragment extends BaseFragment {
    private ListView lvHourly;
    private AdapterWeatherRootList adapter;
    private ArrayList<DataHour> arrDataHour = new ArrayList<>();
    private ArrayList<Object> arrHourly = new ArrayList<>();
    private View view;
    private String mTimeZone;


    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        // Sets a shared flag and increments a shared counter each time the view is created,
        // including recreations.
        Const.isHour = true;
        Const.countAds++;
        init();
        return view;
    }

    private void fillListItems() {
        // If KEY_HOURLY is missing, arrHourly keeps whatever it already holds. On a first creation
        // that is empty, so init then hides the list.
        if (arrDataHour != null) {
            arrHourly.clear();
            arrHourly.addAll(arrDataHour);
        }

    }

    private void init() {
        lvHourly = (ListView) view.findViewById(R.id.lvHour);
        mainActivity.changeTitleToolbar(getResources().getString(R.string.title_hourly_weather));
        mainActivity.changeToobarIcon(getResources().getDrawable(R.drawable.ic_back));
        Bundle bundle = getArguments();
        // The arguments must be set, or getArguments returns null and the reads below fail.
        arrDataHour = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        fillListItems();
        mTimeZone = bundle.getString("KEY_TIMEZONE");
        // The hourly list goes in the second parameter and the daily one is null, the reverse of
        // the daily fragment. The tag names this fragment to the adapter.
        adapter = new AdapterWeatherRootList(getActivity(), arrHourly, null, mTimeZone, Const.TAG_WeartherListHourFragment, isStatusTemperature(), isStatusDistance(), isStatusTimeFormat());
        lvHourly.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Zero hourly entries hides the list and switches the activity background to bg1.
        if (arrHourly.size() == 0) {
            lvHourly.setVisibility(View.GONE);
            mainActivity.setBackground(R.drawable.bg1);
        } else {
            lvHourly.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void updateTemperature() {
        super.updateTemperature();
        // The adapter holds unit flags only from its constructor, so each setting change builds a
        // new one and reattaches it.
        adapter = new AdapterWeatherRootList(getActivity(), arrHourly, null, mTimeZone, Const.TAG_WeartherListHourFragment, isStatusTemperature(), isStatusDistance(), isStatusTimeFormat());
        lvHourly.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateDistance() {
        super.updateDistance();
        adapter = new AdapterWeatherRootList(getActivity(), arrHourly, null, mTimeZone, Const.TAG_WeartherListHourFragment, isStatusTemperature(), isStatusDistance(), isStatusTimeFormat());
        lvHourly.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateTimeFormat() {
        super.updateTimeFormat();
        // A time-format change rebuilds the adapter the same way, reading all three flags again.
        adapter = new AdapterWeatherRootList(getActivity(), arrHourly, null, mTimeZone, Const.TAG_WeartherListHourFragment, isStatusTemperature(), isStatusDistance(), isStatusTimeFormat());
        lvHourly.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
