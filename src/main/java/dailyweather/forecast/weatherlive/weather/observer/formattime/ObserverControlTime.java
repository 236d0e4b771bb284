/*
 * Contract for a subject that keeps UpdateTime observers and notifies them.
 */
package dailyweather.forecast.weatherlive.weather.observer.formattime;

public interface ObserverControlTime {
    void registerObserver(UpdateTime observer);

    void removeObserver(UpdateTime observer);

    void notifyObservers();
}
