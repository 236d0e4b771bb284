/*
 * Builds and runs the two pages of a weather lock screen shown from a Service, inside a ViewPager
 * that holds a fixed count of two pages. instantiateItem inflates page 0 through updateUILockHome
 * (clock, current conditions, hourly strip, unlock bar, settings and camera buttons) and page 1
 * through updateUILockDetails (detailed readings plus hourly and daily lists), each into a fresh
 * Viewholder. The constructor registers this adapter with three shared publishers and with a
 * minute-tick receiver. destroyItem drops the publishers, and the owner must call
 * unregisterReceiverClock to drop the receiver. Unit and clock choices are read from preferences
 * each time a page is built. The settings dialog starts or stops the lock-screen service and three
 * daily alarms, and reports through the callbacks and a broadcast.
 */
package dailyweather.forecast.weatherlive.adapters;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.Weather.Currently;
import dailyweather.forecast.weatherlive.models.Weather.DataDay;
import dailyweather.forecast.weatherlive.models.Weather.DataHour;
import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.service.AlarmService;
import dailyweather.forecast.weatherlive.service.ServiceLockScreen;
import dailyweather.forecast.weatherlive.utility.DebugLog;
import dailyweather.forecast.weatherlive.utility.UtilsLib;
import dailyweather.forecast.weatherlive.utils.NotificationUtils;
import dailyweather.forecast.weatherlive.utils.Utils;
import dailyweather.forecast.weatherlive.weather.Const;
import dailyweather.forecast.weatherlive.weather.OnMenuClickListener;
import dailyweather.forecast.weatherlive.weather.OnMenuTouchListener;
import dailyweather.forecast.weatherlive.weather.OnTouchEventLockScreen;
import dailyweather.forecast.weatherlive.weather.UnlockBar;
import dailyweather.forecast.weatherlive.weather.observer.distance.UpdateDistance;
import dailyweather.forecast.weatherlive.weather.observer.formattime.UpdateTime;
import dailyweather.forecast.weatherlive.weather.observer.temp.UpdateTemperature;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * PagerAdapter whose page keys are the page views themselves. It also receives publisher updates
 * and touch callbacks from the hour and day list adapters it creates.
 */
public class AdapterLockScreen extends PagerAdapter implements UpdateTemperature, UpdateDistance, UpdateTime, OnMenuTouchListener {
    /**
     * Clock views of page 0, copied from its Viewholder so the tick receiver can reach them. They
     * stay null until page 0 is built, which is why setTimeClock checks them.
     */
    private TextView tvTimeCLock;
    private TextView tvTimeType;
    /**
     * Created at field initialisation so the constructor body can register it straight away.
     */
    private BroadcastReceiver receiverClock = new ClockReceiver();
    private Context context;
    private OnMenuClickListener onMenuClickListener;
    private OpenListener onOpenListener;
    private OnTouchEventLockScreen onTouchEventLockScreen;
    private String textLocation;
    private NotificationUtils notificationUtils;
    /**
     * Used only to stop the pager from intercepting touches that start inside the inner lists.
     */
    private ViewPager viewPager;

    /**
     * The context is a Service rather than an Activity, which is why the settings dialog later
     * needs an overlay window type. Registration with the publishers and the receiver happens here
     * once and is not repeated when pages are rebuilt.
     */
    public AdapterLockScreen(Service context, WeatherEntity weatherEntity, String textLocation, OnMenuClickListener onMenuClickListener, OpenListener onOpenListener, OnTouchEventLockScreen onTouchEventLockScreen, NotificationUtils notificationUtils, ViewPager viewPager) {
        this.context = context;
        this.weatherEntity = weatherEntity;
        this.onMenuClickListener = onMenuClickListener;
        this.onOpenListener = onOpenListener;
        this.onTouchEventLockScreen = onTouchEventLockScreen;
        this.textLocation = textLocation;
        Const.publisherTemPerature.registerObserver(this);
        Const.publisherDistance.registerObserver(this);
        Const.publisherTimeFormat.registerObserver(this);
        this.notificationUtils = notificationUtils;
        this.viewPager = viewPager;
        // ACTION_TIME_TICK is sent once a minute and reaches only receivers registered at runtime,
        // so this registration is what keeps the clock moving.
        this.context.registerReceiver(this.receiverClock, new IntentFilter(Intent.ACTION_TIME_TICK));
        initNativeLockScreenLeft();
        initBannerLockScreen();
    }

