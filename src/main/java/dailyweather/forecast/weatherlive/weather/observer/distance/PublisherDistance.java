/*
 * Holds UpdateDistance observers in an ArrayList, and notifyObservers calls updateDistance on each
 * of them in the order they were registered.
 */
package dailyweather.forecast.weatherlive.weather.observer.distance;

import java.util.ArrayList;
import java.util.List;

public class PublisherDistance implements ObserverControlDistance {

    private List<UpdateDistance> _observers = new ArrayList<UpdateDistance>();

    @Override
    public void registerObserver(UpdateDistance observer) {
        // Duplicates are not checked, so an observer registered twice is called twice per notify,
        // and each removeObserver call drops only the first equal entry.
        _observers.add(observer);
    }

    @Override
    public void removeObserver(UpdateDistance observer) {
        _observers.remove(observer);
    }

    @Override
    public void notifyObservers() {
        for (UpdateDistance observer : _observers) {
            observer.updateDistance();
        }
    }
}
