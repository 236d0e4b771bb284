/*
 * Callback, taking no arguments, that temperature publishers invoke on each notification.
 */
package dailyweather.forecast.weatherlive.weather.observer.temp;

public interface UpdateTemperature {
    void updateTemperature();
}
