package com.belrolin.mvp.data.network;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Retrofit callback: a 2xx answer with a body goes to onSuccess(), a server error to onError()
// with its statusCode and message, a transport failure to onFailure().
public abstract class ResponseResolver<T> implements Callback<T> {

    public abstract void onSuccess(T t);

    public abstract void onError(ApiError error);

    public abstract void onFailure(Throwable throwable);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful() && response.body() != null) {
            onSuccess(response.body());
            return;
        }
        int status = response.code();
        String message = com.belrolin.mvp.retrofit.ResponseResolver.DEFAULT_ERROR;
        try {
            JSONObject json = new JSONObject(response.errorBody() == null ? "{}" : response.errorBody().string());
            status = json.optInt("statusCode", status);
            message = json.optString("message", message);
        } catch (Exception ignored) {
        }
        onError(new ApiError(status, message));
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFailure(t);
    }
}
