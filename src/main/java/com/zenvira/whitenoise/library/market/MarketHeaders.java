package com.zenvira.whitenoise.library.market;

import android.os.Build;

import com.zenvira.library.CoreApp;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.market.MarketDataReader;

import java.io.IOException;
import java.util.Locale;

import vb.b0_2;
import vb.g0_2;
import vb.i0_2;

/**
 * Adds app, OS and device identification headers to every request that passes through it.
 */
public class MarketHeaders implements b0_2 {

    public static final String TAG = "MarketHeaderInterceptor";

    /**
     * Takes the lowercase first letter of each word and appends "a". For example, "White Noise
     * Lite" gives "wnla". Null, empty or all-whitespace names give "".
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
    public i0_2 intercept(b0_2.a_2 chain) throws IOException {
        g0_2 original = chain.b();

        // Request customization: add request headers
        g0_2.a_2 requestBuilder = original.j();

        // Setup user agent
        String appName = Utils.getAppName(CoreApp.getApp());
        // Spaces are removed so the agent keeps the single-token form Name/Version, e.g.
        // "WhiteNoise/" plus the version.
        String cleanAppName = appName.replace(" ", "");
        String appVersion = Utils.getAppVersion(CoreApp.getApp());

        String userAgent = String.format(Locale.US, "%s/%s", cleanAppName, appVersion);
        requestBuilder.l("User-Agent", userAgent);

        // Setup custom WNA headers
        String parsedWnaVersion = String.valueOf(2);
        String appVersionHead = getShortAppName(appName) + "," + appVersion;
        String osVersionHead = "android," + Build.VERSION.RELEASE;
        String WnaVersionHead = parsedWnaVersion;
        String GuidHead = Utils.TMSOFTGUIDMD5();
        String GuidFullHead = Utils.TMSOFTGUID();

        requestBuilder.l("X-WNA", WnaVersionHead);
        requestBuilder.l("X-App", appVersionHead);
        requestBuilder.l("X-OS", osVersionHead);
        requestBuilder.l("X-Checksum", GuidHead);
        requestBuilder.l("X-ID", GuidFullHead);

        //Setup user header
        String userId = MarketDataReader.getProfileData().getString("userId");
        // The user header is only sent when the profile holds a non-empty userId.
        if (userId != null && userId.length() > 0) {
            requestBuilder.l("X-User", userId);
        }

        requestBuilder.n(original.i(), original.a());
        g0_2 request = requestBuilder.a();
        return chain.a(request);
    }
}
