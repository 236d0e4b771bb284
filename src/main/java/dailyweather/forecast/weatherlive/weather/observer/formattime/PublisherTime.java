/*
 * Holds UpdateTime observers in an ArrayList, and notifyObservers calls updateTimeFormat on each
 * of them in registration order.
 */
package dailyweather.forecast.weatherlive.weather.observer.formattime;

import java.util.ArrayList;
import java.util.List;

public class PublisherTime implements ObserverControlTime {
    private List<UpdateTime> _observers = new ArrayList<>();

    @Override
    public void registerObserver(UpdateTime observer) {
        _observers.add(observer);
    }

    @Override
    public void removeObserver(UpdateTime observer) {
        _observers.remove(observer);
    }

    @Override
    public void notifyObservers() {
        // Observers must not register or remove during this loop, or the ArrayList iterator throws
        // ConcurrentModificationException.
        for (UpdateTime observer : _observers) {
            observer.updateTimeFormat();
        }
    }
}
