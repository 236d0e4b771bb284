package dailyweather.forecast.weatherlive.weather;

/**
 * Back handling for fragments: returns true when the back press was consumed.
 */
public interface OnBackPressListener {
    boolean onBackPressed();
}
