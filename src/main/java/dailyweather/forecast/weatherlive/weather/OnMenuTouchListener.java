package dailyweather.forecast.weatherlive.weather;

import android.view.View;

/**
 * A touch on a list row, with the row's position, so the host can keep its pager from taking
 * the gesture.
 */
public interface OnMenuTouchListener {
    void onTouch(View view, int position);
}
