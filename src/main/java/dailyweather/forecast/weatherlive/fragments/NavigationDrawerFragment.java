/*
 * Builds the app's navigation drawer: a panel of menu rows and settings toggles that save choices
 * through PreferenceHelper, schedule notification alarms, start or stop the lock screen service
 * and show interstitial ads. onCreate prepares two interstitial ads and registers an unlock
 * receiver. onCreateView inflates the layout and initDrawer wires the rows and toggles. The host
 * activity supplies the DrawerLayout and toolbar through setUpNavigationDrawer, and until then the
 * static drawer fields are null. Row choices reach the host through NavigationDrawerCallbacks, and
 * lock state moves both ways through OnStateLockScreenListener.
 */
package dailyweather.forecast.weatherlive.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.gson.reflect.TypeToken;

import dailyweather.forecast.weatherlive.MainActivity;
import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.activities.Activity_PrivacyPolicy;
import dailyweather.forecast.weatherlive.activities.NewsActivity;
import dailyweather.forecast.weatherlive.activities.WD_const;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Settings;
import dailyweather.forecast.weatherlive.service.AlarmService;
import dailyweather.forecast.weatherlive.service.NotificationService;
import dailyweather.forecast.weatherlive.service.ServiceLockScreen;
import dailyweather.forecast.weatherlive.utils.CheckPermissions;
import dailyweather.forecast.weatherlive.utils.NotificationUtils;
import dailyweather.forecast.weatherlive.utils.Utils;
import dailyweather.forecast.weatherlive.weather.Const;
import dailyweather.forecast.weatherlive.weather.OnStateLockScreenListener;
import dailyweather.forecast.weatherlive.widgets.WidgetsProvider;

import java.lang.reflect.Type;
import java.util.Calendar;

/**
 * Handles its own row clicks and registers itself with MainActivity as a lock state listener, so
 * the lock toggle can follow changes made outside the drawer.
 */
