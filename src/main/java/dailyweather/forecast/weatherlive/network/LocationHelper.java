/*
 * Finds the current location through an IP lookup that needs a key kept in preferences. If no key
 * is stored, it first fetches one through the proxied GET, saves it and calls
 * getAddressFromNetwork again, and that second call sends the lookup. The raw lookup reply, or any
 * error, goes to the RequestCallback under CURRENT_LOCATION_IP.
 */
package dailyweather.forecast.weatherlive.network;

import android.content.Context;
import android.os.AsyncTask;

import dailyweather.forecast.weatherlive.database.PreferenceHelper;

public class LocationHelper {
    private RequestCallback requestCallback;
    private static final String REQUEST_TAG = "GET_ADDRESS_FROM_NETWORK";
    private TaskType taskType = TaskType.CURRENT_LOCATION_IP;
    /**
     * Limits the key fetch to one per helper. After one attempt, later calls send the lookup even
     * when the stored key is still empty.
     */
    private boolean apiKeyRequested = false;

    public LocationHelper(RequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    public void getAddressFromNetwork(Context context) {
        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        if (apiKey.isEmpty() && !apiKeyRequested) {
            getNewApiKey(context);
        } else {
            VolleyNetworkService volleyNetworkService = new VolleyNetworkService();
            volleyNetworkService.getResponseNoDecodeFromRequestGet(NetworkServices.getAddressFromNetwork(apiKey), REQUEST_TAG, true, requestCallback, taskType);
        }
    }

    private void getNewApiKey(final Context context) {
        apiKeyRequested = true;
        VolleyNetworkService volleyNetworkService = new VolleyNetworkService();
        // This overload passes the Base64-decoded body, or an empty string on a network error, to
        // doInBackground as objects[0]. An AsyncTask runs only once, so each fetch builds a new
        // one.
        volleyNetworkService.getResponseFromRequestGet(NetworkServices.getApiKey(), REQUEST_TAG, true, new AsyncTask<Object, Object, Object[]>() {
            @Override
            protected Object[] doInBackground(Object... objects) {
                try {
                    String key = String.valueOf(objects[0]);
                    // An empty body, or a key equal to the stored one, ends in onError(-101). A
                    // new key is saved before the retry, so the retry finds a key and takes the
                    // lookup branch.
                    if (!key.isEmpty() && !key.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                        PreferenceHelper.saveApiKeyFindLocation(context, key);
                        // The retry runs on the AsyncTask pool thread, not on the thread that
                        // first called getAddressFromNetwork.
                        getAddressFromNetwork(context);
                    } else {
                        if(requestCallback!=null) requestCallback.onError(taskType, -101, "Detect current location failed.");
                    }
                    return new Object[]{};
                } catch (Exception e) {
                    return new Object[]{};
                }
            }
        });
    }

}
