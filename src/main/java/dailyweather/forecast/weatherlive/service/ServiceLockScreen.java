/*
 * Keeps a full-screen weather view over other windows each time the screen turns off, and removes
 * it on unlock, on a call, or when another app is opened from it. A screen-off broadcast leads to
 * showLockView and requestWeather. bindAdapter fills the pager from the held weather or from
 * DataCache, and onSuccess rebinds once fresh weather arrives. The weatherEntity, placeName and
 * weatherTime fields together describe the weather on show. The static instance and callActive let
 * PhoneStateReceiver reach the running service without binding to it.
 */
package dailyweather.forecast.weatherlive.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;


import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.activities.WD_const;
import dailyweather.forecast.weatherlive.adapters.AdapterLockScreen;
import dailyweather.forecast.weatherlive.database.DataCache;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.models.WeatherUpdate;
import dailyweather.forecast.weatherlive.network.GetWeatherDataHelper;
import dailyweather.forecast.weatherlive.network.RequestCallback;
import dailyweather.forecast.weatherlive.network.TaskType;
import dailyweather.forecast.weatherlive.utility.DebugLog;
import dailyweather.forecast.weatherlive.utils.NotificationUtils;
import dailyweather.forecast.weatherlive.utils.Utils;
import dailyweather.forecast.weatherlive.weather.OnMenuClickListener;
import dailyweather.forecast.weatherlive.weather.OnTouchEventLockScreen;

/**
 * Runs while the lock screen is switched on. When the screen goes off it puts the weather lock
 * screen (a ViewPager with AdapterLockScreen) over other windows, unless a call is on. Sliding the
 * unlock bar removes it. The weather is the current place's, or the first saved place's.
 */
public class ServiceLockScreen extends Service implements RequestCallback, OnTouchEventLockScreen, OnMenuClickListener, AdapterLockScreen.OpenListener {
    /**
     * 30 minutes in milliseconds (1,800,000). Weather younger than this is not fetched again.
     */
    private static final long WEATHER_MAX_AGE = 30 * 60 * 1000L;

    /**
     * Set by PhoneStateReceiver while a call rings or is on.
     */
    private static boolean callActive;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this service, so
     * setCallActive reaches the live service or none.
     */
    private static ServiceLockScreen instance;

    private WindowManager windowManager;
    /**
     * Non-null exactly while the view is attached to the window manager. showLockView and
     * removeLockView keep lockView and viewPager set or cleared together.
     */
    private View lockView;
    private ViewPager viewPager;
    private AdapterLockScreen adapterLockScreen;
    private NotificationUtils notificationUtils;
    private WeatherEntity weatherEntity;
    private String placeName;
    /**
     * Time the held weather was fetched, taken from the cache entry or from the moment of a
     * successful answer. requestWeather measures freshness against it.
     */
    private long weatherTime;
    /**
     * The place a pending request was sent for. The answer is stored under this name even if the
     * chosen place changes while the request is on its way.
     */
    private String requestedPlace;
    private boolean requesting;
    /**
     * Set in onDestroy so that a request answered after the service ends does not rebuild the
     * view.
     */
    private boolean destroyed;

