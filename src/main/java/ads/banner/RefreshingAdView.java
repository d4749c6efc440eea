/*
 * Hosts one AdView at a time and hands ad loading to a BannerRefresher. The refresher is built
 * from three write-once settings: ad unit ID, ad size and RefreshConfiguration. Once a setting is
 * set, later setter calls only log a warning. loadAd needs all three, destroys any earlier
 * refresher and starts a new one with the configured attempt count. pause, resume and destroy
 * forward to both the shown AdView and the refresher. Detaching from the window destroys both.
 */
package ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RefreshingAdView extends FrameLayout {
    private OnPaidEventListener onPaidEventListener;
    private AdView currentAdView;
    private BannerRefresher refreshTask;
    private String adUnitId;
    private AdSize adSize;
    private RefreshConfiguration configuration;
    private AdListener adListener;

    public RefreshingAdView(Context context) {
        // Mask 14 is 2 | 4 | 8, so attrs becomes null and both style values become 0.
        this(context, null, 0, 0, 14, null);
    }

    public final AdListener getAdListener() {
        return this.adListener;
    }

    public final AdSize getAdSize() {
        return this.adSize;
    }

    public final String getAdUnitId() {
        try {
            // If the ID was never set, this throws IllegalStateException, which the
            // NullPointerException handler below does not catch.
            String unitId = this.adUnitId;
            if (unitId == null) {
                throw new IllegalStateException("Required value was null.");
            }
            return unitId;
        } catch (NullPointerException exception) {
            Log.e("BannerRefresh", "getAdUnitId(...) must not be null");
            throw exception;
        }
    }

    public final RefreshConfiguration getConfiguration() {
        return this.configuration;
    }

    public final AdView getCurrentAdView() {
        return this.currentAdView;
    }

    public final OnPaidEventListener getOnPaidEventListener() {
        return this.onPaidEventListener;
    }

    public final ResponseInfo getResponseInfo() {
        AdView adView = this.currentAdView;
        // Null before any ad view is shown and after destroy.
        if (adView != null) return adView.getResponseInfo();
        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaves both fields null, so a view that is attached again shows no refreshing ads until
        // loadAd is called again.
        destroy();
        super.onDetachedFromWindow();
    }

    public final void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public final void setAdSize(AdSize adSize) {
        Intrinsics.checkNotNullParameter(adSize, "adSize");
        AdSize currentSize = this.adSize;
        // First call wins. A second size is logged and dropped even if it differs.
        if (currentSize == null) this.adSize = adSize;
        else Log.w("BannerRefresh", "Ignoring new ad size: " + adSize + ". Ad size remains at: " + currentSize + ". setAdSize() should only be called once.");
    }

    public final void setAdUnitId(String adUnitId) {
        Intrinsics.checkNotNullParameter(adUnitId, "value");
        String currentId = this.adUnitId;
        if (currentId == null) this.adUnitId = adUnitId;
        else Log.w("BannerRefresh", "Ignoring new ad unit ID: " + adUnitId + ". Ad unit ID remains at: " + currentId + ". Ad unit ID should only be set once.");
    }

    public final void setConfiguration(RefreshConfiguration configuration) {
        Intrinsics.checkNotNullParameter(configuration, "configuration");
        RefreshConfiguration current = this.configuration;
        if (current == null) this.configuration = configuration;
        else Log.w("BannerRefresh", "Ignoring new refresh configuration: " + configuration + ". setConfiguration() should only be called once.");
    }

    public final void setCurrentAdView$mopub_googleReleaseUpload(AdView adView) {
        // Only stores the reference. Unlike showAdView, it neither adds nor removes child views.
        this.currentAdView = adView;
    }

    public final void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    // Default-arguments constructor: bits of the mask select default values for the optional parameters.
    public RefreshingAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mask, DefaultConstructorMarker marker) {
        // Bit 2 selects the null attrs default, bit 4 the 0 defStyleAttr default and bit 8 the 0
        // defStyleRes default.
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr, (mask & 8) != 0 ? 0 : defStyleRes);
    }

    public RefreshingAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public final void destroy() {
        BannerRefresher refresher = this.refreshTask;
        // The refresher is stopped before the ad view is destroyed. Clearing both fields makes a
        // repeated destroy call do nothing.
        if (refresher != null) refresher.destroy();
        this.refreshTask = null;
        AdView adView = this.currentAdView;
        if (adView != null) adView.destroy();
        this.currentAdView = null;
    }

    public final void showAdView(AdView adView) {
        Intrinsics.checkNotNullParameter(adView, "adView");
        // Clearing first keeps at most one child. The replaced AdView is removed here but not
        // destroyed.
        removeAllViews();
        addView(adView);
        this.currentAdView = adView;
    }

    public final boolean isReadyToRotate() {
        BannerRefresher refresher = this.refreshTask;
        // False when no refresher exists, as before loadAd or after destroy.
        return (refresher != null ? refresher.getState() : null) == BannerRefresher.State.READY_TO_ROTATE;
    }

    public final void loadAd(AdRequest.Builder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // If any of the three settings is missing, execution falls through to the error log and no
        // refresher is created.
        if (this.adUnitId != null) {
            if (this.adSize != null) {
                RefreshConfiguration config = this.configuration;
                if(config != null) {
                    BannerRefresher previous = this.refreshTask;
                    // Destroying the previous refresher first keeps only one refresher active per
                    // view when loadAd is called repeatedly.
                    if (previous != null) previous.destroy();
                    this.refreshTask = new BannerRefresher(this, config, builder);
                    BannerRefresher refresher = this.refreshTask;
                    if(refresher != null) {
                        // The last three parameters keep their defaults (null). The attempt
                        // count comes from the configuration.
                        refresher.loadAdViews(config.getMaxAttempts(), null, null, null);
                    }
                    return;
                }
            }
        }
        Log.e("BannerRefresh", "Cannot load ads: Required refresh parameters (adUnitId, adSize, configuration) are not all set.");
    }

    public final void pause() {
        AdView adView = this.currentAdView;
        if (adView != null) adView.pause();
        BannerRefresher refresher = this.refreshTask;
        // The AdView is paused first, then the refresher. resume uses the same order.
        if (refresher != null) refresher.pause();
    }

    public final void resume() {
        AdView adView = this.currentAdView;
        if (adView != null) adView.resume();
        BannerRefresher refresher = this.refreshTask;
        if (refresher != null) refresher.resume();
    }
}
