/*
 * Contract for registering, removing and notifying the UpdateTemperature observers of a
 * temperature publisher.
 */
package dailyweather.forecast.weatherlive.weather.observer.temp;

public interface ObserverControlTemPerature {
        void registerObserver(UpdateTemperature observer);
        void removeObserver(UpdateTemperature observer);
        void notifyObservers();
}
