package com.belrolin.mvp.data.network;

import com.belrolin.mvp.fugudatabase.CommonData;
import com.belrolin.mvp.retrofit.ApiInterface;

// Same API as retrofit.RestClient; longTimeout gives slow calls (streams, uploads) two minutes.
public class RestClient {
    public static ApiInterface getApiInterface(boolean longTimeout) {
        if (!longTimeout) return com.belrolin.mvp.retrofit.RestClient.getApiInterface();
        return com.belrolin.mvp.retrofit.RestClient.create(CommonData.getOCServerUrl(), 120);
    }
}
