/*
 * Base banner container: it inflates a shared layout holding an app-supplied fallback image and
 * inserts network ad views above it, sized to a 320x50 dp request. Subclasses supply the SDK
 * readiness check and the ad request. Loading goes through loadAfterDelay on a main-thread
 * handler, which checks isSdkReady every 5 seconds and forces a request after 20 checks. A
 * BannerAdListener set by the controller receives load, failure, click, expand and collapse events
 * plus clicks on the fallback image. Disabling and provider changes refresh an optional debug
 * label.
 */
package com.zenvira.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.ads.AdController.MediationProvider;
import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.utils.Utils;

import java.util.Locale;

public abstract class BannerAdView extends RelativeLayout {

    private static final String TAG = "BannerAdView";

    /**
     * Root from the shared layout; it holds the fallback image and any inserted ad views.
     */
    private RelativeLayout adRoot;
    /**
     * Becomes null after removeAppBanner detaches it; addAppBanner then builds a replacement.
     */
    private ImageView appBannerView;

    private Handler handler;
    /**
     * Holds only the most recently posted load; cancelDelayedLoad removes it by this reference,
     * and every new post cancels the previous one first.
     */
    private Runnable pendingLoad;

    protected BannerAdListener controller;
    protected String name = "default";
    protected boolean disabled = false;
    protected boolean debugEnabled;
    protected TextView debugLabel;
    protected String bannerType = "banner";

    private MediationProvider mediationProvider = MediationProvider.NONE;
    private boolean appBannerEnabled = true;
    private int appBannerImage = 0;
    private int adBackground = 0;

    private final int loadRetryLimit = 20;
    /**
     * Counts failed readiness checks and is reset only when it reaches loadRetryLimit, so failed
     * checks from earlier load cycles count toward the limit.
     */
    private int loadAttempts = 0;

