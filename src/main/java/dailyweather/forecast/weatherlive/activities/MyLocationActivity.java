/*
 * Shows the saved addresses in a list and lets the user add one through a search screen, switch a
 * delete mode on and off, turn the current-location option on or off, and pick an address to
 * return to the caller. The fields arrAddress, isDelete and addressListBeChanged are shared by the
 * click handlers, the adapter callbacks and onActivityResult. Adding, deleting or toggling sets
 * addressListBeChanged, sends a widget update broadcast and may restart NotificationService.
 * Leaving returns RESULT_OK, with a change marker when the list changed and, when a row was
 * picked, that row's formatted address.
 */
package dailyweather.forecast.weatherlive.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.adapters.AdapterMyLocation;
import dailyweather.forecast.weatherlive.database.Preference;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.service.NotificationService;
import dailyweather.forecast.weatherlive.weather.ItemClickListener;
import dailyweather.forecast.weatherlive.widgets.WidgetUtils;
import dailyweather.forecast.weatherlive.widgets.WidgetsProvider;

import java.util.ArrayList;

public class MyLocationActivity extends BaseActivity implements ItemClickListener, AdapterMyLocation.DeleteListener {
    Toolbar toolbarEdit;
    private LinearLayout llAddLocation;
    private ToggleButton tgCurrentLocation;
    private ImageView ivEditLocation;
    private RecyclerView rvMyLocation;
    private AdapterMyLocation adapterMyLocation;
    /**
     * Set by the toggle, by a successful add and by a deletion; read when finishing to decide
     * whether the result carries the KEY_ADDRESS_LIST_BE_CHANGED extra.
     */
    private boolean addressListBeChanged = false;
    /**
     * Replaced wholesale from Preference on load and after an add, and never left null; onDelete
     * reads its size after the adapter reports a deletion.
     */
    private ArrayList<Address> arrAddress = new ArrayList<>();
    private boolean isCurrentLocation = false;
    /**
     * Passed to the adapter's constructor, so changing it only takes effect once a new adapter is
     * built.
     */
    private boolean isDelete = false;

