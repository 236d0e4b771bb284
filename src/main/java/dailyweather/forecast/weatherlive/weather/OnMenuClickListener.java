package dailyweather.forecast.weatherlive.weather;

import android.view.View;

/**
 * A tap on a row or control, identified by the view's id; the flag is the caller's (e.g. a menu
 * opening or closing).
 */
public interface OnMenuClickListener {
    void onClick(View view, boolean type);
}
