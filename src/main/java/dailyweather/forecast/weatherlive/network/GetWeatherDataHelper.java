/*
 * Throttles and sends weather requests for a coordinate pair and reports results through one
 * RequestCallback. Both public entry points refuse with code -101 when the previous update is too
 * recent: 5 minutes for the in-app call, 30 minutes for the outside one. Both then share getData,
 * which allows one request in flight per helper through the requesting flag. The request goes
 * through the Base64-decoding callback variant of VolleyNetworkService, so onSuccess receives
 * decoded text.
 */
package dailyweather.forecast.weatherlive.network;

import android.util.Log;

import dailyweather.forecast.weatherlive.utils.Utils;

public class GetWeatherDataHelper {
    private RequestCallback requestCallback;
    /**
     * Set when a request is sent, and only setRequesting clears it. The owner must therefore call
     * setRequesting(false) after each reply, or every later getData call is refused with -101.
     */
    private boolean requesting = false;
    private static final String REQUEST_TAG = "GET_WEATHER_DATA";
    /**
     * Defaults to WEATHER_REQUEST under the one-argument constructor. It labels every callback and
     * forms part of the Volley tag.
     */
    private TaskType taskType = TaskType.WEATHER_REQUEST;

    public GetWeatherDataHelper(RequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    public GetWeatherDataHelper(TaskType taskType, RequestCallback requestCallback) {
        this.requestCallback = requestCallback;
        this.taskType = taskType;
    }

    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    public void getWeatherData(double lat, double lon, long lastUpdateTime) {
        // A lastUpdateTime of 0 or less skips the check. Example: an update 3 minutes ago gives
        // 180000 ms, which is below 300000, so the call ends with onError(-101) and sends nothing.
        if (lastUpdateTime > 0 && (System.currentTimeMillis() - lastUpdateTime) < 5 * 60 * 1000L) {  //<5 minutes
            Log.e(this.getClass().getSimpleName(), "\nRETURN WHEN request lower 5 minutes:: \nCurrent Time: " + Utils.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + Utils.getDateTime(lastUpdateTime, "HH:mm:ss"));
            if(requestCallback!=null) requestCallback.onError(taskType, -101, "");
            return;
        }
        getData(lat, lon);

    }

    public void getWeatherDataOutsideApplication(double lat, double lon, long lastUpdateTime) {
        // Same rule with a 1800000 ms window, which still fits in an int. Example: an update 20
        // minutes ago gives 1200000 ms, so the call is refused.
        if (lastUpdateTime > 0 && (System.currentTimeMillis() - lastUpdateTime) < 30 * 60 * 1000) {  //<30 minutes
            Log.e(this.getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: \nCurrent Time: " + Utils.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + Utils.getDateTime(lastUpdateTime, "HH:mm:ss"));
            if(requestCallback!=null) requestCallback.onError(taskType, -101, "");
            return;
        }
        getData(lat, lon);
    }

    private void getData(double lat, double lon) {

        if (!requesting) {
            requesting = true;
            VolleyNetworkService volleyNetworkService = new VolleyNetworkService();
            // The tag is REQUEST_TAG plus the task type, and cancel is true. A new request
            // therefore drops only a queued request of the same task type, so helpers with other
            // task types run side by side.
            volleyNetworkService.getResponseFromRequestGet(NetworkServices.getWeatherData(lat, lon), REQUEST_TAG + taskType.toString(), true, requestCallback, taskType);
        }else{
            if(requestCallback!=null) requestCallback.onError(taskType, -101, "");
        }
    }
}
