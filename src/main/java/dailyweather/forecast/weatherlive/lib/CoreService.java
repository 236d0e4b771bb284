package dailyweather.forecast.weatherlive.lib;

import android.content.Context;

/**
 * Holds the package name the store links are built from (share and rate). MainActivity sets it at
 * start; a reader before that takes it from its own context.
 */
public class CoreService {
    private static String packageName;

    public static void initPackageName(Context context) {
        Context app = context.getApplicationContext();
        packageName = (app != null ? app : context).getPackageName();
    }

    /**
     * The package name set by {@link #initPackageName}, or the context's own when not set yet.
     */
    public static String getPackageName(Context context) {
        if (packageName == null && context != null) {
            initPackageName(context);
        }
        return packageName;
    }
}
