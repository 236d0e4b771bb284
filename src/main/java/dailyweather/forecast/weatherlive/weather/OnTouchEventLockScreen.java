package dailyweather.forecast.weatherlive.weather;

/**
 * Events of the lock screen's unlock bar: touched, and slid to the end (unlock).
 */
public interface OnTouchEventLockScreen {
    void onTouch();

    void onUnLock();
}
