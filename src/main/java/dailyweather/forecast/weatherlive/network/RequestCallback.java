/*
 * Receives request outcomes tagged with their TaskType, so one listener can tell apart the replies
 * of several requests.
 */
package dailyweather.forecast.weatherlive.network;

public interface RequestCallback {
    void onSuccess(TaskType taskType, String response);

    void onFailure(TaskType taskType, int statusCode, String failureReason);

    void onProgress(TaskType taskType, long progress, int stage);

    void onError(TaskType taskType, int statusCode, String errorReason);
}
