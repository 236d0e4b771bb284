/*
 * Contract for a subject that keeps UpdateDistance observers and notifies them.
 */
package dailyweather.forecast.weatherlive.weather.observer.distance;

public interface ObserverControlDistance {
    void registerObserver(UpdateDistance observer);

    void removeObserver(UpdateDistance observer);

    void notifyObservers();
}
