/*
 * Turns a Retrofit call's outcome into one of two abstract callbacks: success with the body, or
 * failure with an APIError. onResponse and onFailure both hide the loader first, and the
 * constructor showed it, so the loader covers the call. Error text goes through fail and reaches
 * the screen only if showError was set and the activity is not finishing.
 */
package com.belrolin.mvp.retrofit;

import android.app.Activity;
import android.widget.Toast;

import com.belrolin.mvp.ui.base.BaseActivity;

import org.json.JSONObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Retrofit callback: a 2xx answer with a body goes to success(), anything else to failure() with
// the server's statusCode and message. Built with an activity it can show the loader while the
// call runs (showLoading) and the error message (showError).
public abstract class ResponseResolver<T> implements Callback<T> {
    public static final String DEFAULT_ERROR = "Something went wrong. Please try again later";
    public static final String NETWORK_ERROR = "Please check your internet connection";
    private Activity activity;
    private boolean showError;
    private boolean showLoading;

    public ResponseResolver() {
    }

    public ResponseResolver(Activity activity, Boolean showError, Boolean showLoading) {
        this.activity = activity;
        // Boolean.TRUE.equals turns a null Boolean into false, where unboxing would throw.
        this.showError = Boolean.TRUE.equals(showError);
        this.showLoading = Boolean.TRUE.equals(showLoading);
        if (this.showLoading && activity instanceof BaseActivity) ((BaseActivity) activity).showLoading();
    }

    public abstract void success(T t);

    public abstract void failure(APIError error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        hideLoading();
        if (response.isSuccessful() && response.body() != null) {
            success(response.body());
            return;
        }
        int status = response.code();
        String message = DEFAULT_ERROR;
        JSONObject json = null;
        try {
            // A missing error body parses as {}, which keeps the HTTP code and DEFAULT_ERROR. A
            // body that is not JSON throws, is ignored, and leaves json null. For example, a 404
            // with {"message":"Not found"} gives status 404 and the message "Not found".
            json = new JSONObject(response.errorBody() == null ? "{}" : response.errorBody().string());
            status = json.optInt("statusCode", status);
            message = json.optString("message", message);
        } catch (Exception ignored) {
        }
        fail(new APIError(status, message, json));
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        hideLoading();
        // Status 0 marks a call that got no HTTP answer at all. An IOException is reported as a
        // network problem, and any other throwable gets the generic text.
        fail(new APIError(0, t instanceof IOException ? NETWORK_ERROR : DEFAULT_ERROR, null));
    }

    private void fail(APIError error) {
        if (showError && activity != null && !activity.isFinishing()) {
            if (activity instanceof BaseActivity) ((BaseActivity) activity).showErrorMessage(error.message);
            else Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show();
        }
        failure(error);
    }

    private void hideLoading() {
        if (showLoading && activity instanceof BaseActivity) ((BaseActivity) activity).hideLoading();
    }
}
