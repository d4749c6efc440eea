/*
 * Wraps a Retrofit interface over OkHttp for three market calls: fetching the postcard JSON,
 * posting stats JSON, and downloading an image into the app cache directory. Each HTTP outcome
 * becomes a ClientCallback success or ClientError failure. These are posted to the main thread
 * through _mainHandler, while Retrofit's own callbacks run on a static thread pool shared by every
 * instance. The base host comes from getBestApiHost when the client is constructed and can be
 * replaced with setApiHost, which rebuilds the Retrofit client.
 */
package com.zenvira.whitenoise.library.market;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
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
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

// Uses API service
public class MarketLiteClient
{
    public static final String TAG = "MarketLiteClient";

    public static final String DEFAULT_URL = "https://whitenoisemarket.com";

    /**
     * Order of precedence: a non-empty "service_dev_host" preference, then the remote-config
     * "api_base" value, then DEFAULT_URL.
     */
    public static String getBestApiHost(Context context) {
        // A developer host override takes precedence.
        String debugServiceHost = PreferenceStore.defaultStore(context).getString("service_dev_host", "");
        if (debugServiceHost != null && debugServiceHost.length() > 0) {
            return debugServiceHost;
        }

        RemoteConfigHelper rcHelper = RemoteConfigHelper.sharedInstance(context);

        String baseServiceHost = rcHelper.stringForKey("api_base", DEFAULT_URL);
        // DEFAULT_URL is used both when the key is missing and when the configured value is null
        // or empty.
        if (baseServiceHost != null && baseServiceHost.length() > 0) {
            return baseServiceHost;
        }

        return DEFAULT_URL;
    }

    /**
     * Carries the HTTP status code, or STATUS_CODE_UNKNOWN (-1) when there is no response. The
     * JSON constructor reads "Type" and "Message" and switches to a generic error if either is
     * missing. A null JSON object leaves both as "".
     */
    public static class ClientError extends Throwable {

        public static final int STATUS_CODE_UNKNOWN = -1;

        private final int mStatusCode;
        private String mType = "";
        private String mMessage = "";

        public int code() {
            return mStatusCode;
        }

        public String message() {
            return mMessage;
        }

        public String type() {
            return mType;
        }

        public ClientError(int statusCode, JSONObject error) {
            mStatusCode = statusCode;
            if (error != null) {
                try {
                    mType = error.getString("Type");
                    mMessage = error.getString("Message");
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to create error object: " + ex.getMessage());
                    mType = "Error";
                    mMessage = "An unknown error occurred.";
                }
            }
        }

        public ClientError(int statusCode, String errorType, String errorMessage) {
            mStatusCode = statusCode;
            mType = errorType;
            mMessage = errorMessage;
        }
    }

    /**
     * Both methods default to doing nothing, so callers override only the outcomes they care
     * about.
     */
    public static class ClientCallback<T>
    {
        public void onSuccess(T data) {}
        public void onFailure(ClientError error) {}
    }

    private final Handler _mainHandler;
    private String _apiHost = "";

    private ApiClient _apiClient = null;

