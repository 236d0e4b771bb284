/*
 * Sends HTTP requests through the application's shared Volley queue and routes each reply to the
 * caller's handler. Each method builds a StringRequest that reads the body as UTF-8 and makes one
 * attempt, with no retries and no cache. It optionally cancels queued requests that share its tag,
 * then enqueues the new one. Replies go either to a single-use AsyncTask, run on the thread pool
 * with the body as its argument, or to a RequestCallback along with the TaskType. The GET variants
 * differ in whether the body is Base64-decoded first and in how errors are reported.
 */
package dailyweather.forecast.weatherlive.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import dailyweather.forecast.weatherlive.utility.DebugLog;
import dailyweather.forecast.weatherlive.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VolleyNetworkService {

    /**
     * Posts nameValuePairs as form fields and hands the raw body, or the error's text on failure,
     * to handlerRequest. The list is read only when Volley asks for the body, not when this method
     * runs.
     */
    public void getResponseFromRequestPost(Context context, final String url, String tag, final ArrayList<Data> nameValuePairs, boolean cancel, final AsyncTask<Object, Object, Object[]> handlerRequest) {
        StringRequest stringRequest = new StringRequest(Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An AsyncTask can be executed only once and throws IllegalStateException on a
                // second run, so each request needs a fresh handlerRequest.
                handlerRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                error.printStackTrace();
                // On failure the handler receives the error's toString text in objects[0], the
                // same slot a body would use.
                handlerRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(error));
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    // The body is decoded as UTF-8 whatever charset the headers declare. Cache
                    // headers are still parsed so the Response carries them.
                    parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }

            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Each Data entry becomes one form field. A repeated key keeps its last value,
                // because a HashMap holds one value per key.
                for (int i = 0; i < nameValuePairs.size(); i++) {
                    Data d = nameValuePairs.get(i);
                    params.put(d.getKey(), String.valueOf(d.getValue()));
                }
                return params;
            }
        };
        int socketTimeout = 20000;
        // Zero retries means a single attempt of up to 20 seconds, and the backoff multiplier has
        // no effect.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        stringRequest.setShouldCache(false);
        // Cancelling by tag first means only the newest request under that tag can deliver a
        // reply, because Volley calls no listener for a cancelled request.
        if (cancel) BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
        BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
    }

    // Answers an AsyncTask-style handler
    public void getResponseFromRequestGet(String getUrl, String tag, boolean shouldCancelRequestBeforeExecuting, final AsyncTask<Object, Object, Object[]> handlerRequest) {
        StringRequest stringRequest = new StringRequest(Method.GET, getUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DebugLog.loge("response: "+ Utils.decodeBase64(response));
                // Hands over Base64-decoded text, so handlers never see the encoded form. The
                // decode runs twice here, once for the log and once for the handler.
                handlerRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Utils.decodeBase64(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // An empty body, so the error's text is never taken for an answer.
                handlerRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };
        // A single attempt of up to 15 seconds, shorter than the POST's 20.
        int socketTimeout = 15000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        stringRequest.setShouldCache(false);
        if (shouldCancelRequestBeforeExecuting) {
            BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
        }
        BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
    }


    // Answers a RequestCallback
    public void getResponseFromRequestGet(String getUrl, String tag, boolean shouldCancelRequestBeforeExecuting, final RequestCallback requestCallback, final TaskType taskType) {
        StringRequest stringRequest = new StringRequest(Method.GET, getUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Proxied replies are Base64, so onSuccess receives the decoded text.
                requestCallback.onSuccess(taskType, Utils.decodeBase64(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                error.printStackTrace();
                // In Volley, NoConnectionError is a subclass of NetworkError, so it must be tested
                // first or it would be reported as 102. A plain VolleyError that matches no branch
                // gets no callback at all, neither onSuccess nor onError.
                if (error instanceof TimeoutError) {
                    requestCallback.onError(taskType, 408, "Network Error");
                } else if (error instanceof NoConnectionError) {
                    requestCallback.onError(taskType, 201, "Network Error");
                } else if (error instanceof AuthFailureError) {
                    requestCallback.onError(taskType, 401, "Network Error");
                } else if (error instanceof ServerError) {
                    requestCallback.onError(taskType, 100, "Network Error");
                } else if (error instanceof NetworkError) {
                    requestCallback.onError(taskType, 102, "Network Error");
                } else if (error instanceof ParseError) {
                    requestCallback.onError(taskType, 103, "Network Error");
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };
        int socketTimeout = 15000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        stringRequest.setShouldCache(false);
        if (shouldCancelRequestBeforeExecuting) {
            BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
        }
        BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
    }


    /**
     * Works like the callback GET but passes the body exactly as received. It serves replies that
     * were never Base64-encoded, such as the IP lookup.
     */
    public void getResponseNoDecodeFromRequestGet(String getUrl, String tag, boolean shouldCancelRequestBeforeExecuting, final RequestCallback requestCallback, final TaskType taskType) {
        StringRequest stringRequest = new StringRequest(Method.GET, getUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                requestCallback.onSuccess(taskType, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                error.printStackTrace();
                // The error codes match the decoding variant, so one listener can use the same
                // mapping for both.
                if (error instanceof TimeoutError) {
                    requestCallback.onError(taskType, 408, "Network Error");
                } else if (error instanceof NoConnectionError) {
                    requestCallback.onError(taskType, 201, "Network Error");
                } else if (error instanceof AuthFailureError) {
                    requestCallback.onError(taskType, 401, "Network Error");
                } else if (error instanceof ServerError) {
                    requestCallback.onError(taskType, 100, "Network Error");
                } else if (error instanceof NetworkError) {
                    requestCallback.onError(taskType, 102, "Network Error");
                } else if (error instanceof ParseError) {
                    requestCallback.onError(taskType, 103, "Network Error");
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };
        // Same single 15-second attempt with no cache as the other GETs.
        int socketTimeout = 15000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        stringRequest.setShouldCache(false);
        if (shouldCancelRequestBeforeExecuting) {
            BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
        }
        BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
    }


}
