/*
 * Creates Retrofit services with Gson conversion on the API's base address.
 */
package com.nordanix.fun.atwitter.data.remote;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services on the Twitter API's address.
 */
public class ServiceGenerator {

    /**
     * Where the API is reached; every service made afterwards uses it.
     */
    public static String API_BASE_URL = "https://api.twitter.com/";

    /**
     * A new Retrofit is built per call and reads API_BASE_URL then, so changing it affects only
     * services made afterwards.
     */
    public static <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(API_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }
}
