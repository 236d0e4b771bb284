/*
 * Lets the user search for a place by typing. Each non-empty edit sends an autocomplete request
 * through VolleyNetworkService, and the reply comes back in onSuccess, where Gson parses it into a
 * ResultSearch whose results replace the list. Tapping a row stores that address through
 * Preference unless an address with the same formatted text is already saved, then closes the
 * screen. arrSearchLocation is shared by the response handler and the click handler, which reads
 * it by list position.
 */
package dailyweather.forecast.weatherlive.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.adapters.AdapterSearch;
import dailyweather.forecast.weatherlive.database.Preference;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.models.Location.ResultSearch;
import dailyweather.forecast.weatherlive.network.NetworkServices;
import dailyweather.forecast.weatherlive.network.TaskType;
import dailyweather.forecast.weatherlive.network.VolleyNetworkService;
import dailyweather.forecast.weatherlive.utils.Utils;
import dailyweather.forecast.weatherlive.weather.ItemClickListener;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class Activity_SearchLocation extends BaseActivity implements ItemClickListener {
    private static final String REQUEST_TAG = "SEARCH_ADDRESS";

    private ImageView ivClose;
    private EditText etSearch;
    private ListView lvSearchLocation;
    private AdapterSearch adapterSearch;
    /**
     * Backs the list adapter; the click handler indexes it with the tapped row's position, so it
     * must always match the adapter's data.
     */
    private ArrayList<Address> arrSearchLocation = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_search_location);
        init();
    }

    private void init() {
        ivClose = findViewById(R.id.iv_close);
        etSearch = findViewById(R.id.et_search_location);
        lvSearchLocation = findViewById(R.id.lv_search_location);
        adapterSearch = new AdapterSearch(this, arrSearchLocation, this);
        lvSearchLocation.setAdapter(adapterSearch);
        adapterSearch.notifyDataSetChanged();
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two-step close: the first tap on a non-empty field only clears it, and a tap on
                // an empty field finishes the activity.
                if (etSearch.getText().toString().isEmpty()) {
                    finish();
                } else etSearch.setText("");
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke that leaves non-empty text sends a new request. Clearing the
                // field sends none, so the last results stay listed.
                if (!s.toString().isEmpty()) {
                    autocompleteLocationRequest(s.toString());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void autocompleteLocationRequest(String addressSearch) {
        // With no connection, only a toast is shown and the list is left as it was.
        if (Utils.isNetworkConnected(this)) {
            new VolleyNetworkService().getResponseFromRequestGet(
                    NetworkServices.searchAddress(addressSearch),
                    REQUEST_TAG, true, this, TaskType.LOCATION_REQUEST);
        } else {
            Toast.makeText(getContext(), getString(R.string.network), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public synchronized void back() {
        onBack();
    }

    private void onBack() {
        finish();
    }

    /**
     * The list and the adapter are both replaced so that positions in click events refer to the
     * new results. A null parse result leaves the previous results in place.
     */
    @Override
    public void onSuccess(TaskType task, String response) {
        super.onSuccess(task, response);
        if (task.equals(TaskType.LOCATION_REQUEST)) {
            ResultSearch resultSearch = parseJsonResult(response);
            if (resultSearch != null) {
                arrSearchLocation = resultSearch.getResults();
                adapterSearch = new AdapterSearch(this, arrSearchLocation, this);
                lvSearchLocation.setAdapter(adapterSearch);
                adapterSearch.notifyDataSetChanged();
            }
        }
    }


    /**
     * The response is parsed in two steps, first to a JsonObject and then to ResultSearch. Any
     * parse exception is swallowed and null is returned.
     */
    private ResultSearch parseJsonResult(String json) {
        ResultSearch resultSearch = null;
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            Type resultSearchType = new TypeToken<ResultSearch>() {
            }.getType();
            resultSearch = gson.fromJson(jsonObject, resultSearchType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultSearch;
    }

    @Override
    public void onFailure(TaskType task, int status, String message) {
        super.onFailure(task, status, message);
    }

    /**
     * Only taps on a search row are handled; other view ids fall through and do nothing.
     */
    @Override
    public void onClick(View view, int position, boolean isLongClick) {
        switch (view.getId()) {
            case R.id.ll_item_search: {
                ArrayList<Address> savedAddresses = Preference.getAndress(this);
                boolean isLocationExists = false;
                if (savedAddresses != null) {
                    // Any match sets the flag and later rows never clear it. For example, if
                    // "Paris, France" is saved and "paris, france" is tapped, the two match
                    // case-insensitively and the address is not added again.
                    for (int i = 0; i < Preference.getAndress(this).size(); i++) {
                        Address location = Preference.getAndress(this).get(i);
                        if (arrSearchLocation.get(position).getFormatted_address().equalsIgnoreCase(location.getFormatted_address())) {
                            isLocationExists = (location.getFormatted_address() != null);
                        }
                    }
                }
                // For a new address, it is saved and RESULT_OK is set with the address as an
                // extra. An address already saved only closes the screen, without setting that
                // result.
                if (!isLocationExists) {
                    Preference.addDataBase(this, arrSearchLocation.get(position));
                    Intent resultIntent = new Intent();
                    setResult(RESULT_OK, resultIntent);
                    resultIntent.putExtra("KEY_ADD_ADDRESS_SEARCH", arrSearchLocation.get(position));
                }
                finish();
            }
        }
    }
}