public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener, OnStateLockScreenListener {

    /**
     * Holds the action string last passed to onStateLock.
     */
    private String tag;
    /**
     * Bundle key that carries the selected position across recreation: written in
     * onSaveInstanceState, read in onCreate.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Action passed with onStateLock when the lock change starts from this drawer's toggle or
     * dialog.
     */
    private static final String LOCK_SETTINGS = "LOCK_SETTINGS";
    /**
     * Default-preferences key set to true the first time the drawer is opened.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Host activity, cast in onAttach and cleared in onDetach; selectItem skips the callback while
     * it is null.
     */
    private NavigationDrawerCallbacks mCallbacks;
    /**
     * Static, so every instance of this fragment shares the last toggle, layout and container view
     * set by setUpNavigationDrawer.
     */
    private static ActionBarDrawerToggle mDrawerToggle;
    public static DrawerLayout mDrawerLayout;
    public static View mFragmentContainerView;
    private View view;
    /**
     * Set in onCreate; the receiver is registered and unregistered on this same activity object.
     */
    private MainActivity home;
    /**
     * Google interstitial; AdClosedListener reloads it after every close so the next show has an
     * ad ready.
     */
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    /**
     * Facebook interstitial; InterstitialListener reloads it after every dismissal.
     */
    private InterstitialAd interstitialAd;
    private NotificationUtils notificationsUtils;
    /**
     * Set through addListenerSateLockScreen; LockScreenCheckListener and LockTurnOffListener call
     * it directly, so it must be set before the user changes the lock toggle.
     */
    private OnStateLockScreenListener onStateLockScreenListener;
    /**
     * Created with the fragment so the same object registered in onCreate can be unregistered in
     * onDestroy.
     */
    private BroadcastReceiver broadcastReceiverUnLock = new UnlockReceiver();
    private boolean mUserLearnedDrawer;
    /**
     * Starts at 1, the position that the Home row selects.
     */
    private int mCurrentSelectedPosition = 1;
    private ToggleButton tgLockScreen;
    private ToggleButton tgNotifi;
    private ToggleButton tgNotifiSecond;

    /**
     * Builds a fresh request and loads it into the Google interstitial; it runs at creation and
     * after each close.
     */
    private void requestNewInterstitial() {
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Stores the listener for later lock changes, and shows the Facebook interstitial if one has
     * loaded by then.
     */
    public void addListenerSateLockScreen(OnStateLockScreenListener onStateLockScreenListener) {
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
        this.onStateLockScreenListener = onStateLockScreenListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Toggles are re-read on every resume so changes made while the fragment was paused are
        // shown. setChecked fires the listeners set in initDrawer when the value changes, but the
        // lock listener acts only after a touch, so this line never opens the dialog.
        tgLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        // The notification flag is stored as text: only "true", in any case, reads as checked, and
        // a missing value reads as false.
        tgNotifi.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        tgNotifiSecond.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_SECOND", getActivity()));
        tgLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Google ad object is created even when ads are inactive, because click handlers call
        // isLoaded on it without a check.
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(getContext());
        if (WD_const.isActive_adMob) {
            // Setup failures are swallowed so a bad ad configuration cannot stop the fragment from
            // being created.
            try {
                mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
                mInterstitialAd.setAdListener(new AdClosedListener());
                requestNewInterstitial();
            } catch (Exception e) {

            }
        }
        // Created in every case for the same reason: several handlers call isAdLoaded on it
        // directly.
        interstitialAd = new InterstitialAd(getContext(), WD_const.FB_INTRESTITIAL_AD_PUB_ID);
        if (WD_const.isActive_adMob) {
            try {
                interstitialAd.setAdListener(new InterstitialListener());
                interstitialAd.loadAd();
            } catch (Exception e) {

            }
        }
        notificationsUtils = new NotificationUtils(getContext());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read once here; onDrawerOpened flips it to true and saves it.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            // Replaces the default position of 1 with the value saved before recreation.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        // The host must be a MainActivity, or this cast throws ClassCastException.
        home = (MainActivity) getActivity();
        // Unlock broadcasts with this action make UnlockReceiver refresh the lock and notification
        // toggles.
        home.registerReceiver(broadcastReceiverUnLock, new IntentFilter("com.dailyforecast.weather.unlock"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the activity would keep delivering
        // to a destroyed fragment.
        home.unregisterReceiver(broadcastReceiverUnLock);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the field before initDrawer runs, because initDrawer finds every child through
        // this view.
        view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        initDrawer();
        // From here on MainActivity can push lock changes into onStateLock.
        home.addLockHomeListener(this);
        return view;
    }

    /**
     * Binds the rows and toggles, sets their starting states and only then attaches the change
     * listeners. That order keeps the initial setChecked calls from saving values, scheduling
     * alarms or showing ads.
     */
    public void initDrawer() {
        // If the package lookup fails, the version text stays as the layout defines it.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            ((TextView) view.findViewById(R.id.tv_version)).setText(getResources().getString(R.string.app_version) + " " + version);
        } catch (Exception e) {

        }
        LinearLayout llNavigationMenu = (LinearLayout) view.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) view.findViewById(R.id.llHome);
        LinearLayout llShare = (LinearLayout) view.findViewById(R.id.llShare);
        LinearLayout llRate = (LinearLayout) view.findViewById(R.id.llRate);
        LinearLayout llMoreApp = (LinearLayout) view.findViewById(R.id.llMoreApp);
        LinearLayout llNews = (LinearLayout) view.findViewById(R.id.llNews);
        // The Rate, More apps, Remove ads and Weather live rows are hidden but still get click
        // listeners, so showing them again is enough to make their handlers run.
        llRate.setVisibility(View.GONE);
        llMoreApp.setVisibility(View.GONE);
        LinearLayout llLocation = (LinearLayout) view.findViewById(R.id.llLocation);
        LinearLayout llRemoveAds = (LinearLayout) view.findViewById(R.id.llRemoveAds);
        LinearLayout llWeatherLive = (LinearLayout) view.findViewById(R.id.llWeatherLive);

        llRemoveAds.setVisibility(View.GONE);
        llWeatherLive.setVisibility(View.GONE);
        // The temperature, distance and time format toggles are local; only their listeners keep
        // references to them.
        ToggleButton tgTemperature = (ToggleButton) view.findViewById(R.id.tgTemperature);
        ToggleButton tgDistance = (ToggleButton) view.findViewById(R.id.tgDistance);
        ToggleButton tgTimeFormat = (ToggleButton) view.findViewById(R.id.tg_time_format_menu);
        tgLockScreen = (ToggleButton) view.findViewById(R.id.tg_lock_screen);
        tgNotifi = (ToggleButton) view.findViewById(R.id.tg_alarm);
        tgNotifiSecond = (ToggleButton) view.findViewById(R.id.tg_notifi_second);

        llLocation.setOnClickListener(this);
        llNavigationMenu.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llRemoveAds.setOnClickListener(this);
        llWeatherLive.setOnClickListener(this);
        llNews.setOnClickListener(this);
        view.findViewById(R.id.llPrivacyPolicy).setOnClickListener(this);

        // The TypeToken subclass keeps Settings as a runtime Type, which PreferenceHelper needs to
        // rebuild the stored object.
        Type type = new SettingsTypeToken().getType();
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", type, getContext());
        // KEY_REMEMBER chooses where starting states come from: the string preferences when it
        // reads "true", otherwise the saved Settings object. When it is false, the three unit
        // listeners below only show an ad and save nothing.
        final boolean isSettings = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // tgNotifi stays clickable only if system notifications are enabled at this moment. The
        // checked state of tgNotifiSecond set here is replaced by either branch below.
        if (notificationsUtils.isNotificationEnabled()) {
            tgNotifi.setClickable(true);
            tgNotifiSecond.setChecked(true);
        } else {
            tgNotifi.setClickable(false);
            tgNotifiSecond.setChecked(false);
        }
        if (isSettings) {
            tgTimeFormat.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TIME_FORMAT", getActivity())));
            tgTemperature.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", getActivity())));
            tgDistance.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DISTANCE", getActivity())));
            tgNotifi.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
            tgNotifiSecond.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_SECOND", getActivity()));
            tgLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            // This branch needs a stored KEY_SETTINGS object, since it reads fields from settings
            // directly.
            tgTimeFormat.setChecked(settings.isTimeFormat);
            tgTemperature.setChecked(settings.isTemperature);
            tgDistance.setChecked(settings.isDistance);
            tgNotifi.setChecked(settings.isNotifi);
            tgNotifiSecond.setChecked(settings.isNotifiSecond);
            tgLockScreen.setChecked(settings.isLockScreen);
        }

        // Saves the temperature unit as "true" or "false", refreshes the half-hour notification,
        // tells temperature observers and then shows the Google interstitial if loaded.
        tgTemperature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isSettings) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "false", getActivity());
                    }
                    // Cancelling first clears the posted notification and its alarm, so the
                    // restart posts one notification in the new unit.
                    if (tgNotifiSecond.isChecked()) {
                        cancelNotificationSecond();
                        startNotificationSecond();
                    }
                    Const.publisherTemPerature.notifyObservers();
                }
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });

        // Same pattern for distance, but it shows the Facebook interstitial instead.
        tgDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isSettings) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_DISTANCE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_DISTANCE", "false", getActivity());
                    }
                    Const.publisherDistance.notifyObservers();
                }
                if (interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                }
            }
        });

        // Besides saving and notifying observers, a time format change refreshes the home widgets
        // and the half-hour notification.
        tgTimeFormat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isSettings) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_TIME_FORMAT", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_TIME_FORMAT", "false", getActivity());
                    }
                    Const.publisherTimeFormat.notifyObservers();
                    updateWidget();
                    if (tgNotifiSecond.isChecked()) {
                        // Starting again without cancelling still leaves one alarm, since
                        // setRepeating with an equal PendingIntent replaces the earlier schedule.
                        startNotificationSecond();
                    }
                }
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });

        // A touch comes before the checked change it causes, so the touch listener can mark the
        // change as made by the user. Changes made with setChecked from onResume, the receiver or
        // onStateLock arrive without that mark.
        tgLockScreen.setOnTouchListener(new LockScreenTouchListener());
        tgLockScreen.setOnCheckedChangeListener(new LockScreenCheckListener());
        tgNotifi.setOnCheckedChangeListener(new NotificationCheckListener());
        tgNotifiSecond.setOnCheckedChangeListener(new NotificationSecondCheckListener());
    }

    /**
     * Shows a toast, starts the lock screen service and, if phone state access is not yet granted,
     * asks for it.
     */
    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_SHORT).show();
        getActivity().startService(new Intent(getActivity(), ServiceLockScreen.class));
        if (!CheckPermissions.getInstant().checkAccessPhoneStatePermission(getContext())) {
            CheckPermissions.getInstant().requestPhoneStatePermission(getContext());
        }
    }

    /**
     * The dialog cannot be dismissed, so the user has to choose either Keep or Turn off.
     */
    private void showMenuKeepLock() {
        AlertDialog.Builder a_builder = new AlertDialog.Builder(getContext());
        a_builder.setMessage(R.string.txt_off_lock_screen);
        a_builder.setPositiveButton(getString(R.string.txt_turn_off), new LockTurnOffListener());
        a_builder.setNegativeButton(getString(R.string.txt_keep), new LockKeepListener());
        a_builder.setCancelable(false);
        a_builder.show();
    }

    /**
     * Does nothing until setUpNavigationDrawer has supplied the layout.
     */
    private void closeDraw() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * Asks every placed WidgetsProvider instance to reload the data of its adapter_view_flipper
     * collection; with no widgets placed the id array is empty.
     */
    private void updateWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
        ComponentName thisAppWidgetComponentNam = new ComponentName(getContext()
                .getPackageName(), WidgetsProvider.class.getName());
        int[] thisAppWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentNam);
        appWidgetManager.notifyAppWidgetViewDataChanged(thisAppWidgetIds, R.id.adapter_view_flipper);
    }

    /**
     * Every row closes the drawer. Home selects position 1 and Location selects position 0 through
     * the host callback, and some rows also show an interstitial.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llHome:
                selectItem(1, true);
                closeDraw();
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                break;
            case R.id.llShare:
                closeDraw();
                Utils.shareApps(getActivity());
                break;
            case R.id.llNews:
                closeDraw();
                startActivity(new Intent(getContext(), NewsActivity.class));
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                break;
            case R.id.llPrivacyPolicy:
                closeDraw();
                startActivity(new Intent(getContext(), Activity_PrivacyPolicy.class));
                break;
            case R.id.llLocation:
                closeDraw();
                // Uses mDrawerLayout without a null check, so setUpNavigationDrawer must have run.
                // The drawer stays locked closed until some code sets another lock mode.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                if (interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                }
                break;
            case R.id.llRate:
                closeDraw();
                rateApps();
                break;
            case R.id.llMoreApp:
                closeDraw();
                moreApps();
                break;
            case R.id.llRemoveAds:
                closeDraw();
                getFullVersionApps();
                break;
            case R.id.llWeatherLive:
                closeDraw();
                getWeatherLiveApps();
                break;
        }
    }

    /**
     * The market URI opens the store app. If no activity handles it, ActivityNotFoundException
     * leads to the same page on the web. The three methods below use the same fallback.
     */
    private void getFullVersionApps() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dailyforecast.forecastpro")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dailyforecast.forecastpro")));
        }
    }

    private void getWeatherLiveApps() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dailyforecast.weather.live")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dailyforecast.weather.live")));
        }
    }

    private void rateApps() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dailyforecast.weather")));
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dailyforecast.weather")));
        }
    }

    private void moreApps() {
        try {
            startActivity(new
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=example+apps+studio")));
        } catch (ActivityNotFoundException ex) {
            startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/developer?id=example+apps+studio")));
        }
    }

    /**
     * Keeps the container view and layout in the static fields and builds the toggle that links
     * the toolbar to the drawer.
     */
    public void setUpNavigationDrawer(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment has been detached, when getActivity
                // would return null.
                if (!isAdded()) return;

                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) return;
                // Only the first opening writes the preference; later openings skip the write.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        // Posting defers the sync until the layout has been laid out, so the toggle matches the
        // drawer's real state; the indicator is turned off before syncing.
        mDrawerLayout.post(new DrawerSyncRunnable());
    }

    /**
     * Rethrows a failed cast with a message naming the interface the host must implement.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem cannot call into an activity the fragment has left.
        mCallbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button press to open or close the drawer; it needs
        // setUpNavigationDrawer to have run first.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the position, closes the drawer only when asked and the layout exists, and then
     * tells the host which position was chosen.
     */
    public void selectItem(int position, boolean closeDrawer) {
        mCurrentSelectedPosition = position;
        if (mDrawerLayout != null && closeDrawer) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onStateLock(boolean isLocked, String action) {
        // A change made here does not start or stop the service, because the lock listener acts
        // only after a touch.
        tgLockScreen.setChecked(isLocked);
        this.tag = action;
    }

    /**
     * Empty subclass so that getType returns Settings as a Type that keeps its generic information
     * at runtime.
     */
    class SettingsTypeToken extends TypeToken<Settings> {
    }

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Handles the unlock broadcast registered in onCreate. It reloads the lock and notification
     * toggles from their preferences.
     */
    class UnlockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // setChecked on tgNotifi fires NotificationCheckListener when the value changes, which
            // schedules or cancels the daily alarms again.
            tgLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
            tgNotifi.setChecked(Boolean.parseBoolean(
                    PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        }
    }

    /**
     * Posted from setUpNavigationDrawer to hide the drawer indicator and sync the toggle once the
     * layout is ready.
     */
    class DrawerSyncRunnable implements Runnable {

        @Override
        public void run() {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            mDrawerToggle.syncState();
        }
    }

    /**
     * Keep puts the toggle back to checked. The listener's touch mark is already cleared, so it
     * does nothing besides a possible ad.
     */
    class LockKeepListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            tgLockScreen.setChecked(true);
        }
    }

    /**
     * Stops the service, saves the lock as off, tells the listener and leaves the toggle
     * unchecked, in that order.
     */
    class LockTurnOffListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
            onStateLockScreenListener.onStateLock(false, LOCK_SETTINGS);
            tgLockScreen.setChecked(false);
        }
    }

    /**
     * Only dismissal does any work: it loads another ad so the next isAdLoaded check can succeed.
     */
    class InterstitialListener implements InterstitialAdListener {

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
    }

    /**
     * Requests a new Google ad each time one closes, since a shown interstitial cannot be shown
     * again.
     */
    class AdClosedListener extends com.google.android.gms.ads.AdListener {

        @Override
        public void onAdClosed() {
            requestNewInterstitial();
        }

    }

    /**
     * Repeats every half hour starting now, waking the device. It also starts the service at once,
     * so a notification appears without waiting for the alarm.
     */
    private void startNotificationSecond() {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0,
                new Intent(getActivity(), NotificationService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    /**
     * Cancelling matches only an equal PendingIntent, here request code 0 for NotificationService
     * as used in startNotificationSecond. It then removes any posted notification.
     */
    private void cancelNotificationSecond() {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(getActivity(), 0,
                new Intent(getActivity(), NotificationService.class), PendingIntent.FLAG_CANCEL_CURRENT));
        NotificationManagerCompat.from(getContext()).cancel(NotificationService.NOTIFICATION_ID);
    }

    // Daily notifications at 6:00, 12:00 and 18:00
    private void startNotification() {
        // The distinct request codes keep three separate PendingIntents; with equal codes each
        // call would replace the previous alarm. cancelNotification cancels these same three
        // codes.
        startANotif(111, 6, 0, 0);
        startANotif(112, 12, 0, 0);
        startANotif(113, 18, 0, 0);
    }

    /**
     * Schedules AlarmService once a day at the given time, waking the device; request_code
     * separates this alarm from the others.
     */
    private void startANotif(int request_code, int hour, int min, int sec) {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), request_code,
                new Intent(getActivity(), AlarmService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // Today's hour, minute and second, or tomorrow's once passed: at 14:30, the 6:00 and 12:00
        // alarms first fire tomorrow.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DATE, 1);
        // After the first trigger the alarm repeats every INTERVAL_DAY from that time.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Rebuilds each of the three PendingIntents with its request code so AlarmManager can match
     * and cancel it.
     */
    private void cancelNotification() {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(
                Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(getActivity(), 111,
                intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(getActivity(), 112,
                intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(getActivity(), 113,
                intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    // Marks the next lock screen toggle change as made by the user
    class LockScreenTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (interstitialAd.isAdLoaded()) {
                interstitialAd.show();
            }
            Const.isCheckTgLockScreen = true;
            return false;
        }
    }

    /**
     * Acts only on user taps and clears the mark at once, so the next programmatic setChecked is
     * ignored. Unchecking asks for confirmation. Checking enables the lock only if overlay
     * permission is granted; otherwise it requests that permission and saves nothing.
     */
    class LockScreenCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (interstitialAd.isAdLoaded()) {
                interstitialAd.show();
            }
            if (Const.isCheckTgLockScreen) {
                Const.isCheckTgLockScreen = false;
                if (!isChecked) {
                    showMenuKeepLock();
                } else {
                    if (Utils.checkOverlayPermission(getActivity())) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                        onStateLockScreenListener.onStateLock(isChecked, LOCK_SETTINGS);
                        startLockScreen();
                    } else {
                        Utils.requestOverlayPermission(getActivity());
                    }
                }
            }
        }
    }

    /**
     * If system notifications are disabled, only a toast is shown: no alarms and no saved value,
     * though the toggle keeps its new position.
     */
    class NotificationCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
            if (notificationsUtils.isNotificationEnabled()) {
                if (isChecked) {
                    startNotification();
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", getActivity());
                } else {
                    cancelNotification();
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same flow for the half-hour notification, but this flag is saved as a boolean while
     * KEY_NOTIFICATION is saved as text.
     */
    class NotificationSecondCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
            if (notificationsUtils.isNotificationEnabled()) {
                if (isChecked) {
                    startNotificationSecond();
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_SECOND", true, getActivity());
                } else {
                    cancelNotificationSecond();
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_SECOND", false, getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        }
    }
}
