/*
 * Runs the home screen. It collects the saved addresses, optionally puts the current location
 * first, appends one advertisement entry, and hands that list to a view pager with a page
 * indicator. The current location comes either from LocationService, whose broadcast triggers
 * updateUILocationService, or from a network lookup whose answer arrives in onSuccess, onFailure
 * or onError. Every rebuild path clears or replaces arrAddress and then calls initViewPager, so
 * arrAddress is the shared state behind the pager. onCreate registers the receivers that onDestroy
 * unregisters, and it runs init before any view field is used.
 */
package dailyweather.forecast.weatherlive;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import dailyweather.forecast.weatherlive.activities.BaseActivity;
import dailyweather.forecast.weatherlive.activities.MyLocationActivity;
import dailyweather.forecast.weatherlive.activities.WD_const;
import dailyweather.forecast.weatherlive.adapters.AdapterPagerWeather;
import dailyweather.forecast.weatherlive.database.Preference;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.fragments.HomeFragment;
import dailyweather.forecast.weatherlive.fragments.NavigationDrawerFragment;
import dailyweather.forecast.weatherlive.fragments.WeatherListDayFragment;
import dailyweather.forecast.weatherlive.fragments.WeatherListHourFragment;
import dailyweather.forecast.weatherlive.lib.CoreService;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.models.Location.Geometry;
import dailyweather.forecast.weatherlive.models.Location.Location;
import dailyweather.forecast.weatherlive.models.LocationNetwork;
import dailyweather.forecast.weatherlive.network.BaseApplication;
import dailyweather.forecast.weatherlive.network.LocationHelper;
import dailyweather.forecast.weatherlive.network.TaskType;
import dailyweather.forecast.weatherlive.service.LocationService;
import dailyweather.forecast.weatherlive.service.PhoneStateReceiver;
import dailyweather.forecast.weatherlive.service.ServiceLockScreen;
import dailyweather.forecast.weatherlive.utility.DebugLog;
import dailyweather.forecast.weatherlive.utility.UtilsLib;
import dailyweather.forecast.weatherlive.utils.CheckPermissions;
import dailyweather.forecast.weatherlive.utils.Utils;
import dailyweather.forecast.weatherlive.weather.CirclePageIndicator;
import dailyweather.forecast.weatherlive.weather.Const;
import dailyweather.forecast.weatherlive.weather.OnSingleClickListener;
import dailyweather.forecast.weatherlive.weather.OnStateLockScreenListener;
import dailyweather.forecast.weatherlive.weather.customview.CircularViewPagerHandler;
import dailyweather.forecast.weatherlive.widgets.WidgetUtils;
import dailyweather.forecast.weatherlive.widgets.WidgetsProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own OnStateLockScreenListener: init registers it with the drawer fragment so lock
 * changes made there reach onStateLock, and location and phone-state permission answers arrive
 * through onRequestPermissionsResult.
 */
