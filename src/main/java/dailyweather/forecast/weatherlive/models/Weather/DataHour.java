package dailyweather.forecast.weatherlive.models.Weather;

/**
 * One entry of {@code hourly.data}: the same fields and units as {@link Currently}.
 */
public class DataHour extends Currently {
}
