/*
 * Builds one Retrofit instance on first use, with Gson to turn JSON replies into model objects and
 * an OkHttp client that waits up to one minute to connect, 30 seconds to read and 15 seconds to
 * write.
 */
package com.priribex.mytelanganastore.data.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static Retrofit retrofit;

    public static Retrofit getClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
        // Later calls return the stored instance, whose client and timeouts are the ones built on
        // the first call.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://apps.store.example/webservices/v1/")
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
