package com.branetor.kbsintranett;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one WordPressApiService. Every request carries the session cookie that UserManager
 * holds, and callbacks run on the main thread. The base URL is the intranet's unless the system
 * property kbs.baseUrl names another (a run or a test against the stand-in server).
 */
public class RetrofitClient {
    private static final String DEFAULT_BASE_URL = "https://intranet.example/";

    private static WordPressApiService apiService;

    public static String getBaseUrl() {
        return System.getProperty("kbs.baseUrl", DEFAULT_BASE_URL);
    }

    public static synchronized WordPressApiService getApiService() {
        if (apiService == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        String cookie = UserManager.getInstance().getCookie();
                        Request.Builder request = chain.request().newBuilder();
                        if (cookie != null) request.header("Cookie", cookie);
                        return chain.proceed(request.build());
                    })
                    .build();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            apiService = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .client(client)
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(WordPressApiService.class);
        }
        return apiService;
    }

    /**
     * The next getApiService call builds a new client.
     */
    public static synchronized void clearClient() {
        apiService = null;
    }
}
