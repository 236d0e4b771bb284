/*
 * Holds UpdateTemperature observers in an ArrayList, and notifyObservers calls updateTemperature
 * on each of them in registration order.
 */
package dailyweather.forecast.weatherlive.weather.observer.temp;

import java.util.ArrayList;
import java.util.List;

public class PublisherTemPerature implements ObserverControlTemPerature {

    private List<UpdateTemperature> _observers = new ArrayList<>();

    @Override
    public void registerObserver(UpdateTemperature observer) {
        // Duplicates are not checked, so registering twice means two calls per notify, and each
        // removeObserver call drops only one entry.
        _observers.add(observer);
    }

    @Override
    public void removeObserver(UpdateTemperature observer) {
        _observers.remove(observer);
    }

    @Override
    public void notifyObservers() {
        for (UpdateTemperature observer : _observers) {
            observer.updateTemperature();
        }
    }
}