    /**
     * Screen on and off broadcasts reach only receivers registered at run time, which is why this
     * receiver is registered in onCreate and not in the manifest.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // Showing the view as the screen goes off means it is already in place when the
                // user wakes the device.
                onScreenOff();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                // Brings the clock and the units up to date for the user who wakes the screen.
                if (lockView != null) {
                    bindAdapter();
                }
            }
        }
    };

    /**
     * A ringing or ongoing call hides the lock screen and keeps it from showing until the call is
     * over.
     */
    public static void setCallActive(boolean active) {
        callActive = active;
        // Only turning a call on acts here. When the call ends nothing is shown until the next
        // screen-off.
        if (active && instance != null) {
            instance.removeLockView();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        notificationUtils = new NotificationUtils(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Unregistered in onDestroy. The receiver lives exactly as long as the service.
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start (for example after the setting is turned on) fetches weather ahead of the
        // first screen-off. The intent may be null after a sticky restart and is not read.
        requestWeather();
        // Sticky, so the system restarts the service after killing it, and the lock screen keeps
        // working.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // The view is removed before the receiver is unregistered, so no window or clock receiver
        // outlives the service.
        removeLockView();
        unregisterReceiver(screenReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void onScreenOff() {
        // The view is not shown during a call, so it cannot cover the in-call screen.
        if (isCallOn()) {
            return;
        }
        showLockView();
        requestWeather();
    }

    private boolean isCallOn() {
        // The receiver's flag is checked first. The system call state is also asked, because the
        // flag misses calls that began before the receiver ran. Any exception, such as a missing
        // phone permission, counts as no call.
        if (callActive) {
            return true;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (Exception e) {
            DebugLog.loge(e);
            return false;
        }
    }

    // region ------------------------ Lock view ------------------------
    private void showLockView() {
        // Already attached: it is only refreshed, since adding the same view twice would throw.
        if (lockView != null) {
            bindAdapter();
            return;
        }
        lockView = LayoutInflater.from(this).inflate(R.layout.service_lock_screen, null);
        viewPager = (ViewPager) lockView.findViewById(R.id.vp_service_lock_screen);
        bindAdapter();
        try {
            windowManager.addView(lockView, createLayoutParams());
        } catch (Exception e) {
            // No overlay permission: the lock screen cannot be shown.
            DebugLog.loge(e);
            // On failure the adapter's clock receiver is released and both references are cleared,
            // so the next screen-off tries again.
            releaseAdapter();
            lockView = null;
            viewPager = null;
        }
    }

    private WindowManager.LayoutParams createLayoutParams() {
        int type;
        // From API 26 only TYPE_APPLICATION_OVERLAY may draw over other apps. Older versions use a
        // system window type that shows above the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        // FLAG_SHOW_WHEN_LOCKED keeps the view visible over the keyguard. The other flags make it
        // cover the full screen, status bar included.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        params.screenOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        return params;
    }

    /**
     * Gives the pager a new adapter with the latest weather and settings, on its first page.
     */
    private void bindAdapter() {
        if (viewPager == null) {
            return;
        }
        // The held weather is checked against the current place first, so a place change picks up
        // that place's cached weather.
        useCachedWeather();
        AdapterLockScreen oldAdapter = adapterLockScreen;
        adapterLockScreen = new AdapterLockScreen(this, weatherEntity, placeName, this, this, this, notificationUtils, viewPager);
        // setAdapter destroys the old pages, which removes the old adapter's observers.
        viewPager.setAdapter(adapterLockScreen);
        // A new adapter always starts on page 0. onSuccess restores the page afterwards when it
        // must be kept.
        viewPager.setCurrentItem(0, false);
        if (oldAdapter != null) {
            // The old adapter's clock receiver is released only after the swap, so the pager never
            // shows an adapter whose receiver is gone.
            oldAdapter.unregisterReceiverClock();
        }
    }

    private void releaseAdapter() {
        if (viewPager != null) {
            // Removing the adapter destroys its pages before its clock receiver is unregistered.
            viewPager.setAdapter(null);
        }
        if (adapterLockScreen != null) {
            adapterLockScreen.unregisterReceiverClock();
            adapterLockScreen = null;
        }
    }

    private void removeLockView() {
        // Safe to call repeatedly, as onDestroy, setCallActive and the unlock paths all do.
        if (lockView == null) {
            return;
        }
        try {
            windowManager.removeView(lockView);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        // Done even when removeView throws, so the service's state always matches a view that is
        // gone.
        releaseAdapter();
        lockView = null;
        viewPager = null;
    }
    // endregion

    // region ------------------------ Weather ------------------------

    /**
     * Takes the home screen's cached weather of the place when this service has none for it yet.
     */
    private void useCachedWeather() {
        Address address = NotificationService.getPlace(this);
        if (address == null) {
            return;
        }
        String name = address.getFormatted_address();
        // Weather already held for the same place is kept, since it may be newer than the cache.
        if (weatherEntity != null && name != null && name.equals(placeName)) {
            return;
        }
        try {
            WeatherUpdate update = DataCache.getInstance().get(name);
            if (update != null && update.getWeatherData() != null) {
                weatherEntity = update.getWeatherData();
                placeName = name;
                // The cache's own time is kept, so cached weather older than WEATHER_MAX_AGE still
                // triggers a fetch.
                weatherTime = update.getTime();
            }
        } catch (Exception e) {
            // Nothing cached yet.
        }
    }

    private void requestWeather() {
        Address address = NotificationService.getPlace(this);
        // At most one request is in flight at a time. Without a place there is nothing to fetch,
        // and the view shows what it holds.
        if (address == null || requesting) {
            return;
        }
        String name = address.getFormatted_address();
        // For example, weather fetched 20 minutes ago for the same place is fresh (20 < 30) and
        // not fetched again. At 31 minutes, or for another place, a request is sent.
        boolean fresh = weatherEntity != null && name != null && name.equals(placeName)
                && System.currentTimeMillis() - weatherTime < WEATHER_MAX_AGE;
        if (fresh || !Utils.isNetworkConnected(this)) {
            return;
        }
        requesting = true;
        requestedPlace = name;
        new GetWeatherDataHelper(TaskType.LOCK_WEATHER, this).getWeatherData(
                address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0);
    }

    @Override
    public void onSuccess(TaskType taskType, String response) {
        if (taskType != TaskType.LOCK_WEATHER) {
            return;
        }
        requesting = false;
        // The flag is cleared first, so the state stays consistent even when the result is
        // dropped.
        if (destroyed) {
            return;
        }
        WeatherEntity entity = Utils.parseJsonData(response);
        // An answer that does not parse keeps the weather already shown.
        if (entity == null) {
            return;
        }
        // The place and time are stamped on the entity as well as on the fields, so the adapter
        // receives them with the weather.
        entity.setAddressFormatted(requestedPlace);
        entity.setUpdatedTime(System.currentTimeMillis());
        weatherEntity = entity;
        placeName = requestedPlace;
        weatherTime = System.currentTimeMillis();
        if (lockView != null) {
            // bindAdapter resets the pager to page 0, so the page being read is saved and restored
            // after the swap.
            int page = viewPager.getCurrentItem();
            bindAdapter();
            viewPager.setCurrentItem(page, false);
        }
    }

    @Override
    public void onFailure(TaskType taskType, int statusCode, String failureReason) {
        // Only the flag is cleared. The view keeps its old weather, and the next screen-off or
        // start retries.
        if (taskType == TaskType.LOCK_WEATHER) {
            requesting = false;
        }
    }

    @Override
    public void onProgress(TaskType taskType, long progress, int stage) {
        // Volley reports no progress for these requests.
    }

    @Override
    public void onError(TaskType taskType, int statusCode, String errorReason) {
        if (taskType == TaskType.LOCK_WEATHER) {
            requesting = false;
            DebugLog.loge("Lock screen weather: " + statusCode + " " + errorReason);
        }
    }
    // endregion

    // region ------------------------ Lock screen events ------------------------
    @Override
    public void onTouch() {
        // A touch on the unlock bar is a slide, not a page swipe.
        if (viewPager != null) {
            viewPager.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void onUnLock() {
        removeLockView();
    }

    @Override
    public void clickAds() {
        removeLockView();
    }

    /**
     * Buttons of the lock screen. Those that open another app also unlock, so the app is seen.
     */
    @Override
    public void onClick(View view, boolean isOpen) {
        // Buttons that open another app go through openActivity, which also removes the view, so
        // the opened app is not hidden behind it.
        switch (view.getId()) {
            case R.id.iv_camera_lock:
                openActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
                break;
            case R.id.iv_share_details_lock:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.service_share_subject));
                share.putExtra(Intent.EXTRA_TEXT, WD_const.SHARE_APP);
                openActivity(Intent.createChooser(share, getString(R.string.service_share_subject)));
                break;
            case R.id.iv_rate_details_lock:
                // The store app link is tried first. When no app handles it, the web page for the
                // same listing is opened instead.
                if (!openActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dailyforecast.weather")))) {
                    openActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dailyforecast.weather")));
                }
                break;
            case R.id.tvDoneLock:
                // The settings dialog may have switched the lock screen off.
                if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
                    // Stopping the service leads to onDestroy, which removes the view and the
                    // receiver.
                    stopSelf();
                }
                break;
            default:
                break;
        }
    }

    private boolean openActivity(Intent intent) {
        // A service has no task of its own, so NEW_TASK is required to start an activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
            // When nothing can handle the intent, the view stays and false tells the caller to try
            // another intent.
            return false;
        }
        removeLockView();
        return true;
    }
    // endregion
}
