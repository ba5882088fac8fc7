/*
 * Requests the workspace's member list for one user and hands the result to a callback the caller
 * supplies. getAllMembers puts en_user_id in the form map and sends it with the access token,
 * secret key, device type and app version. The resolver's success or failure is forwarded
 * unchanged to GetMembersCallback.
 */
package com.belrolin.mvp.apis;

import android.app.Activity;

import com.belrolin.mvp.activity.ChatActivity;
import com.belrolin.mvp.model.getAllMembers.AllMemberResponse;
import com.belrolin.mvp.retrofit.APIError;
import com.belrolin.mvp.retrofit.CommonParams;
import com.belrolin.mvp.retrofit.ResponseResolver;
import com.belrolin.mvp.retrofit.RestClient;

// Members of the workspace (workspace/getAllMembers).
public class ApiGetAllMembers {

    public void getAllMembers(Activity activity, String accessToken, String appSecretKey, String enUserId,
                              GetMembersCallback callback) {
        CommonParams params = new CommonParams.Builder().add("en_user_id", enUserId).build();
        // The two false flags go to ResponseResolver as they stand; the activity is passed along
        // with them, and the outcome reaches the caller only through the callback.
        RestClient.getApiInterface().getAllMembers(accessToken, appSecretKey, ChatActivity.DEVICE_TYPE, ChatActivity.APP_VERSION, params.getMap())
                .enqueue(new ResponseResolver<AllMemberResponse>(activity, false, false) {
                    @Override
                    public void success(AllMemberResponse response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void failure(APIError error) {
                        callback.onFailure(error);
                    }
                });
    }

    public interface GetMembersCallback {
        void onSuccess(AllMemberResponse allMemberResponse);

        /**
         * Empty by default, so a caller that implements only onSuccess gets no signal when the
         * request fails.
         */
        default void onFailure(APIError error) {
        }
    }
}
