package com.altetra.spotz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.parse.FunctionCallback;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * An {@link IntentService} subclass that resolves a location to an address
 * on a separate handler thread and sends the result back through a
 * {@link ResultReceiver}.
 */
public class FetchAddressIntentService extends IntentService {
    private final static String TAG = "FetchAddressIS";

    public FetchAddressIntentService() {
        super("FetchAddressIS");

    }

    protected ResultReceiver receiver;

    /*
     * Send the address back to the caller. The result code is
     * either 0 (success) or -1 (failure), and the address is passed back
     * as a String object.
     */
    private void deliverResult(int resultCode, String address) {
        Bundle resultData = new Bundle();
        // Any non-zero code replaces the passed text, so callers always see "Unknown Address" on
        // failure and never the detailed error string.
        if (resultCode != 0) {
            address = "Unknown Address";
        }

        resultData.putString("res", address);
        // The receiver is set in onHandleIntent before any call here, so it is not null at this
        // point.
        receiver.send(resultCode, resultData);
    }

    /**
     * Starts this service to look up the address of the given location. If
     * the service is already performing a task this action will be queued.
     */
    public static void startFetch(Context context,
                                       LatLng location,
                                       ResultReceiver callback) {
        Intent intent = new Intent(context, FetchAddressIntentService.class);

        intent.setAction("com.altetra.spotz.action.FETCH_ADDRESS");
        intent.putExtra("com.altetra.spotz.extra.LAT", location.latitude);
        intent.putExtra("com.altetra.spotz.extra.LNG", location.longitude);
        intent.putExtra("com.altetra.spotz.extra.RECEIVER", callback);

        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a receiver the result cannot be delivered, so the work is skipped entirely.
        receiver = intent.getParcelableExtra("com.altetra.spotz.extra.RECEIVER");
        if (receiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }
        // A missing extra defaults to 0.0, which still resolves to a real coordinate rather than
        // an error.
        double lat = intent.getDoubleExtra("com.altetra.spotz.extra.LAT", 0.0);
        double lng = intent.getDoubleExtra("com.altetra.spotz.extra.LNG", 0.0);

        LatLng loc = new LatLng(lat, lng);

        if (loc == null) {
            String errorMessage = "Invalid Location - No Address Available";
            Log.wtf(TAG, errorMessage);

            deliverResult(-1, errorMessage);
            return;
        }

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;

        String errorMessage = "";

        // Try to get the address from the location.  Catch IO or
        // illegal argument exceptions
        try {
            // Requesting one address keeps the lookup cheap; only the first entry is read below.
            addresses = geocoder.getFromLocation(
                    loc.latitude,
                    loc.longitude,
                    // Only get one address
                    1);
        } catch (IOException ioException) {
            // Catch IO Errors
            errorMessage = "No Network Connection - Can't Fetch Address";
            Log.e(TAG, errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch illegal argument errors - bad latitude or longitude
            errorMessage = "Invalid Location - No Address Available";
            Log.e(TAG, errorMessage + ". " +
                    "Latitude = " + loc.latitude +
                    ", Longitude = " +
                    loc.longitude, illegalArgumentException);
        }

        // Handle case where no address was found
        if (addresses == null || addresses.size() == 0) {
            // An empty message means no exception occurred, so an empty result is reported as "No
            // Address Found" instead of a network or argument error.
            if (errorMessage.isEmpty()) {
                errorMessage = "No Address Found";
                Log.e(TAG, errorMessage);
            }
            deliverResult(-1, errorMessage);
        } else {
            Address res = addresses.get(0);

            String subTF  = res.getSubThoroughfare();
            // Each part may be absent; turning null into "" keeps the join from printing "null",
            // though empty parts still leave a bare ", " separator.
            if (subTF == null) { subTF = ""; }
            String thorFare = res.getThoroughfare();
            if (thorFare == null) { thorFare = ""; }
            String locality = res.getLocality();
            if (locality == null) { locality = ""; }
            String adminArea = res.getAdminArea();
            if (adminArea == null) { adminArea = ""; }

            // The parts are joined street number first, e.g. "12", "Main St", "Springfield", "IL"
            // gives "12, Main St, Springfield, IL".
            deliverResult(0, TextUtils.join( ", ",
                    new String[]{subTF, thorFare, locality, adminArea }));
        }
    }

    public static class CB extends ResultReceiver {
        private FunctionCallback<String> callback;

        public CB(Handler handler, FunctionCallback<String> c) {
            super(handler);

            callback = c;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The address string is passed with no exception even on failure, so callbacks cannot
            // tell success from "Unknown Address" by the error argument.
            callback.done(resultData.getString("res"), null);
        }
    }
}
