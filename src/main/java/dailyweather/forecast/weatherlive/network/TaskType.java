/*
 * Labels each request; GetWeatherDataHelper also folds the label into its Volley tag.
 */
package dailyweather.forecast.weatherlive.network;

public enum TaskType {
    ADDRESS_DETAILS, WEATHER_REQUEST, LOCATION_REQUEST, CURRENT_LOCATION_IP, LOCK_WEATHER, NOTIFI_WEATHER, WIDGET_WEATHER, NOTIFI_TEMP_WEATHER
}
