package com.belrolin.mvp.live

import com.belrolin.mvp.data.model.live.LiveStreamUser
import com.belrolin.mvp.fugudatabase.CommonData
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header

/** REST calls of a live stream, sent to the configured server URL. */
object LiveRestClient {
    interface LiveApi {
        /** The stream user (stream id, stream token, role) that a join/start token stands for. */
        @GET("live/getStreamUser")
        fun getLiveStreamUser(@Header("Authorization") token: String): Call<LiveStreamUser>
    }

    private var api: LiveApi? = null
    private var baseUrl: String? = null

    @JvmStatic
    fun getApiInterface(): LiveApi {
        val url = CommonData.getOCServerUrl()
        if (api == null || url != baseUrl) {
            api = Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create())
                .build().create(LiveApi::class.java)
            baseUrl = url
        }
        return api!!
    }
}
