/*
 * Rewrites each outgoing market request so it carries a User-Agent plus custom X- headers
 * describing the app, OS, device identifiers and, when known, the user. MarketLiteClient adds it
 * to every OkHttp client it builds, so every postcard, stats and image call passes through it.
 */
package com.zenvira.whitenoise.library.market;

import android.os.Build;

import com.zenvira.library.CoreApp;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.market.MarketDataReader;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class MarketHeaders implements Interceptor {

    public static final String TAG = "MarketHeaderInterceptor";

    /**
     * Takes the lowercased first letter of each whitespace-separated word and adds "a"; for
     * example, "Rain Sounds Pro" gives "rspa". An empty or null name gives "".
     */
    private String getShortAppName(String appName)
    {
        //Invalid appName
        if (appName == null || appName.isEmpty())
            return "";

        StringBuilder shortName = new StringBuilder();
        String[] parts = appName.split("\\s+");
        for (String part : parts) {
            if (!part.isEmpty()) {
                shortName.append(Character.toLowerCase(part.charAt(0)));
            }
        }
        if (shortName.length() > 0)
            shortName.append("a");
        return shortName.toString();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        // Request customization: add request headers
        Request.Builder requestBuilder = original.newBuilder();

        // Setup user agent
        String appName = Utils.getAppName(CoreApp.getApp());
        // Spaces are removed for the User-Agent, so "Rain Sounds" at version "1.2" becomes
        // "RainSounds/1.2".
        String cleanAppName = appName.replace(" ", "");
        String appVersion = Utils.getAppVersion(CoreApp.getApp());

        String userAgent = String.format(Locale.US, "%s/%s", cleanAppName, appVersion);
        requestBuilder.header("User-Agent", userAgent);

        // Setup custom WNA headers
        String appVersionHead = getShortAppName(appName) + "," + appVersion;
        String osVersionHead = "android," + Build.VERSION.RELEASE;
        String WnaVersionHead = String.valueOf(2);
        String GuidHead = Utils.TMSOFTGUIDMD5();
        String GuidFullHead = Utils.TMSOFTGUID();

        // header() replaces any existing value with the same name instead of adding a duplicate.
        requestBuilder.header("X-WNA", WnaVersionHead);
        requestBuilder.header("X-App", appVersionHead);
        requestBuilder.header("X-OS", osVersionHead);
        requestBuilder.header("X-Checksum", GuidHead);
        requestBuilder.header("X-ID", GuidFullHead);

        //Setup user header
        String userId = MarketDataReader.getProfileData().getString("userId");
        // X-User is sent only when the stored profile has a non-empty userId.
        if (userId != null && userId.length() > 0) {
            requestBuilder.header("X-User", userId);
        }

        // Copying the original method and body keeps the rebuilt request identical apart from its
        // headers.
        requestBuilder.method(original.method(), original.body());
        return chain.proceed(requestBuilder.build());
    }
}
