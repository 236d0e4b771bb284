/*
 * A started Service that gets one location fix and turns it into a named address stored under
 * KEY_OBJECT_ADDRESS. Each start reconnects a GoogleApiClient; once connected, it asks the fused
 * provider for a single high-accuracy update. Each fix goes to FetchAddressIntentService, whose
 * answer comes back to AddressResultReceiver. When that answer is an error or empty, a Volley
 * address lookup follows. Its success stores the formatted or short name, and its failures store
 * the fix under a fixed string resource. Every stored outcome broadcasts BROADCAST_ACTION and asks
 * the widgets to refresh, and provider changes trigger a reconnect or a new name lookup.
 */
package dailyweather.forecast.weatherlive.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.database.PreferenceHelper;
import dailyweather.forecast.weatherlive.models.CurrentLocation.AddressLocation;
import dailyweather.forecast.weatherlive.models.CurrentLocation.Components;
import dailyweather.forecast.weatherlive.models.CurrentLocation.CurrentLocation;
import dailyweather.forecast.weatherlive.models.GeoPlace;
import dailyweather.forecast.weatherlive.models.Location.Address;
import dailyweather.forecast.weatherlive.models.Location.Geometry;
import dailyweather.forecast.weatherlive.network.NetworkServices;
import dailyweather.forecast.weatherlive.network.RequestCallback;
import dailyweather.forecast.weatherlive.network.TaskType;
import dailyweather.forecast.weatherlive.network.VolleyNetworkService;
import dailyweather.forecast.weatherlive.utility.DebugLog;
import dailyweather.forecast.weatherlive.utils.PlaceUtils;
import dailyweather.forecast.weatherlive.utils.Utils;
import dailyweather.forecast.weatherlive.widgets.WidgetUtils;
import dailyweather.forecast.weatherlive.widgets.WidgetsProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationSource.OnLocationChangedListener,
        LocationListener, RequestCallback, Response.ErrorListener {

    public static final String BROADCAST_ACTION = "com.droidteam.weather.location.service";
    private static final String REQUEST_TAG = "GET_ADDRESS_FROM_LAT_LNG";
    /**
     * Set true when a name lookup starts and cleared when its result arrives. While it is true,
     * onConnected starts the lookup again.
     */
    protected boolean mAddressRequested = false;
    /**
     * Null until the first fix arrives. The receiver and network callbacks read it to attach
     * coordinates to the stored address.
     */
    protected Location mLastLocation;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    BroadcastReceiver receiverLocation = new LocationProvidersReceiver();
    private Context context;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built with a Handler created in onCreate, so onReceiveResult runs on that thread's looper
     * rather than in the intent service.
     */
    private AddressResultReceiver mResultReceiver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        mResultReceiver = new AddressResultReceiver(new Handler());
        // The client is only built here; it connects in onStartCommand.
        buildGoogleApiClient();
        registerReceiver(receiverLocation, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION
        ));
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    private void connectGoogleApiClient() {
        // connect() does nothing on a client that is already connected or connecting.
        // Disconnecting first makes every start or provider change reach onConnected again and
        // request a new fix.
        disconnectGoogleApiClient();
        if (mGoogleApiClient == null) {
            buildGoogleApiClient();
        }
        mGoogleApiClient.connect();
    }

    private void disconnectGoogleApiClient() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connectGoogleApiClient();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiverLocation);
        disconnectGoogleApiClient();
        super.onDestroy();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Both fine and coarse permission must be granted. If either is missing, no fix is
        // requested, but a pending lookup still proceeds below.
        if (checkAccessLocationPermission(context)) {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(1000L);
            locationRequest.setFastestInterval(1000L);
            // One update per connection; the request then ends, so a new fix needs a new start or
            // provider change.
            locationRequest.setNumUpdates(1);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        } else {
            DebugLog.loge("Location permission not granted");
        }
        if (mAddressRequested) {
            fetchAddressHandler();
        }
    }

    /**
     * ContextCompat performs the check on every API level; on releases before M the install-time
     * permissions report as granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkAccessLocationPermission(Context context) {
        int hasAccessLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasAccessCoarseLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return hasAccessLocationPermission == PackageManager.PERMISSION_GRANTED
                && hasAccessCoarseLocationPermission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // No retry here; the client stays disconnected until the next start or provider change.
        disconnectGoogleApiClient();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            mLastLocation = location;
            fetchAddressHandler();
        }
    }

    private void updateWidget() {
        // An explicit broadcast to WidgetsProvider carrying its update action, so only that
        // provider receives it.
        Intent intent = new Intent(this, WidgetsProvider.class);
        intent.setAction(WidgetUtils.WIDGET_ACTION_UPDATE);
        sendBroadcast(intent);
    }

    /**
     * When GPS is switched off, the name of the last known fix is looked up again; without a fix
     * nothing happens.
     */
    private void getAddressNameWhenOffGPS() {
        if (mLastLocation != null) {
            fetchAddressHandler();
        }
    }

    /**
     * Only the GPS provider counts here, so a network-only provider reads as disabled.
     */
    public boolean isLocationEnable() {
        LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void sendRequest(double latitude, double longitude) {
        // Without a connection nothing is stored or broadcast, and the name lookup simply ends.
        if (Utils.isNetworkConnected(this)) {
            DebugLog.loge("sendRequest sendRequest sendRequest");
            VolleyNetworkService volleyNetworkService = new VolleyNetworkService();
            String url = NetworkServices.getAddressFromLocation(latitude, longitude);

            volleyNetworkService.getResponseFromRequestGet(url, REQUEST_TAG,
                    true, this, TaskType.ADDRESS_DETAILS);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley errors lead to the same fallback naming as the failure callbacks.
        updateLocation();
    }

    @Override
    public void onSuccess(TaskType taskType, String data) {

        // A null or empty body, or another task type, is ignored without any broadcast.
        if (taskType == TaskType.ADDRESS_DETAILS && data != null && !data.isEmpty()) {
            CurrentLocation currentLocation = parseJsonLocationNetwork(data);
            if (currentLocation == null || currentLocation.getResults().isEmpty()) {
                // Listeners are notified even though nothing new is stored.
                sendBroadcast(new Intent(BROADCAST_ACTION));
                return;
            }
            String title = currentLocation.getResults().get(0).getFormatted_address();
            String shortAddressName = getShortAddressName(currentLocation.getResults().get(0));

            // With location off, the short name replaces the full one, for example "Ontario,
            // Canada" instead of the full formatted address.
            if (!Utils.isLocationEnable(context)) {
                title = shortAddressName;
            }

            Address address = new Address();
            address.setFormatted_address(title);
            // The stored coordinates come from mLastLocation, not from the response.
            Geometry geometry = new Geometry(new dailyweather.forecast.weatherlive.models.Location.Location(mLastLocation.getLatitude(), mLastLocation.getLongitude()));
            address.setGeometry(geometry);
            PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
            sendBroadcast(new Intent(BROADCAST_ACTION));
            updateWidget();

            // The same four-decimal format as FetchAddressIntentService, so entries cached here
            // match lookups made there.
            DecimalFormat df = new DecimalFormat("#.####");
            GeoPlace place = new GeoPlace();
            place.latitude = df.format(mLastLocation.getLatitude());
            place.longitude = df.format(mLastLocation.getLongitude());
            place.full_address_name = title;
            place.short_address_name = shortAddressName;
            PlaceUtils.savePlace(this, place);
        }
    }

    /**
     * Appends the level-1 area name as it is, and the country with a ", " in front, in the order
     * the components arrive. For example, components [locality, administrative_area_level_1
     * "Ontario", country "Canada"] give "Ontario, Canada".
     */
    private String getShortAddressName(AddressLocation addressLocation) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            ArrayList<Components> addressComponents = addressLocation.address_components;
            for (int i = 0; i < addressComponents.size(); i++) {
                if (addressComponents.get(i).types.contains("administrative_area_level_1")) {
                    stringBuilder.append(addressComponents.get(i).long_name);
                }
                if (addressComponents.get(i).types.contains("country")) {
                    stringBuilder.append(", ");
                    stringBuilder.append(addressComponents.get(i).long_name);
                }
            }
            return stringBuilder.toString().trim();
        } catch (Exception e) {
            // Any exception, such as a null component list or types, falls back to the full
            // formatted address. An empty list instead returns "".
            DebugLog.loge(e);
        }
        return addressLocation.getFormatted_address();
    }

    @Override
    public void onFailure(TaskType taskType, int statusCode, String failureReason) {
        // Only the address lookup's failures are handled; other task types are ignored.
        if (taskType == TaskType.ADDRESS_DETAILS) {
            updateLocation();
        }
    }

    @Override
    public void onProgress(TaskType taskType, long progress, int totalSize) {

    }

    @Override
    public void onError(TaskType taskType, int statusCode, String errorReason) {
        if (taskType == TaskType.ADDRESS_DETAILS) {
            updateLocation();
        }
    }

    /**
     * Stores the fix with the txt_advertisement text as its name. mLastLocation is non-null here,
     * because sendRequest is only called once a fix is known.
     */
    private void updateLocation() {
        // Reached from the Volley error listener and from the failure and error callbacks of the
        // address request.
        Address address = new Address();
        Geometry geometry = new Geometry(new dailyweather.forecast.weatherlive.models.Location.Location(mLastLocation.getLatitude(), mLastLocation.getLongitude()));
        address.setFormatted_address(getString(R.string.txt_advertisement));
        address.setGeometry(geometry);
        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
        sendBroadcast(new Intent(BROADCAST_ACTION));
        updateWidget();
    }

    /**
     * The text is parsed into a JsonObject and then mapped onto CurrentLocation. Any parse
     * exception returns null, which onSuccess treats as a response with no results.
     */
    private CurrentLocation parseJsonLocationNetwork(String jsonData) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(jsonData, JsonObject.class);
            return gson.fromJson(jsonObject,
                    new CurrentLocationTypeToken().getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void fetchAddressHandler() {
        mAddressRequested = true;
        startIntentService();
    }

    /**
     * IntentService queues the started intents and handles them one at a time, so rapid fixes each
     * get their own lookup in order.
     */
    protected void startIntentService() {
        // Create an intent for passing to the intent service responsible for fetching the address.
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        // Pass the result receiver as an extra to the service.
        intent.putExtra("com.dailyforecast.weather.RECEIVER", mResultReceiver);
        // Pass the location data as an extra to the service.
        intent.putExtra("com.dailyforecast.weather.LOCATION_DATA_EXTRA", mLastLocation);
        startService(intent);
    }

    class LocationProvidersReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // With GPS on, the client reconnects to get a fresh fix; with it off, the last fix is
            // renamed.
            if (isLocationEnable()) {
                connectGoogleApiClient();
            } else {
                getAddressNameWhenOffGPS();
            }
        }
    }

    class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared first, so a later reconnect does not repeat a lookup that has already been
            // answered.
            mAddressRequested = false;
            String addressOutput = resultData.getString("com.dailyforecast.weather.RESULT_DATA_KEY");
            // Results that arrive before any fix exists are dropped.
            if (mLastLocation != null) {
                // Any nonzero code, or an empty name such as the empty short name from two or
                // fewer address lines, sends the coordinates to the network lookup.
                if (resultCode != 0) {
                    DebugLog.loge("ERROR: " + addressOutput);

                    sendRequest(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                } else {
                    if (addressOutput == null || addressOutput.isEmpty()) {
                        sendRequest(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                    } else {
                        Address address = new Address();
                        address.setFormatted_address(addressOutput);
                        address.setGeometry(new Geometry(new dailyweather.forecast.weatherlive.models.Location.Location(
                                mLastLocation.getLatitude(), mLastLocation.getLongitude())));
                        // The geocoder service has already cached this name, so only listeners and
                        // widgets are notified here.
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                        sendBroadcast(new Intent(BROADCAST_ACTION));
                        updateWidget();
                    }
                }
            }
        }
    }

    /**
     * Gives parseJsonLocationNetwork the full generic Type for CurrentLocation.
     */
    class CurrentLocationTypeToken extends TypeToken<CurrentLocation> {
    }
}
