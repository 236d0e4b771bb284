/*
 * Reverse-geocodes the one Location passed in the intent and reports a single string back through
 * the ResultReceiver that comes with it. The result is code 0 with an address name, or code 1 with
 * an error text. The platform Geocoder is asked for one result first. When that yields nothing, a
 * place cached by PlaceUtils under coordinates formatted to four decimals is used instead, and a
 * fresh Geocoder result is saved back into that cache under the same keys. The caller must supply
 * both extras, since location and mReceiver are used without checks.
 */
package dailyweather.forecast.weatherlive.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import dailyweather.forecast.weatherlive.models.GeoPlace;
import dailyweather.forecast.weatherlive.utils.PlaceUtils;
import dailyweather.forecast.weatherlive.utils.Utils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    private static final String TAG = "FetchAddressIntentService";
    /**
     * Set anew for every intent, before any result is delivered, because deliverResultToReceiver
     * sends through it.
     */
    protected ResultReceiver mReceiver;

    public FetchAddressIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        // Stays empty unless the geocoder threw. If it is still empty on the failure path, it
        // becomes "No address found".
        String errorMessage = "";
        // Get the location passed to this service through an extra.
        Location location = intent.getParcelableExtra(
                "com.dailyforecast.weather.LOCATION_DATA_EXTRA");

        // Receiver that gets the lookup result.
        mReceiver = intent.getParcelableExtra("com.dailyforecast.weather.RECEIVER");

        List<Address> addresses = null;
        try {
            // getFromLocation throws IOException when the backend or network is unavailable, and
            // IllegalArgumentException for latitude or longitude out of range. Both leave
            // addresses null.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException ioException) {
            errorMessage = "Service not available";
        } catch (IllegalArgumentException illegalArgumentException) {
            errorMessage = "Invalid latitude longitude";
        }

        // Handle case where no address was found.
        DecimalFormat df = new DecimalFormat("#.####");
        if (addresses == null || addresses.size() == 0) {
            GeoPlace place = PlaceUtils.getPlace(this,
                    df.format(location.getLatitude()),
                    df.format(location.getLongitude()));
            if (place != null) {
                if (Utils.isLocationEnable(this)) {
                    deliverResultToReceiver(0, place.full_address_name);
                } else {
                    deliverResultToReceiver(0, place.short_address_name);
                }
            } else {
                if (errorMessage.isEmpty()) {
                    errorMessage = "No address found";
                }
                // Code 1 makes LocationService fall back to its network address lookup.
                deliverResultToReceiver(1, errorMessage);
            }
        } else {
            Address address = addresses.get(0);
            List<String> fullAddress = new ArrayList<>();
            List<String> shortAddress = new ArrayList<>();
            // Collects the lines from index 0 through getMaxAddressLineIndex inclusive. That index
            // is -1 when there are no lines, which leaves the list empty.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); ) {
                try {
                    fullAddress.add(address.getAddressLine(i));
                    i++;
                } catch (Exception e) {
                }
            }
            // The short name exists only with more than two lines and takes the last two, for
            // example ["12 A St", "District 1", "Hanoi", "Vietnam"] gives "Hanoi, Vietnam". With
            // two lines or fewer it is an empty string, which LocationService treats like a
            // failure.
            if (fullAddress.size() > 2) {
                shortAddress.add(fullAddress.get(fullAddress.size() - 2));
                shortAddress.add(fullAddress.get(fullAddress.size() - 1));
            }
            String fullAddressName = TextUtils.join(", ", fullAddress);
            String shortAddressName = TextUtils.join(", ", shortAddress);
            if (Utils.isLocationEnable(this)) {
                deliverResultToReceiver(0, fullAddressName);
            } else {
                deliverResultToReceiver(0, shortAddressName);
            }

            // The cache is written only after the receiver has been answered, so the reply does
            // not wait on the save.
            GeoPlace place = new GeoPlace();
            place.latitude = df.format(location.getLatitude());
            place.longitude = df.format(location.getLongitude());
            place.full_address_name = fullAddressName;
            place.short_address_name = shortAddressName;
            PlaceUtils.savePlace(this, place);
        }
    }

    private void deliverResultToReceiver(int resultCode, String message) {
        Bundle bundle = new Bundle();
        // LocationService reads the message back under this same key.
        bundle.putString("com.dailyforecast.weather.RESULT_DATA_KEY", message);
        mReceiver.send(resultCode, bundle);
    }
}
