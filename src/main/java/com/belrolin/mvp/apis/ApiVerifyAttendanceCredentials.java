/*
 * Sends an attendance action for a user, together with the device's most recent known location.
 * verify first asks lastLocation for a fix. A fix that reports a mock provider ends the call
 * through onMockLocationDetected, and no request is made. Otherwise the action, plus the
 * coordinates when a fix exists, goes to the server, and the result reaches
 * VerifyAttendanceCallback through onSuccess or onFailure.
 */
package com.belrolin.mvp.apis;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.belrolin.mvp.activity.ChatActivity;
import com.belrolin.mvp.retrofit.APIError;
import com.belrolin.mvp.retrofit.CommonParams;
import com.belrolin.mvp.retrofit.CommonResponse;
import com.belrolin.mvp.retrofit.ResponseResolver;
import com.belrolin.mvp.retrofit.RestClient;

// Attendance punch (action e.g. "in"/"out") with the device's last known location; a location
// from a mock provider is refused before any call.
public class ApiVerifyAttendanceCredentials {

    public void verify(Activity activity, String accessToken, String appSecretKey, String enUserId, String action,
                       VerifyAttendanceCallback callback) {
        Location location = lastLocation(activity);
        // A null location is not refused: the request still goes out, just without coordinates.
        if (location != null && location.isFromMockProvider()) {
            callback.onMockLocationDetected();
            return;
        }
        CommonParams.Builder params = new CommonParams.Builder().add("en_user_id", enUserId).add("action", action);
        // Coordinates are added only when some provider had a fix, so the server can receive an
        // action with no latitude or longitude.
        if (location != null) params.add("latitude", location.getLatitude()).add("longitude", location.getLongitude());
        RestClient.getApiInterface().verifyAttendanceCredentials(accessToken, appSecretKey, ChatActivity.DEVICE_TYPE, ChatActivity.APP_VERSION, params.build().getMap())
                .enqueue(new ResponseResolver<CommonResponse>() {
                    @Override
                    public void success(CommonResponse response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void failure(APIError error) {
                        callback.onFailure(error);
                    }
                });
    }

    // The newest last-known fix of any enabled provider; null without location permission.
    private Location lastLocation(Context context) {
        // If the service lookup yields null, the NullPointerException it causes is caught below,
        // and the method returns null.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Keeps the fix with the largest getTime, so the newest one wins; with a strict
                // comparison, a tie keeps the provider seen first.
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
        } catch (SecurityException | NullPointerException ignored) {
        }
        // If an exception stops the loop partway, the newest fix found before it is still
        // returned.
        return best;
    }

    /**
     * For each verify call, onMockLocationDetected is called in place of any network request,
     * while onSuccess and onFailure carry the server outcome.
     */
    public interface VerifyAttendanceCallback {
        void onMockLocationDetected();

        void onSuccess(CommonResponse commonResponse);

        void onFailure(APIError error);
    }
}
