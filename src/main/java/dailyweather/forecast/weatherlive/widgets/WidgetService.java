/*
 * Hands each adapter request a new ViewsFactory built on the application context and that
 * request's intent.
 */
package dailyweather.forecast.weatherlive.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ViewsFactory(getApplicationContext(), intent);
    }
}
