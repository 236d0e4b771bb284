package dailyweather.forecast.weatherlive.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.lib.CoreService;
import dailyweather.forecast.weatherlive.models.Weather.WeatherEntity;
import dailyweather.forecast.weatherlive.utility.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * App-wide helpers: device state, the API's encoding, unit conversion, time formatting in a
 * place's time zone, the forecast's icon names, and a few UI shortcuts.
 * <p>
 * Forecast times are Unix seconds; the methods taking such a time say so. Time-zone ids are the
 * forecast's {@code timezone} (e.g. "Asia/Ho_Chi_Minh"); null or empty means the device's zone.
 */
public class Utils {
    /**
     * Request code of the overlay permission screen, answered in onActivityResult.
     */
    public static final int REQUEST_OVERLAY_PERMISSION = 1102;

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String[] WIND_DIRECTIONS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    private static ProgressDialog currentDialog;

    // region Device state

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the GPS or the network location provider is on.
     */
    public static boolean isLocationEnable(Context context) {
        if (context == null) {
            return false;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        try {
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether the app may draw over other apps (always true before Android 6).
     */
    public static boolean checkOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen for this app's overlay permission; the answer comes back to the
     * activity's onActivityResult with {@link #REQUEST_OVERLAY_PERMISSION}.
     */
    public static void requestOverlayPermission(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
        }
    }

    // endregion

    // region Encoding

    /**
     * Base64 (standard alphabet, no line breaks) of the UTF-8 text, as the API's {@code param}.
     */
    public static String encodeBase64(String text) {
        if (text == null) {
            return "";
        }
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    /**
     * The UTF-8 text of a Base64 body; "" when the body is null or not Base64 (e.g. an HTML
     * error page), which the callers treat as no data.
     */
    public static String decodeBase64(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        try {
            return new String(Base64.decode(encoded.trim(), Base64.DEFAULT), UTF_8);
        } catch (IllegalArgumentException e) {
            DebugLog.loge("Not a Base64 body: " + e.getMessage());
            return "";
        }
    }

    /**
     * URL-encodes a query value (UTF-8, spaces as '+').
     */
    public static String urlEncodeString(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * The forecast answer, or null when the text is not one (no {@code currently} block or no
     * daily entry, which the screens need).
     */
    public static WeatherEntity parseJsonData(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            WeatherEntity entity = new Gson().fromJson(json, WeatherEntity.class);
            if (entity == null || entity.getCurrently() == null || entity.getDaily().getData().isEmpty()) {
                return null;
            }
            return entity;
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    // endregion

    // region Units

    public static double convertFtoC(double fahrenheit) {
        return (fahrenheit - 32.0d) * 5.0d / 9.0d;
    }

    public static double convertMitoKm(double miles) {
        return miles * 1.609344d;
    }

    public static double convertInToMillimet(double inches) {
        return inches * 25.4d;
    }

    /**
     * 16-point compass name of the direction the wind comes from, e.g. 225 gives "SW".
     */
    public static String windDirectionFromDegress(double degrees, Context context) {
        double normalized = ((degrees % 360.0d) + 360.0d) % 360.0d;
        int index = (int) Math.round(normalized / 22.5d) % WIND_DIRECTIONS.length;
        return WIND_DIRECTIONS[index];
    }

    // endregion

    // region Time

    /**
     * A time in milliseconds, in the device's zone.
     */
    public static String getDateTime(long timeInMillis, String pattern) {
        return format(timeInMillis, null, pattern);
    }

    /**
     * The current time in the given zone, e.g. ("Europe/Paris", "HH:mm").
     */
    public static String getDateTime(String timezone, String pattern) {
        return format(System.currentTimeMillis(), timezone, pattern);
    }

    /**
     * 24-hour "HH:mm" of a forecast time (seconds) in the zone.
     */
    public static String getHourAndMutine(long timeInSeconds, String timezone) {
        return format(timeInSeconds * 1000L, timezone, "HH:mm");
    }

    /**
     * 12-hour "hh:mm" of a forecast time (seconds); the marker comes from {@link #formatTimeHour}.
     */
    public static String getHourAndMutineFormat(long timeInSeconds, String timezone) {
        return format(timeInSeconds * 1000L, timezone, "hh:mm");
    }

    /**
     * The AM/PM marker of a forecast time (seconds) in the zone.
     */
    public static String formatTimeHour(long timeInSeconds, String timezone) {
        return format(timeInSeconds * 1000L, timezone, "a");
    }

    /**
     * The AM/PM marker of a time in milliseconds, in the device's zone (the widget clock).
     */
    public static String formatTimeHourWidgets(long timeInMillis) {
        return format(timeInMillis, null, "a");
    }

    /**
     * Weekday name of a forecast time (seconds) in the zone, e.g. "Monday".
     */
    public static String getDayOfWeekString(long timeInSeconds, String timezone, Context context) {
        return format(timeInSeconds * 1000L, timezone, "EEEE");
    }

    /**
     * Day and month of a forecast time (seconds) in the zone, e.g. "24/12".
     */
    public static String getDayAndMonth(long timeInSeconds, String timezone) {
        return format(timeInSeconds * 1000L, timezone, "dd/MM");
    }

    /**
     * The date line of the detail screens for a time in milliseconds, e.g. "Monday, Dec 24".
     */
    public static String getDayOfWeekStringForDetailWeather(long timeInMillis, String timezone) {
        return format(timeInMillis, timezone, "EEEE, MMM dd");
    }

    private static String format(long timeInMillis, String timezone, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        dateFormat.setTimeZone(timezone == null || timezone.isEmpty()
                ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone));
        return dateFormat.format(new Date(timeInMillis));
    }

    // endregion

    // region Forecast icons and texts

    /**
     * The summary as shown to the user. Forecast summaries are already text ("Partly Cloudy");
     * an icon name ("partly-cloudy-day") is turned into words; null gives "".
     */
    public static String getTextWeather(String summary, Context context) {
        if (summary == null) {
            return "";
        }
        switch (summary) {
            case "clear-day":
            case "clear-night":
                return "Clear";
            case "partly-cloudy-day":
            case "partly-cloudy-night":
                return "Partly Cloudy";
            case "rain":
                return "Rain";
            case "snow":
                return "Snow";
            case "sleet":
                return "Sleet";
            case "wind":
                return "Windy";
            case "fog":
                return "Foggy";
            case "cloudy":
                return "Cloudy";
            default:
                return summary;
        }
    }

    /**
     * The large weather icon for a forecast {@code icon} name; cloudy when unknown.
     */
    public static int getIconWeatherDay(String icon) {
        switch (normalizeIcon(icon)) {
            case "clear-day":
                return R.drawable.ic_clear_day;
            case "clear-night":
                return R.drawable.ic_clear_night;
            case "rain":
                return R.drawable.ic_rain;
            case "snow":
                return R.drawable.ic_snow;
            case "sleet":
                return R.drawable.ic_sleet;
            case "wind":
                return R.drawable.ic_wind;
            case "fog":
                return R.drawable.ic_fog;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night;
            case "cloudy":
            default:
                return R.drawable.ic_cloudy;
        }
    }

    /**
     * The small icon of list rows and the widget; the same drawables as {@link #getIconWeatherDay}.
     */
    public static int getIconWeatherMin(String icon) {
        return getIconWeatherDay(icon);
    }

    /**
     * The home screen background for a forecast {@code icon} name; bg1 when unknown.
     */
    public static int getBackground(String icon) {
        switch (normalizeIcon(icon)) {
            case "clear-day":
                return R.drawable.bg_clear_day;
            case "clear-night":
                return R.drawable.bg_clear_night;
            case "rain":
                return R.drawable.bg_rain;
            case "snow":
                return R.drawable.bg_snow;
            case "sleet":
                return R.drawable.bg_sleet;
            case "wind":
                return R.drawable.bg_wind;
            case "fog":
                return R.drawable.bg_fog;
            case "cloudy":
                return R.drawable.bg_cloudy;
            case "partly-cloudy-day":
                return R.drawable.bg_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.bg_partly_cloudy_night;
            default:
                return R.drawable.bg1;
        }
    }

    /**
     * The widget background; the same drawables as {@link #getBackground}.
     */
    public static int getBackGroundWidgetsWeather(String icon) {
        return getBackground(icon);
    }

    /**
     * Lower-case icon name, with the rarer names folded onto the ten drawn ones.
     */
    private static String normalizeIcon(String icon) {
        if (icon == null) {
            return "";
        }
        String name = icon.trim().toLowerCase(Locale.US);
        switch (name) {
            case "hail":
                return "sleet";
            case "thunderstorm":
                return "rain";
            case "tornado":
                return "wind";
            default:
                return name;
        }
    }

    /**
     * Whether a row of the detail lists is an ad row. The lists hold weather entries only (no ad
     * placeholders are inserted), so no row is.
     */
    public static boolean isNativeAds(int position, int count) {
        return false;
    }

    // endregion

    // region UI

    /**
     * Shows the shared loading dialog, replacing one still shown. Needs an activity context; any
     * failure (e.g. a finishing activity) is only logged.
     */
    public static void showProgress(Context context, String message) {
        dismissCurrentDialog();
        if (context == null) {
            return;
        }
        try {
            currentDialog = ProgressDialog.show(context, "", message);
            currentDialog.setCancelable(false);
        } catch (Exception e) {
            DebugLog.loge(e);
            currentDialog = null;
        }
    }

    /**
     * Dismisses the dialog of {@link #showProgress}; harmless when none is shown.
     */
    public static void dismissCurrentDialog() {
        try {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        currentDialog = null;
    }

    public static void showOrHideKeyboard(Activity activity, boolean show) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (show) {
            if (view != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            if (view == null) {
                view = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
            }
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Offers the app's store link to the apps that take plain text.
     */
    public static void shareApps(Context context) {
        if (context == null) {
            return;
        }
        String link = "https://play.google.com/store/apps/details?id=" + CoreService.getPackageName(context);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
        intent.putExtra(Intent.EXTRA_TEXT, link);
        Intent chooser = Intent.createChooser(intent, "Share via");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
        }
    }

    public static void loadImageWithGlide(Context context, int resId, ImageView imageView) {
        if (context == null || imageView == null) {
            return;
        }
        Glide.with(context).load(resId).into(imageView);
    }

    /**
     * Sizes a view relative to the screen: a positive value is a percentage of the screen's width
     * (or height); any other value is used as given (-1 match_parent, -2 wrap_content).
     */
    public static void setAutoWidthHeight(Context context, View view, int widthPercent, int heightPercent) {
        if (context == null || view == null) {
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.width = widthPercent > 0 ? metrics.widthPixels * widthPercent / 100 : widthPercent;
        params.height = heightPercent > 0 ? metrics.heightPixels * heightPercent / 100 : heightPercent;
        view.setLayoutParams(params);
    }

    // endregion
}
