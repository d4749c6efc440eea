/*
 * Holds banner refresh settings built through a Builder. Every rate set through the builder is
 * clamped into 5 to 150 seconds, and a warning is logged when clamping changes it. The built
 * object exposes the retry count, the default rate and the per-ad-source rates read-only.
 */
package ads.banner;

import android.util.Log;

import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RefreshConfiguration {

    private static final Companion DEFAULTS = new Companion(null);

    public static final class Builder {
        /**
         * The builder has no setter for this, so every configuration it builds carries 3.
         */
        private int maxAttempts = 3;
        /**
         * This default is not passed through clampRefreshRate, but it already lies within 5 to
         * 150.
         */
        private int refreshRateSeconds = 120;
        private Map<String, Integer> adSourceRefreshRates = MapsKt.emptyMap();

        public final Builder setRefreshRateSeconds(int refreshRateSeconds) {
            this.refreshRateSeconds = clampRefreshRate(refreshRateSeconds);
            return this;
        }

        public final Builder setAdSourceRefreshRates(Map<String, Integer> adSourceRefreshRatesInSeconds) {
            Intrinsics.checkNotNullParameter(adSourceRefreshRatesInSeconds, "adSourceRefreshRatesInSeconds");
            // A new LinkedHashMap keeps the caller's key order and is not affected by later
            // changes to the argument. A null value would fail in intValue with a
            // NullPointerException.
            LinkedHashMap map = new LinkedHashMap();
            for (Map.Entry entry : adSourceRefreshRatesInSeconds.entrySet()) {
                map.put((String) entry.getKey(), clampRefreshRate(((Number) entry.getValue()).intValue()));
            }
            // Runs after clamping, so the copied rate is already in range, and it replaces any
            // rate given for the second key.
            Integer sourceRate = (Integer) map.get("5450213213286189855");
            if (sourceRate != null) {
                // One ad source shares the refresh rate configured for another.
                map.put("1215381445328257950", sourceRate);
            }
            this.adSourceRefreshRates = map;
            return this;
        }

        /**
         * Whenever RangesKt.coerceIn with bounds 5 and 150 changes the value, a warning is logged and the
         * changed value is used.
         */
        private final int clampRefreshRate(int seconds) {
            // For example, 200 becomes 150 and 3 becomes 5, and each logs the warning. A value of
            // 60 passes unchanged and logs nothing.
            int clamped = RangesKt.coerceIn(seconds, 5, 150);
            if (clamped != seconds) {
                Log.w("BannerRefresh",
                    "Attempted to set refresh rate to " + seconds + ", which is not allowed. Setting refresh rate to " + clamped + " seconds.");
            }
            return clamped;
        }

        public final RefreshConfiguration build() {
            // Without setAdSourceRefreshRates, the configuration gets the empty map.
            return new RefreshConfiguration(maxAttempts, refreshRateSeconds, adSourceRefreshRates, null);
        }
    }

    private final Map<String, Integer> adSourceRefreshRates;
    private final int maxAttempts;
    private final int refreshRateSeconds;

    /**
     * Forwards to the private constructor and ignores the marker argument.
     */
    public RefreshConfiguration(int maxAttempts, int refreshRateSeconds, Map map, DefaultConstructorMarker marker) {
        this(maxAttempts, refreshRateSeconds, map);
    }

    public final Map<String, Integer> getAdSourceRefreshRates() {
        return adSourceRefreshRates;
    }

    public final int getMaxAttempts() {
        return maxAttempts;
    }

    public final int getRefreshRateSeconds() {
        return refreshRateSeconds;
    }

    private RefreshConfiguration(int maxAttempts, int refreshRateSeconds, Map map) {
        this.maxAttempts = maxAttempts;
        this.refreshRateSeconds = refreshRateSeconds;
        this.adSourceRefreshRates = map;
    }

    private static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
