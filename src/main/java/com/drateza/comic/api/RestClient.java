package com.drateza.comic.api;

import com.drateza.comic.Constant;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the API client against Constant.Api.API_BASE_URL as it is at the time of create().
 */
public class RestClient {

    public IApiService create() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constant.Api.API_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        return retrofit.create(IApiService.class);
    }
}
