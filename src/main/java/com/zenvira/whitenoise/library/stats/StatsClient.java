/*
 * Sends a JSON statistics payload by HTTP POST to a caller-given URL and reports the outcome
 * through a StatsPostListener. postStatsUrl checks its input, builds a fresh Retrofit service
 * through buildStatsInterface on every call, and enqueues the request asynchronously. A 2xx
 * response becomes onStatsPostSuccess(true). A non-2xx response or a transport failure becomes a
 * StatsClientError. Error bodies are read as JSON with "Type" and "Message" keys, with generic
 * text as the fallback.
 */
package com.zenvira.whitenoise.library.stats;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class StatsClient {
    public static final String TAG = "StatsClient";

    public static final String STATS_HOST = "stats.example";
    public static final int STATS_PORT = 443;
    public static final String STATS_SCHEME = "https";

    /**
     * Type and message start as empty strings and stay empty only when the JSON constructor gets a
     * null object.
     */
    public static class StatsClientError extends Throwable {
        public static final int STATUS_CODE_UNKNOWN = -1;
        private String mType = "";
        private String mMessage = "";
        private final int mStatusCode;

        public StatsClientError(int statusCode, String type, String message) {
            this.mStatusCode = statusCode;
            this.mType = type;
            this.mMessage = message;
        }

        public StatsClientError(int statusCode, JSONObject json) {
            this.mStatusCode = statusCode;
            if (json != null) {
                try {
                    // If either key is missing, getString throws and the catch overwrites both
                    // fields, so a parsed Type is never paired with fallback text.
                    mType = json.getString("Type");
                    mMessage = json.getString("Message");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to create error object: " + e.getMessage());
                    mType = "Error";
                    mMessage = "An unknown error occurred.";
                }
            }
        }

        public String message() {
            return mMessage;
        }

        public int statusCode() {
            return mStatusCode;
        }

        public String type() {
            return this.mType;
        }
    }

    public interface StatsPostListener {
        void onStatsPostSuccess(boolean success);
        void onStatsPostFailed(StatsClientError error);
    }

    public interface StatsInterface {
        @POST
        Call<ResponseBody> postStatsUrl(@Url String url, @Body RequestBody body);
    }

    /**
     * Reads the whole error body as one string and parses it as a JSON object. A null body or text
     * that is not a JSON object gives the generic "Error" result with the same status code. Valid
     * JSON that lacks the keys falls back inside the constructor instead.
     */
    private StatsClientError createStatsClientErrorFromBody(int statusCode, ResponseBody errorBody) {
        if (errorBody != null) {
            try {
                String errorMessage = errorBody.string();
                JSONObject errorJSON = new JSONObject(errorMessage);
                return new StatsClientError(statusCode, errorJSON);
            } catch (Exception e) {
                Log.e(TAG, "Error serializing JSON error: " + e.getMessage());
            }
        }
        return new StatsClientError(statusCode, "Error", "An unknown error occurred.");
    }

    public StatsInterface buildStatsInterface() {
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        logger.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Interceptors run in the order added, so the logger sees the request before the
        // User-Agent rewrite below.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logger)
                .addInterceptor(chain -> {
                    Request originalRequest = chain.request();
                    Request.Builder builder = originalRequest.newBuilder();

                    // For an app named "White Noise" at version "1.2", the first part becomes
                    // "WhiteNoise/1.2". An existing "Foo/2" header then gives "WhiteNoise/1.2
                    // Foo/2".
                    String appName = Utils.getAppName(CoreApp.getApp()).replace(" ", "");
                    String appVersion = Utils.getAppVersion(CoreApp.getApp());
                    String userAgent = String.format(Locale.US, "%s/%s", appName, appVersion);

                    //Append existing User-Agent after the app's own.
                    String currentUserAgent = originalRequest.header("User-Agent");
                    if (currentUserAgent != null && currentUserAgent.length() > 0) {
                        userAgent += " " + currentUserAgent;
                    }

                    //Header User-Agent
                    builder.header("User-Agent", userAgent);


                    //Keep the original method and body on the rebuilt request.
                    builder.method(originalRequest.method(), originalRequest.body());


                    return chain.proceed(builder.build());
                })
                .build();

        HttpUrl.Builder httpUrl = new HttpUrl.Builder();
        httpUrl.scheme(STATS_SCHEME);
        httpUrl.host(STATS_HOST);
        httpUrl.port(STATS_PORT);

        return new Retrofit.Builder()
                .baseUrl(httpUrl.build())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(StatsInterface.class);
    }

    public void postStatsUrl(String url, String json, final StatsPostListener listener) {
        // Null or empty input returns silently, so the listener is never called.
        if (url == null || url.length() == 0 || json == null || json.length() == 0) {
            return;
        }

        // The JSON string is sent as-is, and OkHttp encodes it as UTF-8 because the media type
        // names no charset.
        RequestBody body = RequestBody.create(json, MediaType.get("application/json"));
        StatsInterface client = buildStatsInterface();
        client.postStatsUrl(url, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (listener != null) {
                    if (response.isSuccessful()) {
                        // Only the value true is ever passed here; every failure goes through
                        // onStatsPostFailed instead.
                        listener.onStatsPostSuccess(true);
                    } else {
                        // response.code() keeps the real HTTP status, unlike the transport-failure
                        // path below.
                        StatsClientError error = createStatsClientErrorFromBody(response.code(), response.errorBody());
                        listener.onStatsPostFailed(error);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null) {
                    // No response exists here, so the code is STATUS_CODE_UNKNOWN (-1). The
                    // throwable's message can be null.
                    StatsClientError error = new StatsClientError(StatsClientError.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                    listener.onStatsPostFailed(error);
                }
            }
        });
    }
}