    /**
     * Must be called by the owner before it discards the adapter, because destroyItem does not
     * unregister the receiver. Unregistering a receiver that is not registered throws, for example
     * on a second call, so the exception is logged rather than propagated.
     */
    public void unregisterReceiverClock() {
        try {
            this.context.unregisterReceiver(this.receiverClock);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Called by the hour and day adapters, which get this adapter as their touch listener. Telling
     * the pager not to intercept lets a sideways drag on the hourly strip scroll the list instead
     * of flipping the page.
     */
    @Override
    public void onTouch(View view, int position) {
        this.viewPager.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * getCount is 2, so only positions 0 and 1 reach the switch. Each page gets its own
     * Viewholder, so the settings dialog cached in it belongs to that page. The page view is added
     * to the container and also returned as the key that isViewFromObject compares against.
     */
    public Object instantiateItem(ViewGroup collection, int position) {
        View view = new View(this.context);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Viewholder viewholder = new Viewholder();
        switch (position) {
            case 0:
                view = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                collection.addView(view, 0);
                updateUILockHome(view, viewholder);
                break;
            case 1:
                view = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                collection.addView(view, 1);
                updateUILockDetails(view, viewholder);
                break;
        }
        return view;
    }

    /**
     * Fills the details page and leaves it unbound when there is no weather data.
     * Boolean.parseBoolean is true only for the text "true" in any case, so a missing or other
     * preference value gives false. typeTemp true shows the stored Fahrenheit values raw, and
     * false converts them to Celsius. typeDis true converts to metric. typeFormat true selects the
     * 12-hour form.
     */
    private void updateUILockDetails(View view, final Viewholder viewholder) {
        if (this.weatherEntity != null) {
            boolean typeTemp = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", this.context));
            boolean typeDis = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DISTANCE", this.context));
            boolean typeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TIME_FORMAT", this.context));
            viewholder.llAdBannerLockScreen = (LinearLayout) view.findViewById(R.id.ll_ads_banner_lock_screen);
            viewholder.llAdViewLockTop = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_top);
            viewholder.llAdViewLockBotton = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_botton);
            viewholder.tvTemperrature = (TextView) view.findViewById(R.id.tv_temperature_lock_details);
            viewholder.tvTypeTemperrature = (TextView) view.findViewById(R.id.tv_type_temperature_details);
            viewholder.tvMaxTemperature = (TextView) view.findViewById(R.id.tv_temperature_max_lock_details);
            viewholder.tvMinTemperature = (TextView) view.findViewById(R.id.tv_temperature_min_lock_details);
            viewholder.tvWind = (TextView) view.findViewById(R.id.tv_wind_details);
            viewholder.tvSpeed = (TextView) view.findViewById(R.id.tv_wind_speed_details);
            viewholder.tvSummary = (TextView) view.findViewById(R.id.tv_summary_details);
            viewholder.ivPrecipType = (ImageView) view.findViewById(R.id.iv_precip_type_lock_details);
            viewholder.recyclerViewDay = (RecyclerView) view.findViewById(R.id.rv_day_lock_details);
            viewholder.recyclerViewHour = (RecyclerView) view.findViewById(R.id.rv_hour_lock_details);
            viewholder.tvNameLock = (TextView) view.findViewById(R.id.tv_name_lock);
            viewholder.tvHumidityLock = (TextView) view.findViewById(R.id.tvHumidityLock);
            viewholder.tvPrecipitationLock = (TextView) view.findViewById(R.id.tvPrecipitationLock);
            viewholder.tvWindChillLock = (TextView) view.findViewById(R.id.tvWindChillLock);
            viewholder.tvSunriseLock = (TextView) view.findViewById(R.id.tvSunriseLock);
            viewholder.tvDewPointLock = (TextView) view.findViewById(R.id.tvDewPointLock);
            viewholder.tvCloudCoverLock = (TextView) view.findViewById(R.id.tvCloudCoverLock);
            viewholder.tvPressureLock = (TextView) view.findViewById(R.id.tvPressureLock);
            viewholder.tvSunsetLock = (TextView) view.findViewById(R.id.tvSunsetLock);
            viewholder.ivWeatherLock = (ImageView) view.findViewById(R.id.iv_weather_details_lock);
            viewholder.ivShareLock = (ImageView) view.findViewById(R.id.iv_share_details_lock);
            viewholder.ivRateLock = (ImageView) view.findViewById(R.id.iv_rate_details_lock);
            Calendar cal = Calendar.getInstance();
            Currently currently = this.weatherEntity.getCurrently();
            ArrayList<DataDay> dataDays = this.weatherEntity.getDaily().getData();
            ArrayList<DataHour> dataHours = this.weatherEntity.getHourly().getData();
            // The first daily entry is taken as today. An empty daily list makes get(0) throw
            // here, and the same holds for page 0.
            DataDay dataDay = this.weatherEntity.getDaily().getData().get(0);
            String timezone = this.weatherEntity.getTimezone();

            Utils.getDayOfWeekStringForDetailWeather(cal.getTimeInMillis(), timezone);
            viewholder.tvNameLock.setText(this.textLocation);
            viewholder.tvNameLock.setSelected(true);
            viewholder.ivShareLock.setOnClickListener(new ShareClickListener());
            viewholder.ivRateLock.setOnClickListener(new RateClickListener());
            // Cloud cover and humidity arrive as fractions and are scaled to whole percents: 0.43
            // gives 43 %.
            viewholder.tvCloudCoverLock.setText(Math.round(currently.getCloudCover() * 100.0d) + " %");
            viewholder.ivPrecipType.setImageResource(Utils.getIconWeatherDay(currently.getIcon()));
            viewholder.ivWeatherLock.setImageResource(Utils.getIconWeatherDay(currently.getIcon()));
            viewholder.tvHumidityLock.setText(Math.round(currently.getHumidity() * 100.0d) + " %");
            viewholder.tvPressureLock.setText(Math.round(currently.getPressure()) + " mbar");
            // Dew point follows the same rule as the temperatures: converted only when typeTemp is
            // false, and shown with no unit letter.
            viewholder.tvDewPointLock.setText(Math.round(typeTemp ? currently.getDewPoint() : Utils.convertFtoC(currently.getDewPoint())) + "");
            viewholder.tvSummary.setText(Utils.getTextWeather(currently.getSummary(), this.context));
            viewholder.tvWind.setText(Utils.windDirectionFromDegress(currently.getWindBearing(), this.context));
            // In 12-hour mode each sun time is the getHourAndMutineFormat text, a space, then the
            // formatTimeHour text. Both are computed in the weather's own timezone, not the
            // device's.
            if (typeFormat) {
                String formatRise = Utils.formatTimeHour(dataDays.get(0).getSunriseTime(), timezone);
                String formatSet = Utils.formatTimeHour(dataDays.get(0).getSunsetTime(), timezone);
                viewholder.tvSunriseLock.setText(Utils.getHourAndMutineFormat(this.weatherEntity.getDaily().getData().get(0).getSunriseTime(), timezone) + " " + formatRise);
                viewholder.tvSunsetLock.setText(Utils.getHourAndMutineFormat(this.weatherEntity.getDaily().getData().get(0).getSunsetTime(), timezone) + " " + formatSet);
            } else {
                viewholder.tvSunriseLock.setText(Utils.getHourAndMutine(this.weatherEntity.getDaily().getData().get(0).getSunriseTime(), timezone));
                viewholder.tvSunsetLock.setText(Utils.getHourAndMutine(this.weatherEntity.getDaily().getData().get(0).getSunsetTime(), timezone));
            }
            if (typeDis) {
                // The pattern "#.######" keeps up to six decimals and drops trailing zeros, so a
                // converted value of 0.5 prints as "0.5 mm".
                viewholder.tvPrecipitationLock.setText(new DecimalFormat("#.######").format(Utils.convertInToMillimet(currently.getPrecipIntensity())) + " mm");
                viewholder.tvSpeed.setText(Math.round(Utils.convertMitoKm(currently.getWindSpeed())) + " km/h");
            } else {
                // The raw double is concatenated here, so the inch value prints in full
                // Double.toString form with no rounding.
                viewholder.tvPrecipitationLock.setText(currently.getPrecipIntensity() + " in");
                viewholder.tvSpeed.setText(Math.round(currently.getWindSpeed()) + " mi/h");
            }
            // Only the unit letter changes between modes. Min and max come from today's daily
            // entry, while the main value and wind chill come from the current reading.
            if (typeTemp) {
                viewholder.tvWindChillLock.setText(Math.round(currently.getApparentTemperature()) + "");
                viewholder.tvTypeTemperrature.setText("f");
                viewholder.tvTemperrature.setText(Math.round(currently.getTemperature()) + "");
                viewholder.tvMinTemperature.setText(Math.round(dataDay.getTemperatureMin()) + "");
                viewholder.tvMaxTemperature.setText(Math.round(dataDay.getTemperatureMax()) + "");
            } else {
                viewholder.tvWindChillLock.setText(Math.round(Utils.convertFtoC(currently.getApparentTemperature())) + "");
                viewholder.tvTypeTemperrature.setText("c");
                // Single-digit positive Celsius values get a leading zero
                if ((Math.round(Utils.convertFtoC(currently.getTemperature())) < 10) && (Math.round(Utils.convertFtoC(currently.getTemperature())) > 0)) {
                    // A rounded Celsius of 8 shows as "08". Values of 0, below 0, or 10 and above
                    // go through the else branch unpadded.
                    viewholder.tvTemperrature.setText("0" + Math.round(Utils.convertFtoC(currently.getTemperature())));
                } else {
                    viewholder.tvTemperrature.setText(Math.round(Utils.convertFtoC(currently.getTemperature())) + "");
                }
                viewholder.tvMinTemperature.setText(Math.round(Utils.convertFtoC(dataDay.getTemperatureMin())) + "");
                viewholder.tvMaxTemperature.setText(Math.round(Utils.convertFtoC(dataDay.getTemperatureMax())) + "");
            }
            // Hourly strip, laid out horizontally. Passing this as the last
            // argument routes list touches back to onTouch above.
            AdapterWeatherHour adapterWeatherHour = new AdapterWeatherHour(this.context, dataHours, timezone, typeTemp, typeFormat, null, this);
            viewholder.recyclerViewHour.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
            viewholder.recyclerViewHour.setItemAnimator(new DefaultItemAnimator());
            viewholder.recyclerViewHour.setAdapter(adapterWeatherHour);
            adapterWeatherHour.notifyDataSetChanged();
            // The day adapter gets this adapter as its touch listener too, so a touch inside it
            // also stops the pager from intercepting.
            AdapterWeatherDay adapterWeatherDay = new AdapterWeatherDay(this.context, dataDays, timezone, typeTemp, null, this);
            // The day list is vertical. Nested scrolling is off so it scrolls with
            // the page rather than on its own.
            viewholder.recyclerViewDay.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false));
            viewholder.recyclerViewDay.setItemAnimator(new DefaultItemAnimator());
            viewholder.recyclerViewDay.setNestedScrollingEnabled(false);
            // From API 23 the day list gets a minimum height of 600 pixels. Earlier versions keep
            // the layout's own height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                viewholder.recyclerViewDay.setMinimumHeight(600);
            }
            viewholder.recyclerViewDay.setAdapter(adapterWeatherDay);
            adapterWeatherDay.notifyDataSetChanged();
        }
    }

    /**
     * Unlike the details page, this binds the views, listeners and clock before the null check, so
     * the clock, unlock bar and menu buttons still work when there is no weather data. Building
     * page 0 again overwrites the clock fields with the new page's views.
     */
    private void updateUILockHome(View view, final Viewholder viewholder) {
        boolean typeTemp = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", this.context));
        boolean typeDis = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DISTANCE", this.context));
        boolean typeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TIME_FORMAT", this.context));
        viewholder.llLockScreenLeft = (LinearLayout) view.findViewById(R.id.ll_native_lock_left);
        viewholder.tvSumaryLock = (TextView) view.findViewById(R.id.tv_summary_lock);
        viewholder.tvTypeTemperratureLock = (TextView) view.findViewById(R.id.tv_type_temperate_lock);
        viewholder.tvTimeHourLock = (TextView) view.findViewById(R.id.tv_time_hour_lock);
        viewholder.tvTypeTime = (TextView) view.findViewById(R.id.tv_type_time_lock_home);
        viewholder.tvTimeDayLock = (TextView) view.findViewById(R.id.tv_time_day_lock);
        viewholder.tvTempratureLock = (TextView) view.findViewById(R.id.tv_temperature_lock);
        viewholder.tvTempratureMaxLock = (TextView) view.findViewById(R.id.tv_temperature_max_lock);
        viewholder.tvTempratureMinLock = (TextView) view.findViewById(R.id.tv_temperature_min_lock);
        viewholder.tvWinSpeedLock = (TextView) view.findViewById(R.id.tv_wind_speed);
        viewholder.ivThumbnailLock = (ImageView) view.findViewById(R.id.iv_thumbnail_weather);
        viewholder.rvHourWeatherLock = (RecyclerView) view.findViewById(R.id.rv_hour_weather);
        viewholder.ivSettingLock = (ImageView) view.findViewById(R.id.iv_setting_lock);
        viewholder.ivCameraLock = (ImageView) view.findViewById(R.id.iv_camera_lock);
        viewholder.tvAddressLock = (TextView) view.findViewById(R.id.tv_address_lock);
        viewholder.ivUnLock = (UnlockBar) view.findViewById(R.id.iv_unlock);
        this.tvTimeCLock = viewholder.tvTimeHourLock;
        this.tvTimeType = viewholder.tvTypeTime;
        viewholder.ivUnLock.setAnimationImage();
        // The unlock callback and the touch listener both forward to onTouchEventLockScreen. The
        // touch listener returns false so the bar still gets to handle its own drag.
        viewholder.ivUnLock.setOnUnlockListener(new UnlockListener());
        viewholder.ivUnLock.setOnTouchListener(new TouchListener());
        viewholder.ivSettingLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner is told first, with true, and the dialog is then shown. Done later
                // reports the same view type with false.
                AdapterLockScreen.this.onMenuClickListener.onClick(v, true);
                AdapterLockScreen.this.showMenuSettings(viewholder, v);
            }
        });
        viewholder.ivCameraLock.setOnClickListener(new CameraClickListener());
        // Sets the clock now, because the next tick can be up to a minute away.
        setTimeClock();
        if (this.weatherEntity != null) {
            Currently currently = this.weatherEntity.getCurrently();
            DataDay currentDay = this.weatherEntity.getDaily().getData().get(0);
            String timezone = this.weatherEntity.getTimezone();
            viewholder.ivUnLock.setContentDescription("Gif");
            viewholder.tvAddressLock.setText(this.textLocation);
            // Shows the abbreviated day name, a dot, then month/day/year for the device's current
            // time in the default locale, not in the weather's timezone.
            viewholder.tvTimeDayLock.setText(new SimpleDateFormat("EEE.MM/dd/yyyy").format(Calendar.getInstance().getTime()));
            viewholder.tvSumaryLock.setText(Utils.getTextWeather(currently.getSummary(), this.context));
            viewholder.ivThumbnailLock.setImageResource(Utils.getIconWeatherDay(currently.getIcon()));

            if (typeDis) {
                viewholder.tvWinSpeedLock.setText(Math.round(Utils.convertMitoKm(currently.getWindSpeed())) + " km/h");
            } else {
                viewholder.tvWinSpeedLock.setText(Math.round(currently.getWindSpeed()) + " mi/h");
            }
            if (typeTemp) {
                viewholder.tvTempratureLock.setText(Math.round(currently.getTemperature()) + "");
                viewholder.tvTempratureMinLock.setText(this.context.getString(R.string.max_temperature) + Math.round(currentDay.getTemperatureMax()));
                viewholder.tvTempratureMaxLock.setText(this.context.getString(R.string.min_temperature) + Math.round(currentDay.getTemperatureMin()));
                viewholder.tvTypeTemperratureLock.setText("f");
            } else {
                viewholder.tvTypeTemperratureLock.setText("c");

                if ((Math.round(Utils.convertFtoC(currently.getTemperature())) < 10) && (Math.round(Utils.convertFtoC(currently.getTemperature())) > 0)) {
                    viewholder.tvTempratureLock.setText("0" + Math.round(Utils.convertFtoC(currently.getTemperature())));
                } else {
                    viewholder.tvTempratureLock.setText(Math.round(Utils.convertFtoC(currently.getTemperature())) + "");
                }
                viewholder.tvTempratureMinLock.setText(this.context.getString(R.string.max_temperature) + Math.round(Utils.convertFtoC(currentDay.getTemperatureMax())));
                viewholder.tvTempratureMaxLock.setText(this.context.getString(R.string.min_temperature) + Math.round(Utils.convertFtoC(currentDay.getTemperatureMin())));

            }
            // Same hourly adapter as the details page, with this adapter as the touch listener, so
            // the strip can scroll sideways on the lock screen.
            AdapterWeatherHour adapterWeatherHour = new AdapterWeatherHour(this.context, this.weatherEntity.getHourly().getData(), timezone, typeTemp, typeFormat, null, this);
            viewholder.rvHourWeatherLock.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
            viewholder.rvHourWeatherLock.setItemAnimator(new DefaultItemAnimator());
            viewholder.rvHourWeatherLock.setAdapter(adapterWeatherHour);
            adapterWeatherHour.notifyDataSetChanged();
        }
    }

    /**
     * The dialog is built once per Viewholder and reused on later taps. Only the toggle states and
     * listeners are refreshed on each show.
     */
    private void showMenuSettings(final Viewholder viewholder, View v) {
        if (viewholder.dialog == null) {
            viewholder.dialog = new Dialog(this.context);
            // A transparent window background lets the inflated layout draw its own shape.
            viewholder.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_rename, null);
            viewholder.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Android 8 and later refuse the system-alert type to apps; they take the overlay type.
            viewholder.dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // setContentView must come before the findViewById calls below, and on later shows the
            // cached dialog already holds this content.
            viewholder.dialog.setContentView(layout);
            viewholder.dialog.setCancelable(true);
            Utils.setAutoWidthHeight(this.context, layout, 90, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        ToggleButton tgLock = (ToggleButton) viewholder.dialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton tgNotifi = (ToggleButton) viewholder.dialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView tvDone = (TextView) viewholder.dialog.findViewById(R.id.tvDoneLock);
        // The notification choice is stored as the text "true" or "false", while the lock-screen
        // choice is a real boolean. Each reader here must match the save call in its listener.
        tgNotifi.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", this.context)));
        tgLock.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this.context));
        // When the system has notifications turned off for the app, the notification toggle cannot
        // be clicked.
        if (this.notificationUtils.isNotificationEnabled()) {
            tgNotifi.setClickable(true);
        } else {
            tgNotifi.setClickable(false);
        }

        // On the first show these listeners are attached after setChecked, so restoring the saved
        // state does not start or stop anything. On later shows the listeners from the earlier
        // show are still attached while setChecked runs.
        tgLock.setOnCheckedChangeListener(new LockScreenCheckedListener());
        tgNotifi.setOnCheckedChangeListener(new NotificationCheckedListener());
        // Done reports to the owner with false, closes the dialog, then sends the broadcast so
        // receivers can act on the new settings.
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdapterLockScreen.this.onMenuClickListener.onClick(v, false);
                viewholder.dialog.dismiss();
                AdapterLockScreen.this.sendBroadcastNotifi();
            }
        });
        viewholder.dialog.show();

    }

    /**
     * startService on an already running service only delivers a new start command to it.
     */
    private void startLockScreenOn() {
        this.context.startService(new Intent(this.context, ServiceLockScreen.class));
    }

    private void stopLockScreenOff() {
        this.context.stopService(new Intent(this.context, ServiceLockScreen.class));
    }

    private void sendBroadcastNotifi() {
        // Only receivers registered for this exact action string get it. The intent carries no
        // extras.
        this.context.sendBroadcast(new Intent("com.dailyforecast.weather.unlock"));
    }

    /**
     * Besides removing the page view, this removes the adapter from all three publishers on any
     * page's destruction. The constructor is the only place that registers again, so after one
     * page is destroyed no further publisher updates arrive.
     */
    public void destroyItem(ViewGroup collection, int position, Object object) {
        collection.removeView((View) object);
        Const.publisherTemPerature.removeObserver(this);
        Const.publisherDistance.removeObserver(this);
        Const.publisherTimeFormat.removeObserver(this);
    }

    /**
     * Matches the key returned by instantiateItem, which is the page view itself.
     */
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public int getCount() {
        return 2;
    }

    private void initNativeLockScreenLeft() {
    }

    private void initBannerLockScreen() {
    }


    // Daily alarms at 6:00, 12:00 and 18:00
    private void startNotification() {
        // The first argument of each call is the request code that keeps that alarm's
        // PendingIntent separate.
        startANotif(111, 6, 0, 0);
        startANotif(112, 12, 0, 0);
        startANotif(113, 18, 0, 0);
    }

    /**
     * The three alarms share an identical Intent, so only the request code (111, 112 or 113) keeps
     * their PendingIntents apart. cancelNotification must use the same codes, target and flags to
     * match them. The start is today at the given time, or tomorrow if that time has already
     * passed; it then repeats daily.
     */
    private void startANotif(int id, int hourOfDay, int minute, int second) {
        AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT drops any existing PendingIntent with this code and target before
        // making a new one, so calling this again replaces the alarm instead of adding a second
        // one.
        PendingIntent pi = PendingIntent.getService(this.context, id, new Intent(this.context, AlarmService.class), PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar alarmStartTime = Calendar.getInstance();
        alarmStartTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        alarmStartTime.set(Calendar.MINUTE, minute);
        alarmStartTime.set(Calendar.SECOND, second);
        // Called at 14:30, the 6:00 and 12:00 alarms move to tomorrow and the 18:00 alarm stays
        // today. Milliseconds are not reset, so the start keeps the current millisecond.
        if (alarmStartTime.before(Calendar.getInstance())) alarmStartTime.add(Calendar.DATE, 1);
        // RTC alarms do not wake a sleeping device. From API 19, setRepeating is inexact, so
        // delivery can drift from the set hour.
        am.setRepeating(AlarmManager.RTC, alarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    /**
     * Uses the same three request codes and the same AlarmService target as startANotif. A change
     * to either method has to be mirrored in the other.
     */
    private void cancelNotification() {
        Intent intent = new Intent(this.context, AlarmService.class);
        AlarmManager manager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(PendingIntent.getService(this.context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        manager.cancel(PendingIntent.getService(this.context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        manager.cancel(PendingIntent.getService(this.context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }


    /**
     * Publisher callbacks leave built pages untouched. New unit or clock choices appear only when
     * a page is built again, since preferences are read at build time.
     */
    public void updateTemperature() {
    }

    public void updateDistance() {
    }

    @Override
    public void updateTimeFormat() {
    }



    /**
     * Does nothing until page 0 has been built. In 12-hour mode the time and the AM/PM marker go
     * to two views, so 18:05 shows "06:05" with a locale-dependent PM marker. In 24-hour mode it
     * shows "18:05" and clears the marker view. Any failure is logged and leaves the old text.
     */
    private void setTimeClock() {
        if (tvTimeCLock != null && tvTimeType != null) {
            try {
                if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TIME_FORMAT", this.context))) {
                    String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String amPm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    this.tvTimeCLock.setText(time);
                    this.tvTimeType.setText(amPm);
                    return;
                }
                this.tvTimeCLock.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                this.tvTimeType.setText("");
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Implemented by the owner. It is called when an ad opens.
     */
    public interface OpenListener {
        void clickAds();
    }

    /**
     * Runs on the main thread for each minute tick, so it can set the clock views directly.
     */
    private class ClockReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            AdapterLockScreen.this.setTimeClock();
        }
    }


    /**
     * Rate, camera, share and menu clicks all pass true to the same callback. The owner tells them
     * apart by the view it receives.
     */
    class RateClickListener implements View.OnClickListener {
        public void onClick(View v) {
            AdapterLockScreen.this.onMenuClickListener.onClick(v, true);
        }
    }


    /**
     * Reports the touch to the owner and returns false, so the event is not consumed and the
     * unlock bar keeps its own drag handling.
     */
    class TouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            AdapterLockScreen.this.onTouchEventLockScreen.onTouch();
            return false;
        }
    }

    class CameraClickListener implements View.OnClickListener {
        public void onClick(View v) {
            AdapterLockScreen.this.onMenuClickListener.onClick(v, true);
        }
    }


    /**
     * The service is started or stopped first and the boolean preference is saved afterwards. The
     * checked branch returns early so only one of the two saves runs.
     */
    class LockScreenCheckedListener implements CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                AdapterLockScreen.this.startLockScreenOn();
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, AdapterLockScreen.this.context);
                return;
            }
            AdapterLockScreen.this.stopLockScreenOff();
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, AdapterLockScreen.this.context);
        }
    }

    /**
     * When system notifications are off, only a toast is shown: no alarm is set or cancelled and
     * no preference is saved. Otherwise the alarms and the stored text change together.
     */
    class NotificationCheckedListener implements CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (!AdapterLockScreen.this.notificationUtils.isNotificationEnabled()) {
                Toast.makeText(AdapterLockScreen.this.context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            } else if (isChecked) {
                AdapterLockScreen.this.startNotification();
                PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", AdapterLockScreen.this.context);
            } else {
                AdapterLockScreen.this.cancelNotification();
                PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", AdapterLockScreen.this.context);
            }
        }
    }

    class AdLoadListenerAlt extends AdListener {
        public void onAdLoaded() {
            super.onAdLoaded();
        }

        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
        }
    }

    class AdLoadListener extends AdListener {
        public void onAdLoaded() {
            super.onAdLoaded();
        }

        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
        }
    }

    /**
     * The opened variants forward an ad opening to the owner's OpenListener after the base
     * handling.
     */
    class AdOpenListenerAlt extends AdListener {
        public void onAdOpened() {
            super.onAdOpened();
            AdapterLockScreen.this.onOpenListener.clickAds();
        }
    }

    class AdOpenListener extends AdListener {
        public void onAdOpened() {
            super.onAdOpened();
            AdapterLockScreen.this.onOpenListener.clickAds();
        }
    }

    class MenuClickListener implements View.OnClickListener {
        public void onClick(View v) {
            AdapterLockScreen.this.onMenuClickListener.onClick(v, true);
        }
    }

    class ShareClickListener implements View.OnClickListener {
        public void onClick(View v) {
            AdapterLockScreen.this.onMenuClickListener.onClick(v, true);
        }
    }

    /**
     * Forwards a completed unlock gesture from the bar to the owner.
     */
    class UnlockListener implements UnlockBar.OnUnlockListener {
        public void onUnlock() {
            AdapterLockScreen.this.onTouchEventLockScreen.onUnLock();
        }
    }

    /**
     * One instance per built page. It holds that page's views and, once the settings button has
     * been tapped, its reused settings dialog.
     */
    private class Viewholder {
        private Dialog dialog;
        ImageView ivCameraLock;
        ImageView ivPrecipType;
        ImageView ivRateLock;
        ImageView ivSettingLock;
        ImageView ivShareLock;
        ImageView ivThumbnailLock;
        UnlockBar ivUnLock;
        ImageView ivWeatherLock;
        LinearLayout llAdBannerLockScreen;
        LinearLayout llAdViewLockBotton;
        LinearLayout llAdViewLockTop;
        LinearLayout llLockScreenLeft;
        NativeExpressAdView nativeAdViewLock;
        RecyclerView recyclerViewDay;
        RecyclerView recyclerViewHour;
        RecyclerView rvHourWeatherLock;
        TextView tvAddressLock;
        TextView tvCloudCoverLock;
        TextView tvDate;
        TextView tvDewPointLock;
        TextView tvHour;
        TextView tvHumidityLock;
        TextView tvMaxTemperature;
        TextView tvMinTemperature;
        TextView tvNameLock;
        TextView tvPrecipitationLock;
        TextView tvPressureLock;
        TextView tvSpeed;
        TextView tvSumaryLock;
        TextView tvSummary;
        TextView tvSunriseLock;
        TextView tvSunsetLock;
        TextView tvTemperrature;
        TextView tvTempratureLock;
        TextView tvTempratureMaxLock;
        TextView tvTempratureMinLock;
        TextView tvTimeDayLock;
        TextView tvTimeHourLock;
        TextView tvTypeTemperrature;
        TextView tvTypeTemperratureLock;
        TextView tvTypeTime;
        TextView tvTypeTimeDetails;
        TextView tvWinSpeedLock;
        TextView tvWind;
        TextView tvWindChillLock;
        TextView tvWindSpeed;
    }

    /**
     * Set once in the constructor and read by both pages. When it is null, each page skips its
     * weather binding.
     */
    private WeatherEntity weatherEntity;
}