public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        ActivityCompat.OnRequestPermissionsResultCallback, OnStateLockScreenListener {

    /**
     * Set to false in onDestroy. The network callbacks check it so that an answer arriving after
     * destruction does not touch views, and volatile makes the write visible to any thread that
     * reads it.
     */
    public volatile boolean activityRunning = true;
    /**
     * Points at the most recently created activity; onCreate stores this after lockScreen has run.
     */
    public static MainActivity instances;
    /**
     * Set only through addLockHomeListener. The llLockHome toggle, the turn-off dialog and the
     * overlay-permission result all call it without a null check, so it must be registered before
     * those run.
     */
    private OnStateLockScreenListener onStateLockScreenListener;
    /**
     * Created once per activity, so the object registered in registerPhoneStateReceiver is the
     * same one that onDestroy unregisters.
     */
    private final PhoneStateReceiver phoneStateReceiver = new PhoneStateReceiver();

    public void addLockHomeListener(OnStateLockScreenListener onStateLockScreenListener) {
        this.onStateLockScreenListener = onStateLockScreenListener;
    }

    /**
     * Returns the activity stored by onCreate. When none has been stored yet, it constructs a
     * MainActivity directly and keeps that object instead.
     */
    public static MainActivity getIntances() {
        if (instances == null)
            instances = new MainActivity();
        return instances;
    }

    private TextView tvTitle;
    private LinearLayout llTitleToolbar;
    private LinearLayout llLocation;
    private RelativeLayout rlOptionHome;
    private ImageView ivBackGroundHome;
    private ImageView ivLocation;
    private ImageView ivGiftHome;
    private ImageView ivLockHome;

    private LinearLayout llLockHome;
    private TextView tvLockHome;

    private Toolbar mToolbar;
    private CirclePageIndicator indicatorHome;
    private ConnectivityManager mConnectivityManager;

    /**
     * Mirrors the KEY_CURRENT_LOCATION preference and is reread before each list rebuild that
     * depends on it.
     */
    private boolean isStateCurrentLocation;
    /**
     * Holds the current-location address last read back from preferences in onActivityResult; null
     * means no location has been stored yet.
     */
    private Address address = new Address();
    /**
     * Lists the entries the pager shows: the current location first when it is enabled, then the
     * saved addresses, ending with the advertisement entry placed by addAdsToListAddress. The
     * adapter and CircularViewPagerHandler receive this list, so every rebuild must be followed by
     * initViewPager.
     */
    private ArrayList<Address> arrAddress = new ArrayList<>();

    private InterstitialAd interstitialAd;
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. REQUEST_WIFI_SETTINGS
     * also serves as the location permission request code.
     */
    private final static int REQUEST_MY_LOCATION = 110;
    private static final int REQUEST_WIFI_SETTINGS = 115;
    private static final int REQUEST_CURRENT_LOCATION_SERVICE = 116;

    private CircularViewPagerHandler viewPagerHandler;

    public static NavigationDrawerFragment mNavigationDrawerFragment;

    private ViewPager viewPager;
    private AdapterPagerWeather adapterPagerWeather;

    /**
     * Back presses closer together than TIME_DELAY milliseconds exit. back_pressed is static, so
     * the last press time survives into a new instance of the activity.
     */
    private static final int TIME_DELAY = 2000;
    private static long back_pressed;

    private AlertDialog alertDialogNetwork;
    private AlertDialog dialogExitApp;

    /**
     * At most one loading dialog is kept: showLoadingView reuses one that is showing, and
     * closeLoadingView resets this field to null.
     */
    private ProgressDialog progressDialog;

    /**
     * Background resource chosen by setBackGroundHomeWeather. The value 0 means none has been set,
     * which chageUIToolbar treats as the default background.
     */
    private int backGroundHome;
    /**
     * Filled from the launching intent in init. When the activity was opened from a widget, the
     * rebuilds in init, updateUILocationService and onSuccess jump to the page whose formatted
     * address equals addressWidgets, until the location icon clears the flag.
     */
    private boolean isHasWidget;
    private String addressWidgets;

    /**
     * Title saved by setTitleToolbar and restored when onNavigationDrawClick empties the back
     * stack.
     */
    private String mTitle;

    public WeatherListHourFragment weatherListHourFragment;
    public WeatherListDayFragment weatherListDayFragment;

    /**
     * Builds a fresh AdMob request. It is called once in onCreate and again from onAdClosed, so a
     * new interstitial starts loading after each one is shown.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.activityResumed();
        // Resets the lock icon from KEY_LOCK_SCREEN each time the activity returns, so the icon
        // matches the stored setting.
        stateIconLockHome();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        Utils.showOrHideKeyboard(MainActivity.this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The five receivers below are the ones registered in onCreate and must stay paired with
        // those registrations. The phone-state one may have failed to register, hence its catch.
        activityRunning = false;
        unregisterReceiver(broadcastReceiverLocationService);
        unregisterReceiver(broadcastReceiverLocaleChanged);
        unregisterReceiver(broadcastReceiverConnection);
        unregisterReceiver(broadcastReceiverUnLock);
        try {
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so the framework restores no saved fragment
        // state and every launch builds its fragments anew.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        UtilsLib.preventCrashError(this);

        // admob
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        // AdMob is set up only when WD_const.isActive_adMob is set. The interstitial object is
        // created either way because the click handlers call isLoaded on it.
        if (WD_const.isActive_adMob) {
            try {
                mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdClosed() {
                        requestNewInterstitial();
                    }
                });
                requestNewInterstitial();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Facebook ads
        interstitialAd = new InterstitialAd(this.getContext(), WD_const.FB_INTRESTITIAL_AD_PUB_ID);

        // The Facebook interstitial is gated by the same WD_const.isActive_adMob flag.
        // onInterstitialDismissed reloads it so another ad is ready for the next lock-button
        // click.
        if (WD_const.isActive_adMob) {
            try {
                interstitialAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {

                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        interstitialAd.loadAd();
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {

                    }

                    @Override
                    public void onAdLoaded(Ad ad) {

                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {

                    }
                });
                // load the ad
                interstitialAd.loadAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // KEY_FIRT_SETTINGS stays true until the GPS prompt is first shown, either here or after a
        // permission grant; both paths save false before showing the prompt.
        isFirtSettingsGPS = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        // Register Broadcast
        registerReceiver(broadcastReceiverConnection, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // These receivers stay active until onDestroy. The connectivity action above is a sticky
        // broadcast, so broadcastReceiverConnection also runs shortly after registration with the
        // current network state.
        registerReceiver(broadcastReceiverLocaleChanged, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        // Custom actions: the location-service action rebuilds the list with the stored current
        // location, and the unlock action refreshes the lock icon and the drawer.
        registerReceiver(broadcastReceiverLocationService, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(broadcastReceiverUnLock, new IntentFilter("com.dailyforecast.weather.unlock"));

        // Phone-state registration has its own try block, so a failure there does not stop
        // onCreate.
        registerPhoneStateReceiver();

        // Offline launches skip the permission check and the service start; the network dialog
        // that init shows handles that case.
        if (Utils.isNetworkConnected(this)) {
            // With fine location granted, the service starts at once. Otherwise the permission
            // request is made, and onRequestPermissionsResult starts the service after a grant.
            if (checkPermisstion()) {
                // init servives
                startService(new Intent(this, LocationService.class));
                // GPS is off on the first run
                if (!isLocationEnable() && isFirtSettingsGPS) {
                    // ask the user to turn on GPS
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, this.getContext());
                    showSettingsAlertGPS();
                }
            } else {
                setPermissions();
            }
        }
        // Runs on each creation so that the lock-screen service's running state matches the stored
        // KEY_LOCK_SCREEN setting.
        lockScreen();
        instances = this;

        // Must be set before init, because the network dialog that init can show calls
        // goToWifiSettingsIfDisconnected, which reads this manager.
        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // init finds the views, and the Glide call below needs ivBackGroundHome from it.
        init();

        if (Utils.isNetworkConnected(this)) {
            initRateLib();
        }

        Utils.loadImageWithGlide(this, R.drawable.bg1, ivBackGroundHome);
    }

    // region ####### Lock Screen #######
    private void registerPhoneStateReceiver() {
        try {
            registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A locale change flagged by broadcastReceiverLocaleChanged restarts the activity in a
        // cleared task. super is not called here, so the default restoring of view state is
        // skipped whether or not the flag is set.
        if (localeChanged) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Checks only the GPS provider, so a network-only location setting counts as disabled.
     */
    public boolean isLocationEnable() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private boolean isFirtSettingsGPS = false;
    public volatile boolean localeChanged = false;

    /**
     * The settings button opens location settings with REQUEST_CURRENT_LOCATION_SERVICE, whose
     * result starts LocationService if GPS is on by then; cancel just closes the dialog. The
     * dialog is not cancelable, so the user must pick one of the two.
     */
    private void showSettingsAlertGPS() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, REQUEST_CURRENT_LOCATION_SERVICE);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Only the fine-location grant decides the result.
     */
    private boolean checkPermisstion() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This reuses REQUEST_WIFI_SETTINGS as the permission request code. Permission results and
     * activity results are separate channels, so it does not collide with the Wi-Fi settings
     * result. Coarse is asked too: LocationService requests a fix only with both granted.
     */
    private void setPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_WIFI_SETTINGS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WIFI_SETTINGS: {
                // If request is cancelled, the result arrays are empty.
                boolean isPermissionGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // Only grantResults[0] is tested, which is the fine-location answer because
                // setPermissions lists it first.
                if (isPermissionGranted) {
                    // After a grant, if GPS is off and this is the first run, the settings prompt
                    // is shown once. Otherwise a loading dialog covers the wait, and
                    // broadcastReceiverLocationService closes it when the result arrives. The
                    // service starts in both cases.
                    if (!isLocationEnable() && isFirtSettingsGPS) {
                        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, this.getContext());
                        // turn on GPS
                        showSettingsAlertGPS();
                    } else {
                        // update current location
                        showLoadingView(getString(R.string.alert_detecting_data));
                    }
                    startService(new Intent(this, LocationService.class));
                }
                break;
            }
            // A granted phone-state permission needs no further step here. A denial only shows a
            // toast, and the lock-screen setting stays as it is.
            case CheckPermissions.REQUEST_PHONE_STATE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
        }
    }

    /**
     * Returns false and does nothing when a network is connected. Otherwise it opens Wi-Fi
     * settings and returns true; the return then lands in onActivityResult under
     * REQUEST_WIFI_SETTINGS, where connectivity is checked again.
     */
    public boolean goToWifiSettingsIfDisconnected() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();

        if (info != null && info.isConnected()) {
            return false;
        }

        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivityForResult(intent, REQUEST_WIFI_SETTINGS);
        return true;
    }

    /**
     * Makes the lock-screen service follow KEY_LOCK_SCREEN: it is started when the setting is true
     * and stopped otherwise.
     */
    private void lockScreen() {
        if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            // is On Lock Screen
            startLockScreenOn();
        } else {
            stopLockScreenOff();
        }
    }

    /**
     * Each time the lock screen is turned on, the phone-state permission is checked and requested
     * again if it is missing.
     */
    private void startLockScreenOn() {
        startService(new Intent(this, ServiceLockScreen.class));
        boolean hasPhoneStatePermission = CheckPermissions.getInstant().checkAccessPhoneStatePermission(getContext());
        if (!hasPhoneStatePermission) {
            CheckPermissions.getInstant().requestPhoneStatePermission(getContext());
        }
    }

    private void stopLockScreenOff() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }
    // endregion

    private void initRateLib() {
        // A failure in CoreService.initPackageName is only logged, so startup continues.
        try {
            CoreService.initPackageName(MainActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ViewPager getViewpager() {
        return viewPager;
    }

    /**
     * A new dialog is built only when none is showing, so repeated calls during detection leave a
     * single dialog. The stock progress content is replaced with R.layout.dialog_location, and the
     * message is written into its text view. The dialog cannot be cancelled, so it stays until
     * closeLoadingView.
     */
    private void showLoadingView(String content) {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, "", content);
                progressDialog.setContentView(R.layout.dialog_location);
                TextView tv = (TextView) progressDialog.findViewById(R.id.tv_Loadding_Location);
                tv.setText(content);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the initial list for init: saved addresses plus the advertisement entry, without the
     * current location, which onSuccess or updateUILocationService add later. Example: saved [A,
     * B] gives [A, B, Ad], and nothing saved gives [Ad]. Offline it shows the network dialog;
     * online with current location enabled it starts an IP lookup behind the loading dialog.
     */
    private void setListAddressLocation() {
        arrAddress.clear();
        isStateCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (Preference.getAndress(this) == null || Preference.getAndress(this).size() == 0) {
            addAdsToListAddress(arrAddress);
        } else {
            arrAddress.addAll(Preference.getAndress(this));
            addAdsToListAddress(arrAddress);
        }
        if (!Utils.isNetworkConnected(this)) {
            showSettingsNetwork();
        } else {
            // Current Location
            if (isStateCurrentLocation) {
                requestLocationIP(true);
            }
        }

    }

    /**
     * Shows the loader if asked, then requests the address from the network through
     * LocationHelper. The callbacks below act on answers with TaskType.CURRENT_LOCATION_IP.
     * Offline, the loader is closed at once so that it is not left showing.
     */
    private void requestLocationIP(boolean isShowLoadingView) {
        if (isShowLoadingView) {
            showLoadingView(getString(R.string.alert_detecting_data));
        }
        if (Utils.isNetworkConnected(this)) {
            LocationHelper locationHelper = new LocationHelper(this);
            locationHelper.getAddressFromNetwork(getContext());
        } else {
            closeLoadingView();
        }
    }

    /**
     * Kept in alertDialogNetwork so that the connectivity receiver and onActivityResult can
     * dismiss it once a network appears. The dialog is not cancelable.
     */
    private void showSettingsNetwork() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                goToWifiSettingsIfDisconnected();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        alertDialogNetwork = builder.create();
        alertDialogNetwork.show();
    }

    /**
     * Creates a new adapter and page handler over the current arrAddress on each call, so code
     * that replaces or refills arrAddress must call this to show the change. The indicator dot
     * radius is 5 dp converted to pixels, for example 10 px at density 2.0.
     */
    private void initViewPager() {
        try {
            adapterPagerWeather = new AdapterPagerWeather(getSupportFragmentManager(), arrAddress);

            viewPager.setAdapter(adapterPagerWeather);

            indicatorHome.setViewPager(viewPager);
            indicatorHome.setRadius(5 * getResources().getDisplayMetrics().density);

            viewPagerHandler = new CircularViewPagerHandler(viewPager, adapterPagerWeather, arrAddress);
            indicatorHome.setOnPageChangeListener(viewPagerHandler);

            // Two or more entries means at least one real address before the advertisement entry;
            // position 1 shows that first entry.
            if (arrAddress.size() >= 2)
                // Have Current Location
                viewPager.setCurrentItem(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches formatted addresses ignoring case and selects pager position i + 1 for list index i,
     * the same offset that makes position 1 the first entry. The first match wins, and no match
     * leaves the page unchanged. Example: arrAddress [Paris, Rome, Ad] with address "rome" selects
     * position 2.
     */
    private void setCurrentPage(String address) {
        if (viewPager != null) {
            for (int i = 0; i < arrAddress.size(); i++) {
                if (arrAddress.get(i).getFormatted_address().equalsIgnoreCase(address)) {
                    // current item
                    viewPager.setCurrentItem(i + 1);
                    break;
                }
            }
        }
    }

    // region ------------------------ Receiver ------------------------
    private BroadcastReceiver broadcastReceiverLocationService = new BroadcastReceiver() {
        // On the location-service action, closes the loader, selects the first page when a real
        // entry exists, then rebuilds the list with the stored current location through
        // updateUILocationService.
        @Override
        public void onReceive(Context context, Intent intent) {
            closeLoadingView();
            if (viewPager != null) {
                if (arrAddress.size() >= 2) {
                    viewPager.setCurrentItem(1);
                }
            }
            updateUILocationService();
        }
    };

    private BroadcastReceiver broadcastReceiverLocaleChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only sets the flag; the restart happens in onRestoreInstanceState.
            localeChanged = true;
        }
    };

    private BroadcastReceiver broadcastReceiverConnection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failure while checking connectivity counts as offline.
            boolean isNetworkConnected = false;
            try {
                isNetworkConnected = Utils.isNetworkConnected(MainActivity.this);
            } catch (Exception e) {
                isNetworkConnected = false;
            }

            // Offline, it closes any loader and shows a toast. Online, it dismisses the network
            // dialog, then starts an IP lookup when current location is enabled but no address is
            // stored, or otherwise rebuilds the list from storage. Exceptions in the online branch
            // are ignored.
            if (!isNetworkConnected) {
                closeLoadingView();
                Toast.makeText(getContext(), getContext().getString(R.string.network), Toast.LENGTH_LONG).show();
            } else {
                // have Network
                try {
                    if (alertDialogNetwork != null && alertDialogNetwork.isShowing()) {
                        alertDialogNetwork.dismiss();
                    }
                    Type addressType = new TypeToken<Address>() {
                    }.getType();
                    // get state current location
                    boolean vStateCurLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    // get address current location
                    Address curAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType,
                            MainActivity.this);

                    if (curAddress == null && vStateCurLocation) {
                        requestLocationIP(true);
                    } else {
                        updateUILocationService();
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    private BroadcastReceiver broadcastReceiverUnLock = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resets the lock icon from KEY_LOCK_SCREEN and calls the drawer fragment's onResume
            // directly, so whatever that method reads is read again.
            if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                // is On Lock Screen
                ivLockHome.setImageResource(R.drawable.ic_lock_home);
            } else {
                ivLockHome.setImageResource(R.drawable.ic_unlock_home);
            }

            if (mNavigationDrawerFragment != null) {
                mNavigationDrawerFragment.onResume();
            }
        }
    };
    // endregion

    public void updateUILocationService() {
        // Builds a new list instead of reusing arrAddress: the stored current address first when
        // KEY_CURRENT_LOCATION is true, then the saved addresses, then the advertisement entry.
        // Example: current C with saved [A, B] gives [C, A, B, Ad], and current location off with
        // nothing saved gives [Ad]. The new list replaces arrAddress, initViewPager rebuilds the
        // pager, and the widget's address is selected if the activity came from a widget.
        ArrayList<Address> arrData = new ArrayList<>();
        // current location
        Address curAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                new TypeToken<Address>() {
                }.getType(), getContext());
        // get state current location
        isStateCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (isStateCurrentLocation) {
            // add current location to position first
            arrData.add(curAddress);
        }

        if (Preference.getAndress(this) == null || Preference.getAndress(this).size() == 0) {
            if (arrData == null)
                arrData = new ArrayList<>();
            addAdsToListAddress(arrData);
        } else {
            arrData.addAll(Preference.getAndress(this));
            if (arrData == null)
                arrData = new ArrayList<>();
            addAdsToListAddress(arrData);
        }

        // The advertisement entry is already in the list here, so its title is passed to
        // HomeFragment.setRemoveLocation too. The loops in onSuccess, setListAddressResult and
        // showSreenHomeCurrentLocationIPOff run before it is appended.
        for (int i = 0; i < arrData.size(); i++) {
            HomeFragment.setRemoveLocation(arrData.get(i).getFormatted_address());
        }

        if (arrData != null) {
            arrAddress = arrData;
            initViewPager();
            // scroll to location selected
            if (isHasWidget) {
                setCurrentPage(addressWidgets);
            }
        }
    }

    /**
     * Reads the widget extras, builds the list before the pager is looked up, then finds the
     * views, sizes the drawer to 80% of the screen width and wires the click handlers. Example: a
     * 1080 px wide screen gives an 864 px drawer.
     */
    private void init() {
        //get from widget if have
        addressWidgets = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        isHasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        setListAddressLocation();


        // Read once here to decide whether the location icon is visible at startup.
        boolean vStatePreLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        viewPager = (ViewPager) findViewById(R.id.pager);
        indicatorHome = (CirclePageIndicator) findViewById(R.id.indicatorHome);
        initViewPager();

        // scroll to the location opened from the widget
        if (isHasWidget) {
            setCurrentPage(addressWidgets);
        }

        llLocation = (LinearLayout) findViewById(R.id.llLocation);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View viewNavDrawer = findViewById(R.id.navigation_drawer);

        rlOptionHome = (RelativeLayout) findViewById(R.id.rl_option_home);
        llTitleToolbar = (LinearLayout) findViewById(R.id.llTitleToolbar);
        ivBackGroundHome = (ImageView) findViewById(R.id.ivHome);
        ivLocation = (ImageView) findViewById(R.id.ivLocation);
        ivGiftHome = (ImageView) findViewById(R.id.iv_gift_home);
        ivLockHome = (ImageView) findViewById(R.id.iv_lock_home);
        llLockHome = (LinearLayout) findViewById(R.id.ll_lock_home);
        tvLockHome = (TextView) findViewById(R.id.tv_lock_home);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_menu);

        tvTitle = (TextView) mToolbar.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.txt_advertisement));
        tvTitle.setSelected(true);

        // The gift icon is hidden at startup.
        ivGiftHome.setVisibility(View.GONE);

        // The drawer fragment is kept in a static field. Registering this activity with it lets
        // lock changes made in the drawer reach onStateLock.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.addListenerSateLockScreen(this);
        // for resize Navigation
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        viewNavDrawer.getLayoutParams().width = 8 * width / 10;

        if (vStatePreLocation) {
            ivLocation.setVisibility(View.VISIBLE);
        } else {
            ivLocation.setVisibility(View.GONE);
        }

        mNavigationDrawerFragment.setUpNavigationDrawer(R.id.navigation_drawer, drawerLayout, mToolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // While the drawer is open the pager is made unclickable, and it becomes clickable again
        // when the drawer closes.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNavigationDrawClick();
            }
        });

        // Opens the address list only when the drawer is closed and a network is up. The drawer is
        // locked closed while that screen is open; within this class, only onNavigationDrawClick
        // unlocks it, once the back stack has been emptied.
        llTitleToolbar.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!NavigationDrawerFragment.mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    if (Utils.isNetworkConnected(MainActivity.this)) {
                        startActivityForResult(new Intent(MainActivity.this, MyLocationActivity.class),
                                REQUEST_MY_LOCATION);
                        NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        showSettingsNetwork();
                    }
                }
            }
        });

        // Refreshes the current location, and clearing isHasWidget stops later rebuilds from
        // jumping back to the widget's page. Offline it shows the network dialog; online with
        // permission it starts LocationService and then either the GPS prompt or the loader. In
        // both of those branches a loaded AdMob interstitial is shown. Without permission, only
        // the request is made.
        ivLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isHasWidget = false;
                if (!Utils.isNetworkConnected(MainActivity.this)) {
                    showSettingsNetwork();
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                } else {
                    if (checkPermisstion()) {
                        // start service
                        startService(new Intent(MainActivity.this, LocationService.class));
                        if (!isLocationEnable()) {
                            showSettingsAlertGPS();
                        } else {
                            showLoadingView(getString(R.string.alert_detecting_data));
                        }
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    } else {
                        setPermissions();
                    }
                }
            }
        });

        ivGiftHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isNetworkConnected(getContext())) {
                    goToWifiSettingsIfDisconnected();
                }
            }
        });

        // Toggles the lock screen. When it is on, a dialog offers to turn it off. When it is off,
        // the overlay permission is needed: with it the setting is saved, the icon and listener
        // are updated and the service starts; without it the permission screen opens, and
        // onActivityResult finishes the same steps under Utils.REQUEST_OVERLAY_PERMISSION. A
        // loaded Facebook interstitial is shown after either path.
        llLockHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
                Const.isCheckTgLockScreen = false;
                if (isLockScreenOn) {
                    showMenuKeepLock();
                } else {
                    if (Utils.checkOverlayPermission(MainActivity.this)) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());

                        ivLockHome.setImageResource(R.drawable.ic_lock_home);
                        onStateLockScreenListener.onStateLock(true, "LOCK_HOME");
                        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();

                        // service lock screen
                        startLockScreenOn();
                    } else {
                        Utils.requestOverlayPermission(MainActivity.this);
                    }
                }

                if (interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                }
            }
        });

        // Sets the lock icon now that ivLockHome has been found; onResume repeats this later.
        stateIconLockHome();
    }

    private boolean isLockScreenOn = false;

    public TextView getTvLockHome() {
        return tvLockHome;
    }

    /**
     * Turning off saves false, swaps the icon, tells the listener and stops the service, while
     * Keep does nothing. The dialog is not cancelable.
     */
    private void showMenuKeepLock() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());

                ivLockHome.setImageResource(R.drawable.ic_unlock_home);
                onStateLockScreenListener.onStateLock(false, "LOCK_HOME");

                // stop service lock screen
                stopLockScreenOff();
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Reads KEY_LOCK_SCREEN into isLockScreenOn and sets the matching icon.
     */
    private void stateIconLockHome() {
        isLockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this.getContext());
        if (isLockScreenOn) {
            ivLockHome.setImageResource(R.drawable.ic_lock_home);
        } else {
            ivLockHome.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Enables or disables taps on both the location area and the title; enableTextTitle does the
     * same with the flag inverted.
     */
    public void clickLocation(boolean isClick) {
        llLocation.setClickable(isClick);
        llTitleToolbar.setClickable(isClick);
    }

    public void changeToobarIcon(Drawable icon) {
        mToolbar.setNavigationIcon(icon);
    }

    public void setTitleToolbar(String title) {
        tvTitle.setText(title);
        mTitle = title;
    }

    /**
     * Unlike setTitleToolbar, this leaves mTitle unchanged, so the home title restored later stays
     * the same. It also hides the location icon.
     */
    public void changeTitleToolbar(String title) {
        tvTitle.setText(title);
        ivLocation.setVisibility(View.GONE);
    }

    /**
     * Used when a screen covers the home page: the pager, the option bar and the location icon are
     * hidden. onNavigationDrawClick shows the pager and option bar again when it pops a back-stack
     * entry.
     */
    public void setBackground(int resId) {
        ivBackGroundHome.setBackgroundResource(resId);
        ivLocation.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        rlOptionHome.setVisibility(View.GONE);
    }

    /**
     * true restores the default bg1 background. false restores the weather background from
     * setBackGroundHomeWeather, falling back to bg1 when none is set (backGroundHome is 0).
     */
    public void chageUIToolbar(boolean isDefaultHome) {
        if (isDefaultHome) {
            ivBackGroundHome.setBackgroundResource(R.drawable.bg1);
        } else {
            if (backGroundHome != 0) {
                ivBackGroundHome.setBackgroundResource(backGroundHome);
            } else {
                ivBackGroundHome.setBackgroundResource(R.drawable.bg1);
            }
        }
    }

    /**
     * Remembers the id for later restores and shows it at once as the image of ivBackGroundHome.
     */
    public void setBackGroundHomeWeather(int id) {
        backGroundHome = id;
        ivBackGroundHome.setImageResource(id);
    }

    /**
     * Handles each request code in its own if statement rather than an else chain. Afterwards it
     * forwards every result to all attached fragments, so a fragment sees results even for codes
     * this activity has already handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean vStatePreLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Back from Wi-Fi settings. If now online, it dismisses the network dialog and asks for
        // location permission or shows the first-run GPS prompt. It then starts an IP lookup when
        // current location is enabled but nothing is stored, or otherwise rebuilds from storage.
        // If still offline, the network dialog is shown again.
        if (requestCode == REQUEST_WIFI_SETTINGS) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                    new TypeToken<Address>() {
                    }.getType(), this);
            if (Utils.isNetworkConnected(this)) {
                if (alertDialogNetwork != null && alertDialogNetwork.isShowing()) {
                    alertDialogNetwork.dismiss();
                }
                if (!checkPermisstion()) {
                    setPermissions();
                } else {
                    if (!isLocationEnable() && isFirtSettingsGPS) {
                        showSettingsAlertGPS();
                    }
                }

                if (address == null && vStatePreLocation) {
                    requestLocationIP(true);
                } else {
                    updateUILocationService();
                }
            } else {
                showSettingsNetwork();

            }
        }
        // A changed address list from MyLocationActivity rebuilds arrAddress. With current
        // location off, or when offline, the list is the saved addresses plus the advertisement
        // entry. Otherwise the stored current address goes first; if none is stored, an IP lookup
        // starts and arrAddress keeps its old contents until onSuccess replaces them. The widgets
        // are then told to update, and the pager is rebuilt.
        if (resultCode == RESULT_OK && requestCode == REQUEST_MY_LOCATION) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                if (!vStatePreLocation || !Utils.isNetworkConnected(MainActivity.this)) {
                    ivLocation.setVisibility(View.GONE);
                    arrAddress.clear();
                    setListAddressResult();
                } else {
                    // display current location
                    ivLocation.setVisibility(View.VISIBLE);
                    address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                            new TypeToken<Address>() {
                            }.getType(), this);
                    if (address == null) {
                        // get current location from ip
                        requestLocationIP(true);
                    } else {
                        arrAddress.clear();
                        arrAddress.add(address);
                        setListAddressResult();
                    }
                }
                updateWidget();
                initViewPager();
            }

            //set current page when add new location
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                // Selects the newly added address by its formatted address after the pager rebuild
                // above.
                setCurrentPage(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }

        // Back from location settings: the loader and the service start only if GPS was actually
        // turned on.
        if (requestCode == REQUEST_CURRENT_LOCATION_SERVICE) {
            if (isLocationEnable()) {
                // update current location
                showLoadingView(getString(R.string.alert_detecting_data));
                startService(new Intent(this, LocationService.class));
            }
        }

        // Completes the llLockHome toggle once the overlay permission screen returns. A refusal
        // tells the listener the lock is off, and the icon is reread from the preference in either
        // case.
        if (requestCode == Utils.REQUEST_OVERLAY_PERMISSION) {
            if (Utils.checkOverlayPermission(MainActivity.this)) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());

                ivLockHome.setImageResource(R.drawable.ic_lock_home);
                onStateLockScreenListener.onStateLock(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();

                // service lock screen
                startLockScreenOn();
            } else {
                onStateLockScreenListener.onStateLock(false, "LOCK_HOME");
            }
            stateIconLockHome();
        }

        // [START] call method onActivityResult to Fragment
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The fragment list from getFragments can hold null slots, hence the check.
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        // [END] call method onActivityResult to Fragment
    }

    /**
     * Appends the saved addresses to whatever arrAddress already holds (callers clear it or put
     * the current address first). It passes each title to HomeFragment.setRemoveLocation, then
     * appends the advertisement entry last. It does not rebuild the pager; the caller does.
     */
    private void setListAddressResult() {
        // set list location
        if (Preference.getAndress(this) != null) {
            arrAddress.addAll(Preference.getAndress(this));
        }

        for (int i = 0; i < arrAddress.size(); i++) {
            HomeFragment.setRemoveLocation(arrAddress.get(i).getFormatted_address());
        }

        addAdsToListAddress(arrAddress);
    }

    /**
     * Sends WidgetUtils.WIDGET_ACTION_UPDATE as an explicit broadcast to WidgetsProvider so the
     * home-screen widgets pick up the changed address list.
     */
    private void updateWidget() {
        Intent intent = new Intent(this, WidgetsProvider.class);
        intent.setAction(WidgetUtils.WIDGET_ACTION_UPDATE);
        sendBroadcast(intent);
    }


    /**
     * Dismisses the dialog only if it is showing, and drops the reference whenever one exists, so
     * the next showLoadingView builds a fresh dialog. With no dialog, nothing happens.
     */
    private void closeLoadingView() {

        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback after a failed current-location lookup: closes the loader and shows only the saved
     * addresses plus the advertisement entry. Example: saved [A] gives [A, Ad], and nothing saved
     * gives [Ad].
     */
    private void showSreenHomeCurrentLocationIPOff() {
        try {
            closeLoadingView();
            arrAddress.clear();
            // Set List Mylocation
            if (Preference.getAndress(this) != null) {
                arrAddress.addAll(Preference.getAndress(this));
            }
            for (int i = 0; i < arrAddress.size(); i++) {
                HomeFragment.setRemoveLocation(arrAddress.get(i).getFormatted_address());
            }
            addAdsToListAddress(arrAddress);
            initViewPager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A Volley error only closes the loader; the list is not rebuilt here.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        closeLoadingView();
    }

    /**
     * Both failure callbacks act only on current-location lookups and only while the activity is
     * alive, falling back to the list without the current location.
     */
    @Override
    public void onFailure(TaskType taskType, int statusCode, String message) {
        super.onFailure(taskType, statusCode, message);
        if (taskType.equals(TaskType.CURRENT_LOCATION_IP) && activityRunning) {
            showSreenHomeCurrentLocationIPOff();
        }
    }

    @Override
    public void onError(TaskType taskType, int statusCode, String message) {
        super.onError(taskType, statusCode, message);
        if (taskType.equals(TaskType.CURRENT_LOCATION_IP) && activityRunning) {
            closeLoadingView();
            showSreenHomeCurrentLocationIPOff();
        }
    }

    /**
     * Reuses the stored current address when one exists, leaving the parsed response unused in
     * that case. Otherwise it builds an address from the response: city Paris and country France
     * give the formatted address "Paris,France" with the response's coordinates. That address is
     * stored, and KEY_CURRENT_LOCATION is turned on. The list becomes [current, saved..., Ad], the
     * loader closes and the pager is rebuilt.
     */
    @Override
    public void onSuccess(TaskType taskType, String jsonResult) {
        super.onSuccess(taskType, jsonResult);
        if (taskType.equals(TaskType.CURRENT_LOCATION_IP) && activityRunning) {
            // The location icon is shown because a current location now exists.
            ivLocation.setVisibility(View.VISIBLE);
            LocationNetwork locationNetwork = parseJsonLocationNetwork(jsonResult);
            Address curAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                    new TypeToken<Address>() {
                    }.getType(), this.getContext());
            if (curAddress == null) {
                // An answer that does not parse counts as a failed lookup.
                if (locationNetwork == null) {
                    onError(taskType, 0, "Detect current location failed.");
                    return;
                }
                curAddress = new Address();
                String city = locationNetwork.getCity();
                String country = locationNetwork.getCountry();
                curAddress.setFormatted_address(city + "," + country);
                curAddress.setGeometry(
                        new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));

                PreferenceHelper.saveObjectSPR(curAddress, "KEY_OBJECT_ADDRESS", this.getContext());
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);
            }

            arrAddress.clear();
            arrAddress.add(0, curAddress);

            // Set List Mylocation
            if (Preference.getAndress(this) != null) {
                arrAddress.addAll(Preference.getAndress(this));
            }

            for (int i = 0; i < arrAddress.size(); i++) {
                HomeFragment.setRemoveLocation(arrAddress.get(i).getFormatted_address());
            }

            addAdsToListAddress(arrAddress);

            closeLoadingView();
            initViewPager();
            // scroll to the location opened from the widget
            if (isHasWidget) {
                setCurrentPage(addressWidgets);
            }
        }
    }

    /**
     * Parses in two steps, text to JsonObject and then to LocationNetwork. Any exception, such as
     * malformed JSON, is logged and null is returned, which onSuccess treats as a failed lookup.
     */
    private LocationNetwork parseJsonLocationNetwork(String json) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            return gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
            }.getType());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds the fragment on top of the container. With addToBackStack false the stack is cleared
     * first; that pop is queued before this commit, so it does not remove the new fragment.
     */
    public void addFragment(Fragment fragment, Boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.container, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        } else {
            clearBackStack();
        }
        ft.commit();
    }

    /**
     * Works like addFragment but replaces the container's fragment. Exceptions, such as a commit
     * after the state has been saved, are only logged.
     */
    public void pushFragment(Fragment fragment, Boolean addToBackStack) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.container, fragment);
            if (addToBackStack) {
                ft.addToBackStack(null);
            } else {
                clearBackStack();
            }
            ft.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clear Fragment Stack (clear backstack to home fragment)
     */
    private void clearBackStack() {
        // Pops back to and including the first entry, which empties the stack; nothing happens
        // when the stack is already empty.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public synchronized void back() {
        // Delegates to onBack.
        onBack();
    }

    /**
     * Offline with an empty saved list, back only shows a toast; a null saved list does not count
     * as empty here. Otherwise a second press within TIME_DELAY exits. Example: a press at 10000
     * ms shows the hint and stores 10000. A press at 11500 ms passes 10000 + 2000 > 11500 and runs
     * the default back action, while one at 12500 ms only shows the hint again.
     */
    public void onBack() {
        try {
            if (!Utils.isNetworkConnected(this) && Preference.getAndress(this.getContext()) != null
                    && Preference.getAndress(this.getContext()).size() == 0) {
                Toast.makeText(getContext(), R.string.txt_detele_back, Toast.LENGTH_LONG).show();
            } else {
                if (back_pressed + TIME_DELAY > System.currentTimeMillis()) {
                    super.onBackPressed();
                } else {
                    Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
                }
                back_pressed = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-enables the title and shows the location icon only when current location is on; used when
     * returning to the home page.
     */
    private void checkEnableButtonLocation() {
        llTitleToolbar.setEnabled(true);
        boolean vStatePreLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (vStatePreLocation) {
            ivLocation.setEnabled(true);
            ivLocation.setVisibility(View.VISIBLE);
        } else {
            ivLocation.setVisibility(View.GONE);
        }
    }

    /**
     * Ticking the checkbox stores EXIT_APP_SEL at once in its own preference file, before the user
     * answers. Yes dismisses the dialog and closes the activity after a short delay; No cancels
     * the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        LayoutInflater inflater = getLayoutInflater();
        View customLayout = inflater.inflate(R.layout.dialog_exit_app_2, null);
        CheckBox cbNeverShowAgain = (CheckBox) customLayout.findViewById(R.id.cb_never_show_again);
        cbNeverShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences exitAppPreferences = getSharedPreferences("com.dailyforecast.weather.EXIT_APP_PREF",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = exitAppPreferences.edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });
        builder.setView(customLayout);
        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialogExitApp.dismiss();
                finishApplication();
            }
        });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialogExitApp = builder.create();
        dialogExitApp.show();
    }

    /**
     * Posts finish to run 150 ms later on the calling thread's looper.
     */
    private void finishApplication() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * Serves as the toolbar's navigation button. Offline with an empty saved list it only shows a
     * toast. With back-stack entries it pops one and restores the home views; with none it opens
     * or closes the drawer.
     */
    public void onNavigationDrawClick() {
        try {
            if (!Utils.isNetworkConnected(this) && Preference.getAndress(this.getContext()) != null
                    && Preference.getAndress(this.getContext()).size() == 0) {
                Toast.makeText(getContext(), R.string.txt_detele_back, Toast.LENGTH_LONG).show();
            } else {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

                    // The flags are cleared only when Const.countAds is 1, 5, 9, 13 and so on. For
                    // 9, both 9 > 4 and 9 % 4 == 1 hold; for 6, neither the first clause nor the
                    // equality checks hold.
                    if (Const.isDay && (Const.countAds > 4 && Const.countAds % 4 == 1
                            || Const.countAds == 1 || Const.countAds == 5)) {
                        Const.isDay = false;
                    }

                    if (Const.isHour && (Const.countAds > 4 && Const.countAds % 4 == 1
                            || Const.countAds == 1 || Const.countAds == 5)) {
                        Const.isHour = false;
                    }

                    getSupportFragmentManager().popBackStack();
                    viewPager.setVisibility(View.VISIBLE);
                    rlOptionHome.setVisibility(View.VISIBLE);
                    ivBackGroundHome.setBackgroundResource(backGroundHome);
                    Utils.showOrHideKeyboard(MainActivity.this, false);

                    // popBackStack is asynchronous, so this count still includes the entry being
                    // popped. Example: two entries before the pop give 2, so the back icon stays
                    // because one screen remains. One entry gives 1, so the home state is restored
                    // and the drawer is unlocked.
                    if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                        changeToobarIcon(getResources().getDrawable(R.drawable.ic_back));
                    } else {
                        NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        chageUIToolbar(false);
                        changeToobarIcon(getResources().getDrawable(R.drawable.ic_menu));
                        checkEnableButtonLocation();
                        setTitleToolbar(mTitle);
                        enableTextTitle(false);
                        rlOptionHome.setVisibility(View.VISIBLE);
                    }
                } else if (NavigationDrawerFragment.mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.mDrawerLayout.closeDrawer(NavigationDrawerFragment.mFragmentContainerView);
                } else {
                    NavigationDrawerFragment.mDrawerLayout.openDrawer(NavigationDrawerFragment.mFragmentContainerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item 0 opens the address list when online, locking the drawer closed as the title click
     * does. Item 1 selects pager position 1, the first entry. Other positions do nothing.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        switch (position) {
            case 0:
                if (Utils.isNetworkConnected(this)) {
                    startActivityForResult(new Intent(this, MyLocationActivity.class), REQUEST_MY_LOCATION);
                    NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showSettingsNetwork();
                }
                break;

            case 1:
                viewPager.setCurrentItem(1);
                break;

            default:

                break;
        }
    }

    /**
     * Works like drawer item 0 but without the network check.
     */
    public void startMyLocationActivity() {
        startActivityForResult(new Intent(this, MyLocationActivity.class), REQUEST_MY_LOCATION);
        NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * true makes the location area and the title untappable; false makes them tappable again.
     */
    public void enableTextTitle(boolean isBack) {
        if (isBack) {
            llLocation.setClickable(false);
            llTitleToolbar.setClickable(false);
        } else {
            llLocation.setClickable(true);
            llTitleToolbar.setClickable(true);
        }
    }

    /**
     * Keeps the advertisement entry last: an existing one is moved to the end, otherwise a new one
     * titled R.string.txt_advertisement is appended. Only the first advertisement entry found is
     * moved. Example: [A, Ad, B] becomes [A, B, Ad], [A, B] becomes [A, B, Ad], and an empty list
     * becomes [Ad].
     */
    private void addAdsToListAddress(ArrayList<Address> addressList) {
        if (addressList == null) {
            try {
                addressList = new ArrayList<>();
            } catch (Exception e) {
                DebugLog.loge(e);
                return;
            }
        }
        // move the existing ad entry to the end, or append a new one
        Address addressAd = null;
        for (int i = 0; i < addressList.size(); i++) {
            Address address = addressList.get(i);
            if (address.isAdView()) {
                addressAd = address;
                addressList.remove(i);
                break;
            }
        }
        if (addressAd != null) {
            addressList.add(addressAd);
        } else {
            addressList.add(new Address(getString(R.string.txt_advertisement), true));
        }
    }

    /**
     * Called when the lock state changes, including from the drawer fragment registered in init;
     * only the home lock icon is updated.
     */
    @Override
    public void onStateLock(boolean isLocked, String action) {
        if (isLocked) {
            ivLockHome.setImageResource(R.drawable.ic_lock_home);
        } else {
            ivLockHome.setImageResource(R.drawable.ic_unlock_home);
        }
    }
}