    public BannerAdView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Runs from the constructor before any setter, so adBackground and appBannerImage are still 0
     * and debugEnabled is false here; the setters apply the real values later. The handler is
     * created last, so no load can be posted before construction ends.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.adview_shared, this);
        adRoot = findViewById(R.id.adRoot);
        adRoot.setBackgroundResource(adBackground);

        appBannerView = findViewById(R.id.adForeground);
        appBannerView.setImageResource(appBannerImage);
        appBannerView.setOnClickListener(this::onAppBannerClicked);

        setDebug(debugEnabled);
        // With appBannerEnabled true this reaches addAppBanner, which finds the inflated image and
        // only makes it visible.
        setAppBannerEnabled(appBannerEnabled);

        handler = new Handler(Looper.getMainLooper());
    }

    public void adjustViewAfterLayout(final View view) {
        if (view == null) {
            return;
        }

        // Posting defers the sizing until the view has been through layout.
        view.post(() -> adjustViewHeight(view));
    }

    private void adjustViewHeight(View view) {
        final int adHeightPixels = getAdRequestHeightPixels();
        int paddingTop = view.getPaddingTop();
        int paddingBottom = view.getPaddingBottom();
        // Example: if getAdRequestHeightPixels returns 100 and the paddings are 8 and 8, the host
        // view's minimum height becomes 116 and this banner's becomes 100.
        int alignHeight = adHeightPixels + paddingTop + paddingBottom;

        if (view.getMinimumHeight() != alignHeight) {
            Log.i(TAG, String.format(Locale.US, "Adjusting view for ad sizing: ad: %d top: %d bottom: %d min: %d", adHeightPixels, paddingTop, paddingBottom, alignHeight));
            view.setMinimumHeight(alignHeight);
        }

        // Ensures hosting view container matches alignment too
        if (getMinimumHeight() != adHeightPixels) {
            setMinimumHeight(adHeightPixels);
        }
    }

    // -----------------------------------------------------
    // Public API
    // -----------------------------------------------------

    public String getBannerName() {
        // Fixed in the base class; analytics and the debug label use whatever a subclass returns.
        return "AppDefaultBanner";
    }

    public abstract void displayAd();

    public boolean isDisabled() {
        return disabled;
    }

    public int getAdViewWidth() {
        return getWidth();
    }

    public int getAdViewHeight() {
        return getHeight();
    }

    protected String getDebugInfo() {
        return "";
    }

    public int getAdFormatWidth() {
        return 0;
    }

    public int getAdFormatHeight() {
        return 0;
    }

    /**
     * Request size in dp; the pixel variants below convert the same 320 and 50 through
     * Utils.getPixelsForDensity.
     */
    public int getAdRequestWidth() {
        return 320;
    }

    public int getAdRequestHeight() {
        return 50;
    }

    public int getAdRequestWidthPixels() {
        return (int)Utils.getPixelsForDensity(getContext(), 320.0F);
    }

    public int getAdRequestHeightPixels() {
        return (int)Utils.getPixelsForDensity(getContext(), 50.0F);
    }

    public boolean isAppBannerEnabled() {
        return appBannerEnabled;
    }

    /**
     * Even with no delay the load is posted to the handler, so it runs on a later main-loop pass
     * rather than inside this call.
     */
    public void loadNow() {
        loadAfterDelay(0);
    }

    public void setAdBackground(int resId) {
        adBackground = resId;
        if (adRoot != null) {
            adRoot.setBackgroundResource(resId);
        }
    }

    public void setAdBackgroundVisible(boolean visible) {
        if (adRoot != null) {
            // Hiding passes resource 0, which clears the background; adBackground is kept so it
            // can be shown again.
            adRoot.setBackgroundResource(visible ? adBackground : 0);
        }
    }

    public void setAppBannerEnabled(boolean enabled) {
        appBannerEnabled = enabled;
        // Enabling reinserts or reshows the fallback image and shows the background; disabling
        // detaches the image and clears the background.
        if (isAppBannerEnabled()) {
            addAppBanner();
            setAdBackgroundVisible(true);
        } else {
            removeAppBanner();
            setAdBackgroundVisible(false);
        }
    }

    public void setAppBannerImage(int resid) {
        this.appBannerImage = resid;
        if (appBannerView != null) {
            appBannerView.setImageResource(appBannerImage);
        }
    }

    public void setBannerAdListener(BannerAdListener listener) {
        controller = listener;
    }

    public void setBannerType(String type) {
        // Null or empty types are ignored and the previous value is kept.
        if (type != null && !type.isEmpty()) {
            bannerType = type;
        }
    }

    public void setDebug(boolean enabled) {
        debugEnabled = enabled;
        if (debugLabel != null) {
            debugLabel.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setDebugLabel(TextView label) {
        debugLabel = label;
        if (label != null) {
            label.setVisibility(debugEnabled ? View.VISIBLE : View.GONE);
            updateDebugLabel();
        }
    }

    public void setMediationProvider(MediationProvider provider) {
        // Reacts only to an actual change. When a subclass reports needsReload, the view is
        // detached from its parent, a new request is made and, unless disabled, a load is
        // scheduled; loadAd then skips requestAd for as long as needsReload stays true.
        if (mediationProvider != provider) {
            Log.i(TAG, "Switching to Mediation Provider: " + provider);
            mediationProvider = provider;

            updateDebugLabel();

            if (needsReload()) {
                removeFromParent();
                requestAd(getContext());
                if (!isDisabled()) {
                    loadNow();
                }
            }
        }
    }

    public String getMediationProviderName() {
        return "unknown";
    }

    public void setName(String name) {
        // Null or empty names become "default".
        if (name == null || name.length() == 0) {
            name = "default";
        }
        this.name = name;
    }

    public void hideAppBanner() {
        // displayAd runs first; the fallback image is then hidden but left in the layout so
        // showAppBanner can bring it back.
        displayAd();
        if (isAppBannerEnabled() && appBannerView != null) {
            appBannerView.setVisibility(INVISIBLE);
        }
    }

    public void showAppBanner() {
        if (isAppBannerEnabled() && appBannerView != null) {
            appBannerView.setVisibility(VISIBLE);
        }
    }

    public void removeFromParent() {
        // The pending load is cancelled before detaching so it does not fire on a removed view;
        // the fallback image is then made visible again.
        cancelDelayedLoad();

        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }

        if (isAppBannerEnabled() && appBannerView != null) {
            appBannerView.setVisibility(VISIBLE);
        }
    }

    public void disable() {
        // Only sets the flag and refreshes the label; the controller calls this when the shared
        // load cap is reached.
        disabled = true;
        updateDebugLabel();
    }

    public void enable() {
        disabled = false;
        updateDebugLabel();
    }

    // -----------------------------------------------------
    // Protected Methods
    // -----------------------------------------------------

    protected abstract boolean isSdkReady();
    protected abstract void requestAd(Context context);

    private void onAppBannerClicked(View view) {
        if (controller != null) {
            controller.onDefaultBannerClicked(this);
        }
    }

    protected boolean needsReload() {
        return false;
    }

    protected void addAppBanner() {
        if (adRoot == null) {
            return;
        }

        // Inserted at index 0 so later ad views stack above it; nothing happens before the layout
        // root exists.
        if (appBannerView == null) {
            appBannerView = new ImageView(getContext());
            appBannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            appBannerView.setImageResource(appBannerImage);
            appBannerView.setOnClickListener(this::onAppBannerClicked);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            params.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);

            Log.d(TAG, "Inserting AppBanner into layout.");
            adRoot.addView(appBannerView, 0, params);
        } else { // View was already created before so just make it visible again
            Log.d(TAG, "AppBanner already exists so making visible.");
            appBannerView.setVisibility(VISIBLE);
        }
    }

    protected void addAdView(View adView) {
        if (adRoot == null || adView == null) {
            return;
        }

        int adTemplateWidth = getAdRequestWidthPixels();
        int adTemplateHeight = getAdRequestHeightPixels();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                adTemplateWidth,
                adTemplateHeight
        );

        params.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);

        // The ad view is centred and sized to the request in pixels, then inserted just below the
        // current last child: with children [image, X] it goes to index 1, and with no children to
        // index 0.
        int index = adRoot.getChildCount() - 1;
        if (index < 0) {
            index = 0;
        }

        adRoot.addView(adView, index, params);
    }

    protected void removeAdView(View adView) {
        if (adRoot == null || adView == null) {
            return;
        }

        // Detaches the view from whatever parent it has, which need not be adRoot.
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
    }

    protected void removeAppBanner() {
        if (appBannerView != null) {
            appBannerView.setVisibility(INVISIBLE);

            // The image is hidden first; the reference is cleared only when it had a parent, so an
            // image with no parent stays in place for reuse.
            ViewParent parent = appBannerView.getParent();
            if (parent instanceof ViewGroup) {
                Log.d(TAG, "Removing AppBanner from layout.");
                ((ViewGroup) parent).removeView(appBannerView);
                appBannerView = null;
            }
        }
    }

    protected void updateDebugLabel() {
        if (debugLabel == null) {
            return;
        }

        // The label shows the text after the last dot of the banner name ("a.b.Top" becomes "Top",
        // while a trailing dot keeps the whole name), the disabled flag, and the view and parent
        // sizes in dp.
        String bannerName = getBannerName();
        int lastIndex = bannerName.lastIndexOf(".");
        if (lastIndex >= 0 && (lastIndex+1) < bannerName.length()) {
            bannerName = bannerName.substring(lastIndex+1);
        }

        String isDisabled = String.valueOf(isDisabled());

        int viewWidth = getAdViewWidth();
        int viewHeight = getAdViewHeight();

        float density = Utils.getScreenDensity(getContext());
        // Guards against dividing by a zero or negative density.
        if (density <= 0) {
            density = 1;
        }

        // Example: a 640x100 px view at density 2 shows "320x50dp".
        String viewExtra = String.format(Locale.US, "%sx%sdp", String.valueOf(Math.round((float)viewWidth / density)), String.valueOf(Math.round((float)viewHeight / density)));

        ViewParent parent = getParent();
        int parentWidth = 0;
        int parentHeight = 0;
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            parentWidth = viewGroup.getWidth();
            parentHeight = viewGroup.getHeight();
        }
        String parentExtra = String.format(Locale.US, "%sx%sdp", String.valueOf(Math.round((float)parentWidth / density)), String.valueOf(Math.round((float)parentHeight / density)));

        String labelText = String.format(Locale.US, "%s %s %s p: %s vs: %s fs: %s", getDebugInfo(), bannerType, bannerName, isDisabled, viewExtra, parentExtra);

        debugLabel.setText(labelText);
    }

    // -----------------------------------------------------
    // Loading Logic
    // -----------------------------------------------------

    public void loadAfterDelay(long delay) {
        cancelDelayedLoad();

        if (delay < 0) {
            delay = 0;
        }

        // A new runnable for each post, so removeCallbacks in cancelDelayedLoad removes exactly
        // this request.
        pendingLoad = () -> retryLoad();

        handler.postDelayed(pendingLoad, delay);
    }



    /**
     * Each failed readiness check counts once. Starting from zero, checks 1 to 19 repost after 5
     * s, and check 20 calls loadAd even though the SDK is not ready, about 95 s after the first
     * check.
     */
    private void retryLoad() {
        if (!isSdkReady()) {
            loadAttempts++;

            if (loadAttempts >= loadRetryLimit) {
                Log.d(TAG, "Load Ad: Giving up waiting for initialization after " + loadAttempts + " attempts and will try forcing banner to load now.");
                cancelDelayedLoad();
                loadAttempts = 0;
                loadAd();
            } else {
                Log.d(TAG, String.format(Locale.US, "Load Ad: Waiting for SDK init to complete (retry: %d). Retrying in 5s.", loadAttempts));
                cancelDelayedLoad();
                loadAfterDelay(5 * 1000);
            }
        } else {
            Log.d(TAG, "Load Ad: Loading ad from delayed request.");
            loadAd();
        }
    }

    protected void loadAd() {
        cancelDelayedLoad();

        // The base needsReload is always false, so here the request always goes out; a subclass
        // returning true holds requests until its reload path runs.
        if (!needsReload()) {
            requestAd(getContext());
        }
    }

    public void cancelDelayedLoad() {
        if (handler != null && pendingLoad != null) {
            Log.d(TAG, "Canceled delayed load request.");
            handler.removeCallbacks(pendingLoad);
            pendingLoad = null;
        }
    }

    /**
     * Implemented by the controller; every callback receives the banner that raised it.
     */
    public interface BannerAdListener {

        void onBannerLoaded(BannerAdView bannerView);

        void onBannerFailed(BannerAdView bannerView, Bundle errorBundle);

        void onBannerClicked(BannerAdView bannerView);

        void onBannerExpanded(BannerAdView bannerView);

        void onBannerCollapsed(BannerAdView bannerView);

        void onDefaultBannerClicked(BannerAdView bannerView);
    }
}
