package com.zenvira.whitenoise.library.stats;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.io.IOException;
import java.util.Locale;

import kb.a_2;

import nb.b_2;
import nb.d_2;
import nb.f0_2;

import org.json.JSONObject;

import pb.o_2;
import pb.y_2;

import wa.b0_2;
import wa.c0_2;
import wa.d0_2;
import wa.e0_2;
import wa.v_2;
import wa.w_2;
import wa.x_2;
import wa.z_2;

/**
 * Posts JSON stats over https to the fixed host on port 443.
 */
public class StatsClient {
    public static final String TAG = "StatsClient";

    public static final String STATS_HOST = "stats.example";
    public static final int STATS_PORT = 443;
    public static final String STATS_SCHEME = "https";

    public static class StatsClientError extends Throwable {
        public static final int STATUS_CODE_UNKNOWN = -1;
        private String mType = "";
        private String mMessage = "";
        private final int mStatusCode;

        public StatsClientError(int mStatusCode, String type, String message) {
            this.mStatusCode = mStatusCode;
            this.mType = type;
            this.mMessage = message;
        }

        /**
         * A null json leaves type and message as empty strings. If either key is missing, both
         * fall back to the generic pair, even when Type was read.
         */
        public StatsClientError(int statusCode, JSONObject json) {
            this.mStatusCode = statusCode;
            if (json != null) {
                try {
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
        @o_2
        b_2<e0_2> postStatsUrl(@y_2 String url, @pb.a_2 c0_2 body);
    }

    /**
     * A missing body, or one that is not JSON, yields the generic "Error" result with the same
     * status code.
     */
    private StatsClientError createStatsClientErrorFromBody(int statusCode, e0_2 errorBody) {
        if (errorBody != null) {
            try {
                String errorMessage = errorBody.p();
                JSONObject errorJSON = new JSONObject(errorMessage);
                return new StatsClientError(statusCode, errorJSON);
            } catch (Exception e) {
                Log.e(TAG, "Error serializing JSON error: " + e.getMessage());
            }
        }
        return new StatsClientError(statusCode, "Error", "An unknown error occurred.");
    }

    public StatsInterface buildStatsInterface() {
        a_2 logger = new a_2();
        logger.e(a_2.a_3.BASIC);
        z_2 client = new z_2.a_2()
                .a(logger)
                .a(chain -> {
                    b0_2 originalRequest = chain.d();
                    b0_2.a_2 builder = originalRequest.i();

                    // Spaces are stripped from the app name, so "My App" at version "2.0" gives
                    // "MyApp/2.0".
                    String appName = Utils.getAppName(CoreApp.getApp()).replace(" ", "");
                    String appVersion = Utils.getAppVersion(CoreApp.getApp());
                    String userAgent = String.format(Locale.US, "%s/%s", appName, appVersion);

                    //Append existing User-Agent after the app's own.
                    String currentUserAgent = originalRequest.d("User-Agent");
                    // Any existing agent is kept after a space, giving "MyApp/2.0 <existing>".
                    if (currentUserAgent != null && currentUserAgent.length() > 0) {
                        userAgent += " " + currentUserAgent;
                    }

                    //Header User-Agent
                    builder.e("User-Agent", userAgent);


                    //Keep the original method and body on the rebuilt request.
                    builder.g(originalRequest.h(), originalRequest.a());


                    return chain.b(builder.a());
                })
                .b();

        v_2.a_2 httpUrl = new v_2.a_2();
        httpUrl.x(STATS_SCHEME);
        httpUrl.n(STATS_HOST);
        httpUrl.t(STATS_PORT);

        return new f0_2.b_2()
                .b(httpUrl.c())
                .e(client)
                .a(ob.a_2.f())
                .c()
                .b(StatsInterface.class);
    }

    public void postStatsUrl(String url, String json, final StatsPostListener listener) {
        // Null or empty input returns without calling the listener, so the caller gets no callback
        // at all.
        if (url == null || url.length() == 0 || json == null || json.length() == 0) {
            return;
        }

        c0_2 body = c0_2.c(json, x_2.g("application/json"));
        // A new interface and client are built for every post.
        StatsInterface client = buildStatsInterface();
        client.postStatsUrl(url, body).O(new d_2<e0_2>() {
            @Override
            public void onResponse(b_2<e0_2> call, nb.e0_2<e0_2> response) {
                // With no listener, the result is dropped.
                if (listener != null) {
                    // Success always reports true. Any other response is turned into an error from
                    // its body.
                    if (response.e()) {
                        listener.onStatsPostSuccess(true);
                    } else {
                        StatsClientError error = createStatsClientErrorFromBody(response.b(), response.d());
                        listener.onStatsPostFailed(error);
                    }
                }
            }

            @Override
            public void onFailure(b_2<e0_2> call, Throwable t) {
                if (listener != null) {
                    // A failure with no response has no status code, so STATUS_CODE_UNKNOWN is
                    // used. The message may be null.
                    StatsClientError error = new StatsClientError(StatsClientError.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                    listener.onStatsPostFailed(error);
                }
            }
        });
    }
}
