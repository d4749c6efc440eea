package com.zenvira.whitenoise.library.market;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.k_2;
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

import mc.a_2;

import org.json.JSONObject;

import rc.a0_2;
import rc.d_2;
import rc.f_2;
import rc.z_2;

import tc.o_2;
import tc.w_2;
import tc.y_2;

import vb.c0_2;
import vb.e0_2;
import vb.h0_2;
import vb.j0_2;

// Uses API service
public class MarketLiteClient
{
    public static final String TAG = "MarketLiteClient";

    public static final String DEFAULT_URL = "https://whitenoisemarket.com";

    /**
     * Host precedence is the developer override in default preferences, then the remote config
     * "api_base", then DEFAULT_URL. Empty values at each step are skipped.
     */
    public static String getBestApiHost(Context context) {
        // A developer host override takes precedence.
        String debugServiceHost = PreferenceStore.defaultStore(context).getString("service_dev_host", "");
        if (debugServiceHost != null && debugServiceHost.length() > 0) {
            return debugServiceHost;
        }

        RemoteConfigHelper rcHelper = RemoteConfigHelper.sharedInstance(context);

        String baseServiceHost = rcHelper.stringForKey("api_base", DEFAULT_URL);
        if (baseServiceHost != null && baseServiceHost.length() > 0) {
            return baseServiceHost;
        }

        return DEFAULT_URL;
    }

    /**
     * A status code of -1 means no HTTP status was available, such as a network failure or a local
     * check failing before any request.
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

        /**
         * A null JSON object leaves type and message as "". If "Type" or "Message" is missing,
         * both are replaced by a generic error.
         */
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
     * The methods default to no-ops so callers can override only the outcome they care about.
     */
    public static class ClientCallback<T>
    {
        public void onSuccess(T data) {}
        public void onFailure(ClientError error) {}
    }

    private final Handler _mainHandler;
    private String _apiHost = "";

    private ApiClient _apiClient = null;

    /**
     * The host is resolved once here. Later preference or remote-config changes take effect only
     * through setApiHost or a new client.
     */
    public MarketLiteClient()
    {
        _mainHandler = new Handler(Looper.getMainLooper());

        setApiHost(getBestApiHost(CoreApp.getApp()));
    }