    /**
     * Stays null when no address is saved at start; only checkAndRefreshNotification reads it.
     */
    private Address firstAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_location);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void init() {
        // Null and empty stored lists are treated the same, so arrAddress is an empty list rather
        // than null when nothing is saved.
        if (Preference.getAndress(this) != null && Preference.getAndress(this).size() != 0) {
            arrAddress = Preference.getAndress(this);
        } else {
            arrAddress = new ArrayList<>();
        }

        if (arrAddress.size() > 0) {
            firstAddress = arrAddress.get(0);
        }

        toolbarEdit = (Toolbar) findViewById(R.id.toolbar_edit);
        llAddLocation = (LinearLayout) findViewById(R.id.ll_add_location);
        tgCurrentLocation = (ToggleButton) findViewById(R.id.tg_current_location);
        ivEditLocation = (ImageView) findViewById(R.id.iv_edit_location);
        rvMyLocation = (RecyclerView) findViewById(R.id.rv_my_location);

        // This activity is passed as both the row click listener and the delete listener, so
        // onClick and onDelete are the adapter's callbacks.
        adapterMyLocation = new AdapterMyLocation(this, arrAddress, isDelete, this, this);
        rvMyLocation.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvMyLocation.setItemAnimator(new DefaultItemAnimator());
        rvMyLocation.setAdapter(adapterMyLocation);
        adapterMyLocation.notifyDataSetChanged();

        toolbarEdit.setNavigationIcon(R.drawable.ic_back);
        // The saved state is applied before the change listener is attached, so this setChecked
        // does not mark the list as changed or broadcast anything.
        isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        tgCurrentLocation.setChecked(isCurrentLocation);
        // Each toggle saves the new value under KEY_CURRENT_LOCATION, so onBack sees it on its
        // next check.
        tgCurrentLocation.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            addressListBeChanged = true;

            if (isChecked) {
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
                isCurrentLocation = true;
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getContext());
                isCurrentLocation = false;
            }

            updateWidget();
            refreshNotification();
        });
        toolbarEdit.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();

            }
        });
        ivEditLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editLocation();
            }
        });
        llAddLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 115 is the only one onActivityResult handles.
                startActivityForResult(new Intent(MyLocationActivity.this, Activity_SearchLocation.class), 115);

            }
        });
        // show icon edit if location is more than 0

        if (Preference.getAndress(this) != null && Preference.getAndress(this).size() != 0) {
            // The edit icon is shown only when at least one address is saved.
            ivEditLocation.setVisibility(View.VISIBLE);
        } else {
            ivEditLocation.setVisibility(View.GONE);
        }
    }

    @Override
    public synchronized void back() {
        // Goes through the same exit check as the toolbar back arrow.
        onBack();
    }

    private void onBack() {
        boolean isCurrentLocationChecked = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        // Leaving is refused with a toast when no address is saved and the current-location option
        // is off; for example, zero addresses and the toggle off keep the user here, while one
        // address or the toggle on lets the screen finish.
        if ((Preference.getAndress(getContext()) == null || Preference.getAndress(getContext()).size() == 0) && !isCurrentLocationChecked) {
            Toast.makeText(getContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
        } else {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            if (addressListBeChanged)
                data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list is reloaded from Preference, not from the returned intent, and a new adapter is
        // built in normal mode, so delete mode and its check icon are reset.
        if (resultCode == RESULT_OK && requestCode == 115) {
            addressListBeChanged = true;
            if (Preference.getAndress(this) != null && Preference.getAndress(this).size() != 0) {
                arrAddress = Preference.getAndress(this);
            } else {
                arrAddress = new ArrayList<>();
            }
            adapterMyLocation = new AdapterMyLocation(this, arrAddress, false, this, this);
            rvMyLocation.setAdapter(adapterMyLocation);
            adapterMyLocation.notifyDataSetChanged();
            isDelete = false;
            ivEditLocation.setImageResource(R.drawable.ic_edit);
            if (Preference.getAndress(this) != null && Preference.getAndress(this).size() != 0) {
                ivEditLocation.setVisibility(View.VISIBLE);
            } else {
                ivEditLocation.setVisibility(View.GONE);
            }

            updateWidget();
            refreshNotification();
        }
    }


    /**
     * Acts only when the current-location option is off: it refreshes when a first address appears
     * where there was none, when the first address keeps the same formatted address, or when the
     * list is empty.
     */
    private void checkAndRefreshNotification() {
        if (!isCurrentLocation) {
            if (firstAddress == null) {
                if (!arrAddress.isEmpty()) {
                    firstAddress = arrAddress.get(0);
                    refreshNotification();
                }
            } else {
                if (!arrAddress.isEmpty()) {
                    if (firstAddress.getFormatted_address().equals(arrAddress.get(0).getFormatted_address())) {
                        firstAddress = arrAddress.get(0);
                        refreshNotification();
                    }
                }
            }

            if (arrAddress.isEmpty()) {
                refreshNotification();
            }
        }
    }

    private void refreshNotification() {
        // NotificationService is started only when KEY_NOTIFICATION_SECOND is true; otherwise
        // nothing happens.
        boolean isNotificationSecond = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_SECOND", this);
        if (isNotificationSecond) {
            Intent intent = new Intent(this, NotificationService.class);
            startService(intent);
        }
    }

    private void updateWidget() {
        // An explicit broadcast to WidgetsProvider with the update action.
        Intent intent = new Intent(this, WidgetsProvider.class);
        intent.setAction(WidgetUtils.WIDGET_ACTION_UPDATE);
        sendBroadcast(intent);
    }

    private void editLocation() {
        // Flips delete mode; the icon shows a check while deleting and the edit pencil otherwise.
        if (isDelete) {
            isDelete = false;
            ivEditLocation.setImageResource(R.drawable.ic_edit);
        } else {
            isDelete = true;
            ivEditLocation.setImageResource(R.drawable.ic_check);
        }

        // Delete mode is a constructor argument, so the adapter is rebuilt on each switch.
        adapterMyLocation = new AdapterMyLocation(this, arrAddress, isDelete, this, this);
        rvMyLocation.setAdapter(adapterMyLocation);
        adapterMyLocation.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view, int position, boolean isLongClick) {
        // Only taps on the ll_my_location view are handled; other ids and the long-click flag are
        // ignored.
        int id = view.getId();
        switch (id) {
            case R.id.ll_my_location:
                Intent intent = new Intent();
                if (addressListBeChanged)
                    intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");

                // The returned address is read from arrAddress at the adapter position, so the
                // position must index into this same list.
                intent.putExtra("KEY_FORMATTED_ADDRESS", arrAddress.get(position).getFormatted_address());
                setResult(RESULT_OK, intent);
                finish();
                break;

        }
    }

    @Override
    public void onDelete() {
        addressListBeChanged = true;
        // The edit icon is hidden once the list is empty and shown again while any address
        // remains.
        if (arrAddress.size() == 0) {
            ivEditLocation.setVisibility(View.GONE);
        } else {
            ivEditLocation.setVisibility(View.VISIBLE);
        }

        updateWidget();
        refreshNotification();
    }
}
