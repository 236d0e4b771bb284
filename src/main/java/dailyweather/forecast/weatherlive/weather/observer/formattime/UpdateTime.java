/*
 * Callback, taking no arguments, that a time-format publisher invokes on each notification.
 */
package dailyweather.forecast.weatherlive.weather.observer.formattime;

public interface UpdateTime {
    void updateTimeFormat();
}
