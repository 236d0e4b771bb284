package dailyweather.forecast.weatherlive.weather;

/**
 * Told when the lock screen is switched on or off, with where the change came from (e.g.
 * "LOCK_HOME").
 */
public interface OnStateLockScreenListener {
    void onStateLock(boolean isLocked, String action);
}
