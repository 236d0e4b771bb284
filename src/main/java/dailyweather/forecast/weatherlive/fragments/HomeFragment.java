/*
 * Shows one address's weather: current conditions, today's sunrise, sunset and range, hourly and
 * daily lists, plus banner and interstitial ads. reLoadData either shows an ad page, or renders a
 * cached WeatherUpdate no older than 30 minutes, or calls request, which asks GetWeatherDataHelper
 * for data. Replies come back through onSuccess, onError, onFailure or onErrorResponse. onSuccess
 * parses the response, caches it in DataCache under the formatted address and hands it to
 * updateUI, which fills the views and rebuilds both adapters. updateTemperature, updateDistance
 * and updateTimeFormat redraw unit-dependent views from fields updateUI last set, and a
 * minute-tick receiver keeps the clock current.
 */
package dailyweather.forecast.weatherlive.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.activities.WD_const;
import dailyweather.forecast.weatherlive.adapters.AdapterWeatherDay;
import dailyweather.forecast.weatherlive.adapters.AdapterWeatherHour;
import dailyweather.forecast.weatherlive.database.DataCache;
import dailyweather.forecast.weatherlive.database.Preference;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.models.Weather.Currently;
import dailyweather.forecast.weatherlive.models.Weather.DataDay;
import dailyweather.forecast.weatherlive.models.Weather.DataHour;
import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.models.WeatherUpdate;
import dailyweather.forecast.weatherlive.network.GetWeatherDataHelper;
import dailyweather.forecast.weatherlive.network.TaskType;
import dailyweather.forecast.weatherlive.utility.DebugLog;
import dailyweather.forecast.weatherlive.utility.UtilsLib;
import dailyweather.forecast.weatherlive.utils.Utils;
import dailyweather.forecast.weatherlive.weather.OnMenuClickListener;
import dailyweather.forecast.weatherlive.weather.OnMenuTouchListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * The fragment is its own click, refresh, menu-click and menu-touch listener, and updateUI passes
 * it twice to each list adapter, so row clicks and touches come back to onClick(View, boolean) and
 * onTouch.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, OnMenuClickListener, OnMenuTouchListener {

    /**
     * Static, so it is shared by every HomeFragment instance. setRemoveLocation appends formatted
     * addresses, duplicates included, and reLoadData removes one occurrence each time that address
     * is drawn from cache.
     */
    private static List<String> locationToRefresh = new ArrayList<>();
    private AdView banner_adView;
    /**
     * A single final instance, so the remove-then-add in updateUI always refers to the same
     * listener object instead of stacking new ones.
     */
    private final UpdateScrollListener updateScrollListener = new UpdateScrollListener();
    private AdapterWeatherDay dayAdapter;
    private GetWeatherDataHelper weatherDataHelper;
    private AdapterWeatherHour hourAdapter;
    private InterstitialAd interstitialAd;
    /**
     * Set by reLoadData; when true, updateUI also saves the rendered entity to preferences under
     * KEY_ADD_DATABASE_WEATHER.
     */
    private boolean isPageFirst;
    private ImageView ivPrecipType;
    private ImageView ivRateHome;
    private ImageView ivShareHome;
    private ImageView ivWeatherHome;
    private LinearLayout llAddToLocation;
    private RelativeLayout llAdview;
    private LinearLayout llHomeWeather;
    private LinearLayout llNativeHome;
    private LinearLayout ll_fb_native;
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    /**
     * Time zone of the last rendered entity. It stays null until updateUI runs, and
     * updateTimeFormat checks it before reading arrDataDay.
     */
    private String mTimezone;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerViewDay;
    private RecyclerView recyclerViewHour;
    private ScrollView scrollPageAds;
    private ScrollView scrollWeather;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvCloudCoverHome;
    private TextView tvDate;
    private TextView tvDewPointHome;
    private TextView tvHour;
    private TextView tvHumidityHome;
    private TextView tvMaxTemperature;
    private TextView tvMinTemperature;
    private TextView tvPrecipitationHome;
    private TextView tvPressureHome;
    private TextView tvSpeed;
    private TextView tvSummary;
    private TextView tvSunriseHome;
    private TextView tvSunsetHome;
    private TextView tvTemperrature;
    private TextView tvTypeTemperrature;
    private TextView tvTypeTime;
    private TextView tvWind;
    private TextView tvWindSpeed;
    private TextView tvWindchillHome;
    private View view;
    private ArrayList<DataDay> arrDataDay = new ArrayList<>();
    private ArrayList<DataHour> arrDataHour = new ArrayList<>();
    private Calendar calendar = Calendar.getInstance();
    /**
     * First entry of the daily list from the last updateUI, the source of the min and max
     * temperatures; before any update it is an empty DataDay.
     */
    private DataDay dataDay = new DataDay();
    /**
     * Clock time of the last reLoadData on the weather page, used as "now" in the 30-minute cache
     * age check.
     */
    private long lastReloadMillis = 0;
    private Address mAddress = new Address();
    /**
     * Current conditions from the last updateUI; the update* methods read it to redraw text for
     * the current unit and format settings.
     */
    private Currently mCurrently = new Currently();
    /**
     * Registered in onCreateView for the per-minute time tick and unregistered in onDestroy.
     */
    private BroadcastReceiver receiverClock = new ClockReceiver();
    private WeatherEntity weatherEntity = new WeatherEntity();

    /**
     * Each touch on the weather scroll view lets the refresh layout intercept again; returning
     * false leaves the event for the scroll view itself.
     */
    class InitTouchListener implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            HomeFragment.this.swipeRefreshLayout.requestDisallowInterceptTouchEvent(false);
            return false;
        }
    }

    /**
     * Pull-to-refresh is enabled only while the weather scroll view sits at its top (scrollY 0),
     * so a downward drag in the middle of the page scrolls the content instead of refreshing. init
     * adds this listener once.
     */
    class InitScrollListener implements ViewTreeObserver.OnScrollChangedListener {
        public void onScrollChanged() {
            if (HomeFragment.this.scrollWeather.getScrollY() == 0) {
                HomeFragment.this.swipeRefreshLayout.setEnabled(true);
            } else {
                HomeFragment.this.swipeRefreshLayout.setEnabled(false);
            }
        }
    }

    class RateAppsClickListener implements View.OnClickListener {
        public void onClick(View view) {
            HomeFragment.this.rateApps();
        }
    }

    class ShareAppsClickListener implements View.OnClickListener {
        public void onClick(View view) {
            Utils.shareApps(HomeFragment.this.getActivity());
        }
    }

    /**
     * Opens the location screen through the hosting activity.
     */
    class MyLocationClickListener implements View.OnClickListener {
        public void onClick(View view) {
            HomeFragment.this.mainActivity.startMyLocationActivity();
        }
    }

    /**
     * Returning false keeps the touch flowing to the scroll view; only the refresh layout's
     * intercept permission changes.
     */
    class AllowInterceptTouchListener implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            HomeFragment.this.swipeRefreshLayout.requestDisallowInterceptTouchEvent(false);
            return false;
        }
    }

    /**
     * Asks the refresh layout not to intercept the gesture this touch starts; returning false
     * leaves the event to the scroll view.
     */
    class DisallowInterceptTouchListener implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            HomeFragment.this.swipeRefreshLayout.requestDisallowInterceptTouchEvent(true);
            return false;
        }
    }

    /**
     * Same top-only rule as InitScrollListener; this is the instance updateUI registers on the
     * weather scroll view.
     */
    class UpdateScrollListener implements ViewTreeObserver.OnScrollChangedListener {
        public void onScrollChanged() {
            if (HomeFragment.this.scrollWeather.getScrollY() == 0) {
                HomeFragment.this.swipeRefreshLayout.setEnabled(true);
            } else {
                HomeFragment.this.swipeRefreshLayout.setEnabled(false);
            }
        }
    }

    /**
     * ACTION_TIME_TICK fires once a minute, and each tick rewrites the clock text in the
     * location's time zone.
     */
    class ClockReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            HomeFragment.this.setTimeClock();
        }
    }

    /**
     * Only dismissal is handled: it loads another ad so one can be ready for a later show. Errors
     * and all other events are ignored.
     */
    class InterstitialListener implements InterstitialAdListener {
        public void onError(Ad ad, AdError adError) {
        }

        public void onAdLoaded(Ad ad) {
        }

        public void onAdClicked(Ad ad) {
        }

        public void onInterstitialDismissed(Ad ad) {
            interstitialAd.loadAd();
        }

        public void onInterstitialDisplayed(Ad ad) {
        }

        public void onLoggingImpression(Ad ad) {
        }
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(
                "SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();

        this.mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Stores the address as a Serializable and the first-page flag in the arguments bundle;
     * onCreateView reads the address back under the same "Address" key, so the two must match.
     */
    public static HomeFragment newIntances(Address address, boolean isFirst) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", isFirst);
        args.putSerializable("Address", address);
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Dismisses the dialog if it is showing and drops the reference; once the field is null,
     * further calls do nothing.
     */
    private void closeLoadingView() {
        if (this.progressDialog != null) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            this.progressDialog = null;
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated first because the banner container lookup below and init both read this.view.
        view = inflater.inflate(R.layout.fragment_home, container, false);

        /**  Banner ad at the top */
        banner_adView = new AdView(getContext(), WD_const.FB_BANNER_PUB_ID, AdSize.BANNER_HEIGHT_50);
        // Add the banner_adView to the layout
        LinearLayout adContainer = (LinearLayout) view.findViewById(R.id.banner_container);
        // The banner is built in code, added to the layout container and then loaded;
        // onDestroyView destroys it.
        adContainer.addView(banner_adView);
        // Request an ad
        banner_adView.loadAd();


        // Initializes the joda-time-android library with this context before any data is rendered.
        JodaTimeAndroid.init(getContext());

        // Created even when isActive_adMob is false, so showInterstitial can always call isLoaded
        // on it. Only the flag-on path sets an ad unit and starts a load.
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(getContext());
        if (WD_const.isActive_adMob) {
            try {
                mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
                mInterstitialAd.loadAd(adRequest);
                showInterstitial();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The second interstitial gets its listener only under the same flag; that listener
        // reloads the ad after each dismissal.
        interstitialAd = new InterstitialAd(getContext(), WD_const.FB_INTRESTITIAL_AD_PUB_ID);

        if (WD_const.isActive_adMob) {
            try {
                // Set the AdListener.
                interstitialAd.setAdListener(new InterstitialListener());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Binds all view fields; every later method that writes to a view depends on this having
        // run.
        this.init();
        // The lock-home text is hidden when more than three addresses are stored and shown
        // otherwise, including when none are. Example: four saved addresses hide it, three show
        // it.
        if ((Preference.getAndress(getContext()) != null) && (Preference.getAndress(getContext()).size() > 3)) {
            this.mainActivity.getTvLockHome().setVisibility(View.GONE);
        } else {
            this.mainActivity.getTvLockHome().setVisibility(View.VISIBLE);
        }
        // The address from newIntances replaces the default empty Address.
        this.mAddress = (Address) getArguments().getSerializable("Address");
        this.weatherDataHelper = new GetWeatherDataHelper(this);
        // ACTION_TIME_TICK can only be received by a receiver registered at runtime, as here.
        getContext().registerReceiver(this.receiverClock, new IntentFilter(Intent.ACTION_TIME_TICK));
        return this.view;
    }

    /**
     * Shows the gms interstitial only if a load has finished; otherwise the call does nothing.
     * After showing it, the method installs a listener that starts a fresh load when the ad
     * closes, so a later call can show again.
     */
    private void showInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {

                mInterstitialAd.loadAd(new AdRequest.Builder().build());

            }

        });
        }
    }

    /**
     * Accepts any number of formatted addresses and keeps duplicates; a call with no arguments
     * adds nothing.
     */
    public static void setRemoveLocation(String... addresses) {
        for (String address : addresses) {
            locationToRefresh.add(address);
        }
    }

    /**
     * Shows the given address, choosing between the ad layout and the weather page, and between
     * cached and fresh data.
     */
    public void reLoadData(Address address, boolean isPageFirst) {
        this.mAddress = address;
        this.isPageFirst = isPageFirst;

        final boolean isAdView = this.mAddress.isAdView();
        if ((Preference.getAndress(getContext()) != null) && (Preference.getAndress(getContext()).size() > 3)) {
            this.mainActivity.getTvLockHome().setVisibility(View.GONE);
        } else {
            this.mainActivity.getTvLockHome().setVisibility(View.VISIBLE);

        }
        this.mainActivity.setTitleToolbar(this.mAddress.getFormatted_address() );

        // Ad pages show the ad layout and skip all weather loading.
        if (isAdView) {
            this.llHomeWeather.setVisibility(View.GONE);
            this.llAdview.setVisibility(View.VISIBLE);
            this.scrollPageAds.fullScroll(View.FOCUS_UP);
        } else {
            this.llHomeWeather.setVisibility(View.VISIBLE);
            this.llAdview.setVisibility(View.GONE);
            this.scrollWeather.fullScroll(View.FOCUS_UP);
            WeatherUpdate cachedUpdate = null;
            // Any failure while reading or casting the cache entry leaves cachedUpdate null and is
            // treated as a cache miss.
            try {
                cachedUpdate = DataCache.getInstance().get(this.mAddress.getFormatted_address());
            } catch (Exception e) {
            }

            this.lastReloadMillis = System.currentTimeMillis();
            // A cache miss, or an entry older than 30 minutes (1,800,000 ms), triggers a network
            // request. Example: data cached at 10:00 and reloaded at 10:31 is 31 minutes old, so
            // request runs; reloaded at 10:29, the cache is shown.
            if (cachedUpdate == null) {
                request();
            } else if (this.lastReloadMillis - cachedUpdate.getTime() > 1000 * 60 * 30) { // cached data older than 30 minutes
                request();
            } else {
                // Cache hit: the background and views come from the cached entity, with no request
                // and no progress dialog.
                this.mainActivity.setBackGroundHomeWeather(Utils.getBackground(cachedUpdate.getWeatherData().getCurrently().getIcon()));
                updateUI(cachedUpdate.getWeatherData());
                // List.remove(Object) removes only the first match, so an address added twice
                // needs two cache hits to clear.
                if (locationToRefresh.contains(this.mAddress.getFormatted_address())) {
                    locationToRefresh.remove(this.mAddress.getFormatted_address());
                }
            }
        }
    }

    /**
     * Requires the address, its geometry and its location to be non-null; otherwise nothing is
     * requested. Any exception in the body is swallowed.
     */
    private void request() {
        if (!(this.mAddress == null || this.mAddress.getGeometry() == null || this.mAddress.getGeometry().getLocation() == null)) {
            double longitude = this.mAddress.getGeometry().getLocation().getLng();
            double latitude = this.mAddress.getGeometry().getLocation().getLat();
            long updatedTime = 0;
            try {
                if (Utils.isNetworkConnected(getContext())) {
                    try {
                        // Passes the cached entity's updated time to the helper, or 0 when there
                        // is no usable cache entry, since any failure here is ignored.
                        updatedTime = ((WeatherUpdate)DataCache.getInstance().get(mAddress.getFormatted_address())).getWeatherData().getUpdatedTime();
                    } catch (Exception e) {}

                    // The progress dialog is shown before the call; onSuccess, onError and
                    // onFailure dismiss it through Utils.dismissCurrentDialog.
                    Utils.showProgress(getContext(), getContext().getString(R.string.alert_loading_data));
                    this.weatherDataHelper.getWeatherData(latitude, longitude, updatedTime);
                    // Returning here means the offline branch below runs only when there is no
                    // network.
                    return;
                }
                // Offline: default background, refresh spinner stopped, and a network toast.
                this.mainActivity.setBackGroundHomeWeather(R.drawable.bg1);
                this.swipeRefreshLayout.setRefreshing(false);
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network));
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Shows the spinner before requesting; the response handlers or request's offline branch turn
     * it off again.
     */
    public void onRefresh() {
        this.swipeRefreshLayout.setRefreshing(true);
        request();
        this.mainActivity.clickLocation(true);
    }

    /**
     * Looks up every view field from this.view and wires clicks and scroll behaviour. It must run
     * after the view is inflated.
     */
    public void init() {
        this.llAddToLocation = (LinearLayout) this.view.findViewById(R.id.ll_click_location);
        this.llAddToLocation.setOnClickListener(new MyLocationClickListener());
        this.llNativeHome = (LinearLayout) this.view.findViewById(R.id.ll_native_home_page);
        this.llHomeWeather = (LinearLayout) this.view.findViewById(R.id.ll_home_weather);
        this.llAdview = (RelativeLayout) this.view.findViewById(R.id.ll_adsview);
        this.llHomeWeather.setVisibility(View.VISIBLE);
        this.swipeRefreshLayout = (SwipeRefreshLayout) this.view.findViewById(R.id.swipe_refresh_layout);
        this.swipeRefreshLayout.setOnRefreshListener(this);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.red_strip);
        this.scrollWeather = (ScrollView) this.view.findViewById(R.id.scrollWeather);
        this.scrollPageAds = (ScrollView) this.view.findViewById(R.id.scroll_page_ads);
        this.tvTypeTime = (TextView) this.view.findViewById(R.id.tv_type_time);
        this.tvDate = (TextView) this.view.findViewById(R.id.tvDate);
        this.tvHour = (TextView) this.view.findViewById(R.id.tvHour);
        this.tvTemperrature = (TextView) this.view.findViewById(R.id.tvTemperature);
        this.tvTypeTemperrature = (TextView) this.view.findViewById(R.id.tvTypeTemperature);
        this.tvMaxTemperature = (TextView) this.view.findViewById(R.id.tvMaxTemperature);
        this.tvMinTemperature = (TextView) this.view.findViewById(R.id.tvMinTemperature);
        this.tvWindSpeed = (TextView) this.view.findViewById(R.id.tvWindSpeed);
        this.tvWind = (TextView) this.view.findViewById(R.id.tvWind);
        this.tvSpeed = (TextView) this.view.findViewById(R.id.tvSpeed);
        this.tvSummary = (TextView) this.view.findViewById(R.id.tvSummary);
        this.ivPrecipType = (ImageView) this.view.findViewById(R.id.ivPrecipType);
        this.tvHumidityHome = (TextView) this.view.findViewById(R.id.tvHumidity);
        this.tvPrecipitationHome = (TextView) this.view.findViewById(R.id.tvPrecipitation);
        this.tvWindchillHome = (TextView) this.view.findViewById(R.id.tvWillHome);
        this.tvSunriseHome = (TextView) this.view.findViewById(R.id.tvSunrise);
        this.tvDewPointHome = (TextView) this.view.findViewById(R.id.tvDewPoint);
        this.tvCloudCoverHome = (TextView) this.view.findViewById(R.id.tvCloudCover);
        this.tvPressureHome = (TextView) this.view.findViewById(R.id.tvPressure);
        this.tvSunsetHome = (TextView) this.view.findViewById(R.id.tvSunset);
        this.ivWeatherHome = (ImageView) this.view.findViewById(R.id.ivWeatherHome);
        this.recyclerViewDay = (RecyclerView) this.view.findViewById(R.id.rvDay);
        this.recyclerViewHour = (RecyclerView) this.view.findViewById(R.id.rvHour);
        this.view.findViewById(R.id.llMoreDay).setOnClickListener(this);
        this.view.findViewById(R.id.llMoreHour).setOnClickListener(this);
        this.recyclerViewHour.setOnClickListener(this);
        this.recyclerViewDay.setOnClickListener(this);
        this.scrollWeather.fullScroll(View.FOCUS_UP);
        this.scrollWeather.setOnTouchListener(new InitTouchListener());
        // This listener stays for the fragment's lifetime; updateUI later registers
        // UpdateScrollListener alongside it.
        this.scrollWeather.getViewTreeObserver().addOnScrollChangedListener(new InitScrollListener());
    }

    /**
     * Tries the store app through a market URI and, if no activity can handle it, falls back to
     * the store's web page.
     */
    private void rateApps() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dailyforecast.weather")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dailyforecast.weather")));
        }
    }

    /**
     * Called by the helper when a request finishes. Loading UI is cleared for every event type,
     * but only WEATHER_REQUEST responses are parsed.
     */
    public void onSuccess(TaskType eventType, String response) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + this.mAddress.getFormatted_address());
        closeLoadingView();
        Utils.dismissCurrentDialog();
        this.swipeRefreshLayout.setRefreshing(false);
        if (eventType.equals(TaskType.WEATHER_REQUEST)) {
            this.weatherDataHelper.setRequesting(false);
            // A null parse result leaves the cache and the views as they were; the spinner is
            // still stopped below.
            this.weatherEntity = Utils.parseJsonData(response);
            if (this.weatherEntity != null) {
                this.weatherEntity.setAddressFormatted(this.mAddress.getFormatted_address());
                // Both the entity and the cache wrapper get the current time: reLoadData compares
                // WeatherUpdate.getTime against its own clock for the 30-minute rule, and request
                // reads the entity's updated time.
                this.weatherEntity.setUpdatedTime(System.currentTimeMillis());
                WeatherUpdate weatherUpdate = new WeatherUpdate();
                weatherUpdate.setWeatherData(this.weatherEntity);
                weatherUpdate.setTime(System.currentTimeMillis());
                weatherUpdate.setLocation_name(this.mAddress.getFormatted_address());
                // Keyed by formatted address, the same key reLoadData and request read.
                DataCache.getInstance().push(this.mAddress.getFormatted_address(), weatherUpdate);
                updateUI(this.weatherEntity);
            }
            this.swipeRefreshLayout.setRefreshing(false);
            this.mainActivity.clickLocation(true);
        }
        // The base class is notified last, after the views are updated.
        super.onSuccess(eventType, response);
    }

    /**
     * Renders a full entity. Preconditions: the daily list is non-empty, because index 0 is read,
     * and both hourly and daily containers are present.
     */
    private void updateUI(WeatherEntity entity) {
        if (this.isPageFirst) {
            PreferenceHelper.saveObjectSPR(entity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        this.scrollWeather.fullScroll(View.FOCUS_UP);
        this.scrollPageAds.fullScroll(View.FOCUS_UP);
        this.mCurrently = entity.getCurrently();
        this.mTimezone = entity.getTimezone();
        // Today as of this update, not as of the fragment's creation.
        this.calendar = Calendar.getInstance();
        this.tvDate.setText(Utils.getDayOfWeekStringForDetailWeather(this.calendar.getTimeInMillis(), this.mTimezone));
        // This hour text is overwritten by setTimeClock below unless that call fails.
        this.tvHour.setText(Utils.getHourAndMutine(this.mCurrently.getTime(), this.mTimezone));
        this.tvSummary.setText(Utils.getTextWeather(this.mCurrently.getSummary(), getContext()));
        this.arrDataHour = entity.getHourly().getData();
        this.arrDataDay = entity.getDaily().getData();
        // Today's entry supplies sunrise, sunset and the min and max shown beside the current
        // temperature.
        this.dataDay = this.arrDataDay.get(0);
        // In 12-hour mode each label is getHourAndMutineFormat's text, a space, then
        // formatTimeHour's text; otherwise the single getHourAndMutine result is used.
        if (isStatusTimeFormat()) {
            String sunriseAmPm = Utils.formatTimeHour(this.arrDataDay.get(0).getSunriseTime(), this.mTimezone);
            String sunsetAmPm = Utils.formatTimeHour(this.arrDataDay.get(0).getSunsetTime(), this.mTimezone);
            this.tvSunriseHome.setText(Utils.getHourAndMutineFormat(entity.getDaily().getData().get(0).getSunriseTime(), this.mTimezone) + " " + sunriseAmPm);
            this.tvSunsetHome.setText(Utils.getHourAndMutineFormat(entity.getDaily().getData().get(0).getSunsetTime(), this.mTimezone) + " " + sunsetAmPm);
        } else {
            this.tvSunriseHome.setText(Utils.getHourAndMutine(entity.getDaily().getData().get(0).getSunriseTime(), this.mTimezone));
            this.tvSunsetHome.setText(Utils.getHourAndMutine(entity.getDaily().getData().get(0).getSunsetTime(), this.mTimezone));
        }
        setTimeClock();
        // When isStatusTemperature is true, raw values are shown with the label F; otherwise every
        // value goes through convertFtoC and the label is C.
        if (isStatusTemperature()) {
            this.tvTemperrature.setText("" + Math.round(this.mCurrently.getTemperature()));
            this.tvMinTemperature.setText("" + Math.round(this.dataDay.getTemperatureMin()));
            this.tvMaxTemperature.setText("" + Math.round(this.dataDay.getTemperatureMax()));
            this.tvTypeTemperrature.setText("F");
        } else {
            // Example: a converted value of 5.4 rounds to 5 and prints "05"; 0, negative values
            // and values from 10 up print unchanged.
            long celsius = Math.round(Utils.convertFtoC(this.mCurrently.getTemperature()));
            // single-digit positive values get a leading zero
            if (celsius < 10 && celsius > 0) {
                this.tvTemperrature.setText("0" + Math.round(Utils.convertFtoC(this.mCurrently.getTemperature())));
            } else {
                this.tvTemperrature.setText("" + Math.round(Utils.convertFtoC(this.mCurrently.getTemperature())));
            }
            this.tvMinTemperature.setText("" + Math.round(Utils.convertFtoC(this.dataDay.getTemperatureMin())));
            this.tvMaxTemperature.setText("" + Math.round(Utils.convertFtoC(this.dataDay.getTemperatureMax())));
            this.tvTypeTemperrature.setText("C");
        }
        // When isStatusDistance is true, wind goes through convertMitoKm with the km label, and
        // precipitation is converted to mm further down.
        if (isStatusDistance()) {
            this.tvWindSpeed.setText("" + Math.round(Utils.convertMitoKm(this.mCurrently.getWindSpeed())));
            this.tvSpeed.setText(R.string.distance_km);
        } else {
            this.tvWindSpeed.setText("" + Math.round(this.mCurrently.getWindSpeed()));
            this.tvSpeed.setText(R.string.distance_mi);
        }
        // Cloud cover and humidity are multiplied by 100 and rounded: 0.463 becomes 46.3, rounds
        // to 46 and shows "46%".
        this.tvCloudCoverHome.setText(Math.round(this.mCurrently.getCloudCover() * 100.0d) + "%");
        this.ivWeatherHome.setImageResource(Utils.getIconWeatherDay(this.mCurrently.getIcon()));
        this.tvHumidityHome.setText(Math.round(this.mCurrently.getHumidity() * 100.0d) + "%");
        this.tvPressureHome.setText(Math.round(this.mCurrently.getPressure()) + " mbar");
        this.tvDewPointHome.setText("" + Math.round(isStatusTemperature() ? this.mCurrently.getDewPoint() : Utils.convertFtoC(this.mCurrently.getDewPoint())));
        if (isStatusTemperature()) {
            this.tvWindchillHome.setText("" + Math.round(this.mCurrently.getApparentTemperature()));
        } else {
            this.tvWindchillHome.setText("" + Math.round(Utils.convertFtoC(this.mCurrently.getApparentTemperature())));
        }
        if (isStatusDistance()) {
            // The pattern #.###### keeps up to six decimals and drops trailing zeros, so 1.5
            // prints "1.5" and 0.1234567 prints "0.123457".
            this.tvPrecipitationHome.setText(new DecimalFormat("#.######").format(Utils.convertInToMillimet(this.mCurrently.getPrecipIntensity())) + " mm");
        } else {
            // Inches are printed as the raw double, without rounding.
            this.tvPrecipitationHome.setText(this.mCurrently.getPrecipIntensity() + " in");
        }
        // Both adapters are rebuilt because they take the unit and time-format flags at
        // construction.
        this.hourAdapter = new AdapterWeatherHour(getContext(), this.arrDataHour, this.mTimezone, isStatusTemperature(), isStatusTimeFormat(), this, this);
        this.recyclerViewHour.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        this.recyclerViewHour.setItemAnimator(new DefaultItemAnimator());
        this.recyclerViewHour.setAdapter(this.hourAdapter);
        this.hourAdapter.notifyDataSetChanged();
        this.dayAdapter = new AdapterWeatherDay(getContext(), this.arrDataDay, this.mTimezone, isStatusTemperature(), this, this);
        this.recyclerViewDay.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        this.recyclerViewDay.setItemAnimator(new DefaultItemAnimator());
        // Nested scrolling is off, so the vertical day list moves with the outer scroll view
        // rather than scrolling by itself.
        this.recyclerViewDay.setNestedScrollingEnabled(false);
        // On API 23 and above, the day list gets a 600-pixel minimum height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.recyclerViewDay.setMinimumHeight(600);
        }
        this.recyclerViewDay.setAdapter(this.dayAdapter);
        this.dayAdapter.notifyDataSetChanged();

        this.tvWind.setText(Utils.windDirectionFromDegress(this.mCurrently.getWindBearing(), getContext()));
        this.ivPrecipType.setImageResource(Utils.getIconWeatherDay(this.mCurrently.getIcon()));
        this.mainActivity.setBackGroundHomeWeather(Utils.getBackground(this.mCurrently.getIcon()));
        this.scrollWeather.setOnTouchListener(new AllowInterceptTouchListener());
        this.scrollWeather.setOnTouchListener(new DisallowInterceptTouchListener());
        // One scroll listener: the one an earlier updateUI added is removed first.
        this.scrollWeather.getViewTreeObserver().removeOnScrollChangedListener(this.updateScrollListener);
        this.scrollWeather.getViewTreeObserver().addOnScrollChangedListener(this.updateScrollListener);
    }

    /**
     * Redraws temperature text from mCurrently and dataDay for the current setting, with the same
     * rounding and leading-zero rule as updateUI. It then rebuilds both adapters, since each takes
     * the temperature flag.
     */
    public void updateTemperature() {
        super.updateTemperature();
        this.tvDewPointHome.setText("" + Math.round(isStatusTemperature() ? this.mCurrently.getDewPoint() : Utils.convertFtoC(this.mCurrently.getDewPoint())));
        if (isStatusTemperature()) {
            this.tvWindchillHome.setText(Math.round(this.mCurrently.getApparentTemperature()) + "");
            this.tvTemperrature.setText(Math.round(this.mCurrently.getTemperature()) + "");
            this.tvMinTemperature.setText(Math.round(this.dataDay.getTemperatureMin()) + "");
            this.tvMaxTemperature.setText(Math.round(this.dataDay.getTemperatureMax()) + "");
            this.tvTypeTemperrature.setText("F");
        } else {
            this.tvWindchillHome.setText(Math.round(Utils.convertFtoC(this.mCurrently.getApparentTemperature())) + "");
            this.tvMinTemperature.setText(Math.round(Utils.convertFtoC(this.dataDay.getTemperatureMin())) + "");
            this.tvMaxTemperature.setText(Math.round(Utils.convertFtoC(this.dataDay.getTemperatureMax())) + "");
            this.tvTypeTemperrature.setText("C");
            // Same leading-zero rule: a rounded 7 prints "07", while 0 and -2 print unchanged.
            if (Math.round(Utils.convertFtoC(this.mCurrently.getTemperature())) < 10 && Math.round(Utils.convertFtoC(this.mCurrently.getTemperature())) > 0) {
                this.tvTemperrature.setText("0" + Math.round(Utils.convertFtoC(this.mCurrently.getTemperature())));
            } else {
                this.tvTemperrature.setText(Math.round(Utils.convertFtoC(this.mCurrently.getTemperature())) + "");
            }
        }
        this.hourAdapter = new AdapterWeatherHour(getContext(), this.arrDataHour, this.mTimezone, isStatusTemperature(), isStatusTimeFormat(), this, this);
        this.dayAdapter = new AdapterWeatherDay(getContext(), this.arrDataDay, this.mTimezone, isStatusTemperature(), this, this);
        this.recyclerViewHour.setAdapter(this.hourAdapter);
        this.recyclerViewDay.setAdapter(this.dayAdapter);
        this.hourAdapter.notifyDataSetChanged();
        this.dayAdapter.notifyDataSetChanged();
    }

    /**
     * Only wind and precipitation depend on the distance setting; the early return skips the
     * imperial branch.
     */
    public void updateDistance() {
        super.updateDistance();
        if (isStatusDistance()) {
            this.tvPrecipitationHome.setText(new DecimalFormat("#.######").format(Utils.convertInToMillimet(this.mCurrently.getPrecipIntensity())) + " mm");
            this.tvWindSpeed.setText(Math.round(Utils.convertMitoKm(this.mCurrently.getWindSpeed())) + "");
            this.tvSpeed.setText(R.string.distance_km);
            return;
        }
        this.tvPrecipitationHome.setText(this.mCurrently.getPrecipIntensity() + " in");
        this.tvWindSpeed.setText(Math.round(this.mCurrently.getWindSpeed()) + "");
        this.tvSpeed.setText(R.string.distance_mi);
    }

    /**
     * Skipped until updateUI has set mTimezone, which also means arrDataDay holds rendered data.
     * Only the hour adapter is rebuilt, because the day adapter is not given the time-format flag.
     */
    public void updateTimeFormat() {
        super.updateTimeFormat();
        if (this.mTimezone != null) {
            if (isStatusTimeFormat()) {
                String sunriseAmPm = Utils.formatTimeHour(this.arrDataDay.get(0).getSunriseTime(), this.mTimezone);
                String sunsetAmPm = Utils.formatTimeHour(this.arrDataDay.get(0).getSunsetTime(), this.mTimezone);
                this.tvSunriseHome.setText(Utils.getHourAndMutineFormat(this.arrDataDay.get(0).getSunriseTime(), this.mTimezone) + " " + sunriseAmPm);
                this.tvSunsetHome.setText(Utils.getHourAndMutineFormat(this.arrDataDay.get(0).getSunsetTime(), this.mTimezone) + " " + sunsetAmPm);
            } else {
                this.tvSunriseHome.setText(Utils.getHourAndMutine(this.arrDataDay.get(0).getSunriseTime(), this.mTimezone));
                this.tvSunsetHome.setText(Utils.getHourAndMutine(this.arrDataDay.get(0).getSunsetTime(), this.mTimezone));
            }
            setTimeClock();
            this.hourAdapter = new AdapterWeatherHour(getContext(), this.arrDataHour, this.mTimezone, isStatusTemperature(), isStatusTimeFormat(), this, this);
            this.recyclerViewHour.setAdapter(this.hourAdapter);
            this.hourAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Failure path: the base class is told first, then loading UI is cleared, the background is
     * reset to bg1 and the message is shown.
     */
    public void onFailure(TaskType eventType, int returnCode, String errorMsg) {
        super.onFailure(eventType, returnCode, errorMsg);
        closeLoadingView();
        Utils.dismissCurrentDialog();
        this.mainActivity.clickLocation(true);
        this.mainActivity.setBackGroundHomeWeather(R.drawable.bg1);
        this.swipeRefreshLayout.setRefreshing(false);
        showToast(errorMsg);
    }

    /**
     * For a weather request, status -101 keeps the current background and any other code resets it
     * to bg1. An empty message shows no toast.
     */
    public void onError(TaskType eventType, int statusCode, String error) {
        closeLoadingView();
        Utils.dismissCurrentDialog();
        this.swipeRefreshLayout.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + this.mAddress.getFormatted_address());
        if (eventType.equals(TaskType.WEATHER_REQUEST)) {
            this.weatherDataHelper.setRequesting(false);
            this.mainActivity.clickLocation(true);
            if (statusCode != -101) {
                this.mainActivity.setBackGroundHomeWeather(R.drawable.bg1);
            }
            this.swipeRefreshLayout.setRefreshing(false);
            if (!error.isEmpty()) {
                showToast(error);
            }
        }
        // The base class is notified last, after the loading UI is cleared.
        super.onError(eventType, statusCode, error);
    }

    /**
     * Volley-level error: stops the spinner and resets the background; no toast is shown here.
     */
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        closeLoadingView();
        this.mainActivity.setBackGroundHomeWeather(R.drawable.bg1);
        this.swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Opens the full day or hour list only when data has been rendered; with an empty list the
     * click falls through and nothing happens. Clicks on the two RecyclerViews reach the default
     * branch.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llMoreDay:
                if (arrDataDay.size() != 0) {
                    mainActivity.weatherListDayFragment = new WeatherListDayFragment();
                    Bundle args = new Bundle();
                    // The list and the time zone are passed in the bundle under KEY_DAY and
                    // KEY_TIMEZONE.
                    args.putSerializable("KEY_DAY", arrDataDay);
                    args.putString("KEY_TIMEZONE", mTimezone);
                    mainActivity.weatherListDayFragment.setArguments(args);
                    mainActivity.enableTextTitle(true);
                    // The navigation drawer is locked closed while the list screen is pushed; the
                    // static mDrawerLayout must already exist.
                    NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.pushFragment(mainActivity.weatherListDayFragment, true);
                    showInterstitial();
                    return;
                }else {
                    break;
                }
            case R.id.llMoreHour:
                if (arrDataHour.size() != 0) {
                    mainActivity.weatherListHourFragment = new WeatherListHourFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("KEY_HOURLY", arrDataHour);
                    args.putString("KEY_TIMEZONE", mTimezone);
                    mainActivity.weatherListHourFragment.setArguments(args);
                    mainActivity.enableTextTitle(true);
                    NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.pushFragment(mainActivity.weatherListHourFragment, true);
                    showInterstitial();
                    return;
                }else{
                    break;
                }
            default:
                break;
        }
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Row clicks from the adapters open the same list screens as the More buttons, without the
     * empty-list check. The boolean argument is not read.
     */
    public void onClick(View view, boolean type) {
        switch (view.getId()) {
            case R.id.ll_day:

                this.mainActivity.weatherListDayFragment = new WeatherListDayFragment();
                Bundle args = new Bundle();
                args.putSerializable("KEY_DAY", this.arrDataDay);
                args.putString("KEY_TIMEZONE", this.mTimezone);
                this.mainActivity.weatherListDayFragment.setArguments(args);
                this.mainActivity.enableTextTitle(true);
                NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                this.mainActivity.pushFragment(this.mainActivity.weatherListDayFragment, true);
                showInterstitial();
                return;
            case R.id.ll_hour:
                this.mainActivity.weatherListHourFragment = new WeatherListHourFragment();
                Bundle args2 = new Bundle();
                args2.putSerializable("KEY_HOURLY", this.arrDataHour);
                args2.putString("KEY_TIMEZONE", this.mTimezone);
                this.mainActivity.weatherListHourFragment.setArguments(args2);
                this.mainActivity.enableTextTitle(true);
                NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                this.mainActivity.pushFragment(this.mainActivity.weatherListHourFragment, true);
                showInterstitial();
                return;
            default:
                return;
        }
    }

    /**
     * Touching an hour or day row asks the activity's view pager not to intercept the ongoing
     * gesture, then tries to show the interstitial.
     */
    public void onTouch(View view, int position) {
        switch (view.getId()) {
            case R.id.ll_hour:
                this.mainActivity.getViewpager().requestDisallowInterceptTouchEvent(true);
                showInterstitial();
                return;
            case R.id.ll_day:
                this.mainActivity.getViewpager().requestDisallowInterceptTouchEvent(true);
                showInterstitial();
                return;
            default:
                return;
        }
    }

    /**
     * The banner made in onCreateView goes with its view.
     */
    @Override
    public void onDestroyView() {
        banner_adView.destroy();
        super.onDestroyView();
    }

    /**
     * unregisterReceiver throws when the receiver is not registered; the exception is logged so
     * destruction continues.
     */
    public void onDestroy() {
        try {
            getContext().unregisterReceiver(this.receiverClock);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDestroy();
    }

    /**
     * 12-hour mode writes hh:mm to the hour view and the "a" marker to the type view, which it
     * shows; 24-hour mode writes HH:mm and hides the marker. Example: 14:05 shows as 02:05 plus
     * the marker, or as 14:05. On any exception the error is logged and the earlier text stays.
     */
    private void setTimeClock() {
        try {
            if (isStatusTimeFormat()) {
                this.tvHour.setText(Utils.getDateTime(this.mTimezone, "hh:mm"));
                this.tvTypeTime.setText(Utils.getDateTime(this.mTimezone, "a"));
                this.tvTypeTime.setVisibility(View.VISIBLE);
                return;
            }
            this.tvHour.setText(Utils.getDateTime(this.mTimezone, "HH:mm"));
            this.tvTypeTime.setVisibility(View.GONE);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