    // Pool size is the processor count plus one, e.g. 4 cores gives 5 threads.
    private static final ExecutorService sCallbackExecutor =
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);

    public MarketLiteClient()
    {
        // Bound to the main looper, so callbacks reach the main thread whichever thread built the
        // client.
        _mainHandler = new Handler(Looper.getMainLooper());

        setApiHost(getBestApiHost(CoreApp.getApp()));
    }

    /**
     * A null or empty host falls back to the fixed production URL. Every call builds a new OkHttp
     * and Retrofit client.
     */
    public void setApiHost(String apiHostUrl)
    {
        _apiHost = apiHostUrl;
        if (_apiHost != null && _apiHost.length() > 0) {
            _apiClient = createApiClient(_apiHost);
        } else {
            _apiClient = createApiClient("https://whitenoisemarket.com");
        }
    }

    /**
     * Keeps the last path segment and replaces its extension with ".png": ".../img/cover.jpg"
     * gives "cover.png", and "cover" gives "cover.png". Different URLs that end in the same file
     * name share one cache file.
     */
    private String getPhotoName(String url)
    {
        if (url == null || url.length() == 0) {
            return null;
        }

        String fileName = url.substring(url.lastIndexOf("/") + 1);
        int extensionIndex = fileName.lastIndexOf(".");
        if (extensionIndex >= 0) {
            fileName = fileName.substring(0, extensionIndex);
        }

        fileName = fileName + ".png";
        return fileName;
    }

    private String getPhotoCachePath(String url)
    {
        String temporaryName = getPhotoName(url);
        String cacheBase = CoreApp.getApp().getCacheDir().getAbsolutePath();
        return cacheBase + File.separator + temporaryName;
    }

    private boolean havePhoto(String url)
    {
        if (url == null || url.length() == 0)
            return false;

        String cachePath = getPhotoCachePath(url);
        File photoPath = new File(cachePath);
        return photoPath.exists();
    }

    /**
     * Returns Utils.copyStream's result and turns any exception into false.
     */
    private boolean copyFile(ResponseBody body, String savePath)
    {
        try
        {
            InputStream source = new BufferedInputStream(body.byteStream());
            return Utils.copyStream(source, savePath);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Failed to copy image: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Reading the body with string() consumes it. A body that is missing or not JSON gives the
     * generic "An unknown error occurred." error.
     */
    private ClientError createErrorFromBody(int statusCode, ResponseBody error)
    {
        if (error != null) {
            try {
                String errString = error.string();

                JSONObject jsonDic = new JSONObject(errString);
                return new ClientError(statusCode, jsonDic);
            } catch (Exception ex) {
                Log.e(TAG, "Error serializing JSON error: " + ex.getMessage());
            }
        }

        return new ClientError(statusCode, "Error", "An unknown error occurred.");
    }

    public void getPostcard(final ClientCallback<JSONObject> listener)
    {
        // The Gson JsonObject is converted to org.json's JSONObject, which is what
        // MarketEngine.createMarketPost reads.
        Call<JsonObject> call = _apiClient.getPostcard();
        call.enqueue(new Callback<>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject element = response.body();
                    JSONObject jsonObject = GsonHelper.convertGsonObject(element);
                    notifySuccess(jsonObject, listener);
                    return;
                }

                ClientError error = createErrorFromBody(response.code(), response.errorBody());
                notifyError(error, listener);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network or conversion failures have no HTTP status, so they use -1 and the
                // throwable's message.
                ClientError error = new ClientError(ClientError.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                notifyError(error, listener);
            }
        });
    }

    public void postStats(String url, String jsonData, final ClientCallback<Boolean> callback) {
        // With a missing URL or empty data the method returns silently, and the callback is never
        // called.
        boolean validUrl = url != null && url.length() != 0;
        boolean validData = jsonData != null && jsonData.length() != 0;

        if (!validUrl || !validData) {
            return;
        }

        MediaType mediaType = MediaType.get("application/json");
        RequestBody requestBody = RequestBody.create(jsonData, mediaType);

        Call<ResponseBody> call = _apiClient.postStats(url, requestBody);
        call.enqueue(new Callback<>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    notifySuccess(true, callback);
                    return;
                }

                ClientError error = createErrorFromBody(response.code(), response.errorBody());
                notifyError(error, callback);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ClientError error = new ClientError(ClientError.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                notifyError(error, callback);
            }
        });
    }

    public void getImage(final String url, final ClientCallback<String> listener) {
        if (url == null || url.length() == 0) {
            Log.e(TAG, "Image fetch failed: Invalid url!");
            ClientError error = new ClientError(ClientError.STATUS_CODE_UNKNOWN, "Error", "Invalid url.");
            notifyError(error, listener);
            return;
        }

        // A cached file is returned without any network call, but the result still goes through
        // the main-thread Handler like a download result.
        if (havePhoto(url)) {
            String path = getPhotoCachePath(url);
            notifySuccess(path, listener);
            return;
        }

        Call<ResponseBody> call = _apiClient.getImage(url);
        call.enqueue(new Callback<>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Saving to the cache path means later calls for the same URL are answered by
                    // havePhoto.
                    String targetPath = getPhotoCachePath(url);
                    if (!copyFile(response.body(), targetPath)) {
                        ClientError error = new ClientError(ClientError.STATUS_CODE_UNKNOWN, "Error", "Failed to save image.");
                        notifyError(error, listener);
                        return;
                    }

                    notifySuccess(targetPath, listener);
                    return;
                }

                ClientError error = createErrorFromBody(response.code(), response.errorBody());
                notifyError(error, listener);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ClientError error = new ClientError(ClientError.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                notifyError(error, listener);
            }
        });
    }

    /**
     * A null callback is ignored, both here and in notifySuccess.
     */
    private <T> void notifyError(final ClientError error, final ClientCallback<T> callback) {
        if (callback != null) {
            _mainHandler.post(() -> callback.onFailure(error));
        }
    }

    private ApiClient createApiClient(String baseUrl)
    {
        HttpLoggingInterceptor httpInterceptor = new HttpLoggingInterceptor();
        httpInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(httpInterceptor)
                .addInterceptor(new MarketHeaders())
                .build();

        // Every call to createApiClient shares one callback pool.
        ExecutorService executorService = sCallbackExecutor;

        // Because callbackExecutor is the shared pool, onResponse runs off the main thread, so
        // copyFile's disk write does not block the UI. notifySuccess and notifyError then move the
        // result to the main thread.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(executorService)
                .build();

        return retrofit.create(ApiClient.class);
    }

    private <T> void notifySuccess(final T data, final ClientCallback<T> callback) {
        if (callback != null) {
            _mainHandler.post(() -> callback.onSuccess(data));
        }
    }

    private interface ApiClient {
        @GET("/api/postcard")
        @Headers({"Accept: application/json"})
        Call<JsonObject> getPostcard();

        @POST
        Call<ResponseBody> postStats(@Url String url, @Body RequestBody stats);

        @Streaming
        @GET
        Call<ResponseBody> getImage(@Url String imageUrl);
    }
}