    /**
     * A null or empty host falls back to the default market URL.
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
     * Keeps the last path segment and replaces its extension with ".png". For example,
     * ".../img/post.jpg" gives "post.png". Different URLs ending in the same file name share one
     * cache file.
     */
    private String getPhotoName(String url)
    {
        if (url == null || url.length() == 0) {
            return null;
        }

        String fileName = url.substring(url.lastIndexOf("/") + 1);
        int extensionIndex = fileName.lastIndexOf(".");
        if (extensionIndex >= 0) {
            String assumedName = fileName.substring(0, extensionIndex);
            fileName = assumedName;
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

    /**
     * A cache hit only requires that a file with the derived name exists. Its age and content are
     * not checked.
     */
    private boolean havePhoto(String url)
    {
        if (url == null || url.length() == 0)
            return false;

        String cachePath = getPhotoCachePath(url);
        File photoPath = new File(cachePath);
        return photoPath.exists();
    }

    private boolean copyFile(j0_2 body, String savePath)
    {
        try
        {
            InputStream source = new BufferedInputStream(body.a());
            return Utils.copyStream(source, savePath);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Failed to copy image: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Expects a JSON body with "Type" and "Message". An unreadable or non-JSON body falls back to
     * a generic error that keeps the status code.
     */
    private ClientError createErrorFromBody(int statusCode, j0_2 error)
    {
        if (error != null) {
            try {
                String errString = error.s();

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
        d_2<k_2> call = _apiClient.getPostcard();
        call.f(new f_2<>() {
            @Override
            public void onResponse(d_2<k_2> call, z_2<k_2> response) {
                if (response.e()) {
                    k_2 element = response.a();
                    JSONObject jsonObject = GsonHelper.convertGsonObject(element);
                    notifySuccess(jsonObject, listener);
                    return;
                }

                ClientError error = createErrorFromBody(response.b(), response.d());
                notifyError(error, listener);
            }

            @Override
            public void onFailure(d_2<k_2> call, Throwable t) {
                ClientError error = new ClientError(ClientError.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                notifyError(error, listener);
            }
        });
    }

    /**
     * A missing url or payload returns without calling the callback.
     */
    public void postStats(String url, String jsonData, final ClientCallback<Boolean> callback) {
        boolean validUrl = url != null && url.length() != 0;
        boolean validData = jsonData != null && jsonData.length() != 0;

        if (!validUrl || !validData) {
            return;
        }

        c0_2 mediaType = c0_2.g("application/json");
        h0_2 requestBody = h0_2.c(jsonData, mediaType);

        d_2<j0_2> call = _apiClient.postStats(url, requestBody);
        call.f(new f_2<>() {
            @Override
            public void onResponse(d_2<j0_2> call, z_2<j0_2> response) {
                if (response.e()) {
                    notifySuccess(true, callback);
                    return;
                }

                ClientError error = createErrorFromBody(response.b(), response.d());
                notifyError(error, callback);
            }

            @Override
            public void onFailure(d_2<j0_2> call, Throwable t) {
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

        // A cached image is returned without any network request, but it is still delivered
        // through the main-thread handler.
        if (havePhoto(url)) {
            String path = getPhotoCachePath(url);
            notifySuccess(path, listener);
            return;
        }

        d_2<j0_2> call = _apiClient.getImage(url);
        call.f(new f_2<>() {
            @Override
            public void onResponse(d_2<j0_2> call, z_2<j0_2> response) {
                if (response.e()) {
                    String targetPath = getPhotoCachePath(url);
                    // A failed save is reported as a -1 error even though the HTTP call succeeded.
                    if (!copyFile(response.a(), targetPath)) {
                        ClientError error = new ClientError(ClientError.STATUS_CODE_UNKNOWN, "Error", "Failed to save image.");
                        notifyError(error, listener);
                        return;
                    }

                    notifySuccess(targetPath, listener);
                    return;
                }

                ClientError error = createErrorFromBody(response.b(), response.d());
                notifyError(error, listener);
            }

            @Override
            public void onFailure(d_2<j0_2> call, Throwable t) {
                ClientError error = new ClientError(ClientError.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                notifyError(error, listener);
            }
        });
    }

    /**
     * Callbacks are posted to the main looper, so listeners can touch UI, and they run after this
     * method returns.
     */
    private <T> void notifyError(final ClientError error, final ClientCallback<T> callback) {
        if (callback != null) {
            _mainHandler.post(() -> callback.onFailure(error));
        }
    }

    private ApiClient createApiClient(String baseUrl)
    {
        a_2 httpInterceptor = new a_2();
        httpInterceptor.e(a_2.b_2.BASIC);

        e0_2 client = new e0_2.a_2()
                .a(httpInterceptor)
                .a(new MarketHeaders())
                .b();

        // Pool size is the processor count plus one, e.g. 4 cores gives 5 threads. Each call to
        // createApiClient builds a new pool.
        int threadCount = Runtime.getRuntime().availableProcessors() + 1;
        ExecutorService executorService = Executors.newFixedThreadPool(threadCount);

        a0_2 retrofit = new a0_2.b_2()
                .b(baseUrl)
                .g(client)
                .a(sc.a_2.f())
                .f(executorService)
                .d();

        return retrofit.b(ApiClient.class);
    }

    private <T> void notifySuccess(final T data, final ClientCallback<T> callback) {
        if (callback != null) {
            _mainHandler.post(() -> callback.onSuccess(data));
        }
    }

    private interface ApiClient {
        /**
         * This relative path is resolved against the base URL given to createApiClient.
         */
        @tc.f_2("/api/postcard")
        @tc.k_2({"Accept: application/json"})
        d_2<k_2> getPostcard();

        /**
         * Takes a full URL, so stats and images can be fetched from hosts other than the API base.
         */
        @o_2
        d_2<j0_2> postStats(@y_2 String url, @tc.a_2 h0_2 stats);

        @w_2
        @tc.f_2
        d_2<j0_2> getImage(@y_2 String imageUrl);
    }
}
