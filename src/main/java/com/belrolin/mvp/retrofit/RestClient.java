/*
 * Keeps one shared ApiInterface and builds it again, with a 30-second timeout, whenever the stored
 * server URL differs from the one it was built for. create builds an instance for any URL and
 * timeout. It uses the same timeout for connect, read and write, and Gson for request and response
 * bodies.
 */
package com.belrolin.mvp.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.belrolin.mvp.fugudatabase.CommonData;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

// Retrofit client for the server at CommonData.getOCServerUrl(); rebuilt when that setting changes.
public class RestClient {
    private static ApiInterface apiInterface;
    private static String baseUrl;

    public static synchronized ApiInterface getApiInterface() {
        String url = CommonData.getOCServerUrl();
        // A changed URL replaces the cached client, so every call made afterwards goes to the new
        // server. Calls already running keep the old one.
        if (apiInterface == null || !url.equals(baseUrl)) {
            // getApiInterface is synchronized, so only one thread at a time can check and replace
            // the cached client and its baseUrl.
            apiInterface = create(url, 30);
            baseUrl = url;
        }
        return apiInterface;
    }

    // Answers are delivered on the main thread, as the resolvers update views.
    public static ApiInterface create(String url, int timeoutSeconds) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        // Posting through a Handler on the main looper makes Retrofit run each Callback on the
        // main thread.
        Handler main = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .callbackExecutor(main::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiInterface.class);
    }
}
