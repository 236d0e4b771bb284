/*
 * Callback, taking no arguments, that a distance publisher invokes on each notification.
 */
package dailyweather.forecast.weatherlive.weather.observer.distance;

public interface UpdateDistance {
    void updateDistance();
}
