/*
 * Shows one banner slot backed by either AppLovin MAX or Google AdMob, chosen at runtime, and
 * reports load, failure, click and expand or collapse events to the inherited controller. The
 * mediationProvider field decides which branch each method takes. requestAd destroys and rebuilds
 * the view for the current provider, and each init method first destroys the other provider's
 * view, so a successful init leaves only that provider's view attached. For AdMob,
 * useCustomRefresh picks a RefreshingAdView over a plain AdView. The setters rebuild and reload
 * only when a view already exists. An app banner can stand in while ads fail to load.
 */
package com.zenvira.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.zenvira.ads.AdController.MediationProvider;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import ads.banner.RefreshConfiguration;
import ads.banner.RefreshingAdView;

import java.util.Locale;
import java.util.Map;

public class UniversalBannerAdView extends BannerAdView {
    private static final String TAG = "UniversalBannerAdView";

    // Max fields
    private String maxAdUnitId = "";
    /**
     * Created only by initMax and set back to null by destroyMaxAdView, so every other method
     * checks it for null before use.
     */
    private MaxAdView maxAdView;
    /**
     * Holds the last loaded MAX ad. It is set in onAdLoaded and cleared in onAdLoadFailed, and
     * getBannerName reads it to report the winning network.
     */
    private MaxAd maxAd;

    // Admob fields
    private boolean useCustomRefresh = false;
    /**
     * Starts as an empty string rather than null so the equals check in setAdMobAdUnitId cannot
     * throw on the first call.
     */
    private String admobAdUnitId = "";
    private AdView admobAdView;
    private RefreshingAdView refreshView;

    /**
     * Defaults to MAX, so a new view builds a MAX banner unless setMediationProvider is called
     * before the first requestAd.
     */
    private MediationProvider mediationProvider = MediationProvider.MAX;

    public UniversalBannerAdView(Context context) {
        super(context);
    }

    /**
     * Turns an AdMob load error into a short label for logs and for the failure extras. Five known
     * codes map to fixed names, and any other code falls back to the SDK message. For example, a
     * no-fill error becomes "NO_FILL".
     */
    private String toErrorString(LoadAdError error) {
        String errorString;
        switch(error.getCode()) {
            case AdRequest.ERROR_CODE_APP_ID_MISSING:
                errorString = "APP_ID_MISSING";
                break;
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorString = "INTERNAL_ERROR";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorString = "INVALID_REQUEST";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorString = "NETWORK_ERROR";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorString = "NO_FILL";
                break;
            default:
                errorString = error.getMessage();
                break;
        }

        // A message that is null or empty from the default branch is replaced, so callers never
        // log or send a blank error string.
        if(errorString == null || errorString.length() == 0) {
            errorString = "UNKNOWN";
        }

        return errorString;
    }

    /**
     * A new listener is built for each AdMob view. Its callbacks use the current field values, not
     * the view that fired, so they act on whichever AdMob view exists at that moment.
     */
    private AdListener createAdListener() {
        return new AdListener() {

            @Override
            public void onAdClicked() {
                Log.d(TAG, String.format(Locale.US, "AdMob (%s): Banner clicked.", name));
                if (controller != null) {
                    controller.onBannerClicked(UniversalBannerAdView.this);
                }
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, String.format(Locale.US, "AdMob (%s): Banner closed.", name));
                if (controller != null) {
                    controller.onBannerCollapsed(UniversalBannerAdView.this);
                }
            }

            // On failure the AdMob views are set to GONE so they take no layout space. The app
            // banner fallback is shown if enabled, and a retry is scheduled 35000 ms later unless
            // the view is disabled. The error code and label go to the controller under the admob_
            // keys.
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                int errorCode = error.getCode();
                String errorString = toErrorString(error);
                Log.d(TAG, String.format(Locale.US, "AdMob (%s): Banner failed to load with error: %s (%d)", name, errorString, errorCode));
                updateDebugLabel();
                if(isAppBannerEnabled()) {
                    addAppBanner();
                }

                if(admobAdView != null) admobAdView.setVisibility(GONE);
                if(refreshView != null) refreshView.setVisibility(GONE);

                if (!isDisabled()) {
                    loadAfterDelay(35000L);
                }

                if (controller != null) {
                    Bundle extras = new Bundle();
                    extras.putInt("admob_error_code", errorCode);
                    extras.putString("admob_error_string", errorString);
                    controller.onBannerFailed(UniversalBannerAdView.this, extras);
                }
            }

            @Override
            public void onAdImpression() {
                // Calls super so the base AdListener's default handling still runs.
                super.onAdImpression();
                Log.d(TAG, String.format(Locale.US, "AdMob (%s): Banner Impression.", name));
            }

            // cancelDelayedLoad stops any retry queued by an earlier failure, so a success does
            // not trigger a second load. The app banner is removed before the ad view is made
            // visible again.
            @Override
            public void onAdLoaded() {
                Log.d(TAG, String.format(Locale.US, "AdMob (%s): Banner loaded.", name));
                updateDebugLabel();
                cancelDelayedLoad();
                removeAppBanner();

                if(admobAdView != null) admobAdView.setVisibility(VISIBLE);
                if(refreshView != null) refreshView.setVisibility(VISIBLE);

                if (controller != null) {
                    controller.onBannerLoaded(UniversalBannerAdView.this);
                }
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, String.format(Locale.US, "AdMob (%s): Banner opened.", name));
                if (controller != null) {
                    controller.onBannerExpanded(UniversalBannerAdView.this);
                }
            }
        };
    }

    /**
     * Only sets the unit id and size on a new AdView. The listener is attached and the view is
     * added by initAdmob.
     */
    private AdView createAdmobAdView(Context context, String adUnitId, AdSize adSize) {
        Log.i(TAG, String.format(Locale.US, "Admob (%s): Creating AdmobAdView with adUnitId: %s size: %s", name, adUnitId, adSize.toString()));
        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(adSize);
        return adView;
    }

    /**
     * Builds the custom-refresh AdMob view. Its configuration sets a base refresh rate of 30
     * seconds and a map from ad source id strings to per-source refresh rates.
     */
    private RefreshingAdView createRefreshView(Context context, String adUnitId, AdSize adSize) {
        Log.i(TAG, String.format(Locale.US, "Admob (%s): Creating BannerRefreshView with adUnitId: %s size: %s", name, adUnitId, adSize.toString()));
        RefreshingAdView refreshView = new RefreshingAdView(context);
        refreshView.setAdUnitId(adUnitId);
        refreshView.setAdSize(adSize);

        refreshView.setConfiguration(new RefreshConfiguration.Builder().setRefreshRateSeconds(30).setAdSourceRefreshRates(Map.of("5450213213286189855", 30, "1063618907739174004", 10, "1328079684332308356", 10, "5264320421916134407", 20, "6325663098072678541", 20, "7681903010231960328", 20)).build());

        return refreshView;
    }

    /**
     * Each view is paused, then detached, then destroyed, and its field is set to null last. This
     * makes a second call a no-op and lets initAdmob's already-initialized guards pass on the next
     * build.
     */
    private void destroyAdmobViews() {
        if (admobAdView != null) {
            Log.d(TAG, String.format(Locale.US, "AdMob (%s): Destroying AdmobAdView.", name));
            admobAdView.pause();
            removeAdView(admobAdView);
            admobAdView.destroy();
            admobAdView = null;
        }

        if (refreshView != null) {
            Log.d(TAG, String.format(Locale.US, "AdMob (%s): Destroying AdmobRefreshView.", name));
            refreshView.pause();
            removeAdView(refreshView);
            refreshView.destroy();
            refreshView = null;
        }
    }

    /**
     * Auto refresh is stopped before the view is detached and destroyed, and the field is nulled
     * so initMax can build a new view.
     */
    private void destroyMaxAdView() {
        if (maxAdView != null) {
            Log.d(TAG, String.format(Locale.US, "MAX (%s): Destroying MaxAdView.", name));
            maxAdView.stopAutoRefresh();
            removeAdView(maxAdView);
            maxAdView.destroy();
            maxAdView = null;
        }
    }

    /**
     * Used when the app banner takes over. disable pauses refresh, and INVISIBLE, unlike the GONE
     * used on failure, keeps the views' layout space.
     */
    private void hideViews() {
        disable();
        if (admobAdView != null) admobAdView.setVisibility(INVISIBLE);
        if (refreshView != null) refreshView.setVisibility(INVISIBLE);
        if (maxAdView != null) maxAdView.setVisibility(INVISIBLE);
    }

    /**
     * Returns early without building anything if either AdMob view already exists or the ad unit
     * id is empty. In that case the MAX view is not destroyed either. The ad size comes from
     * AdmobUtils for this context, and the new view is added to the layout right away.
     */
    private void initAdmob(Context context) {
        if (admobAdView != null) {
            Log.w(TAG, String.format("Admob (%s): AdmobAdView already initialized.", name));
            return;
        }

        if (refreshView != null) {
            Log.w(TAG, String.format("Admob (%s): BannerRefreshView already initialized.", name));
            return;
        }

        if (admobAdUnitId == null || admobAdUnitId.length() == 0) {
            Log.e(TAG, String.format(Locale.US, "Admob (%s): Failed to initialize: No ad unit id.", name));
            return;
        }

        // Always ensure Max is not being used before initializing a new one.
        destroyMaxAdView();

        AdSize adSize = AdmobUtils.getAdSize(context);
        if (useCustomRefresh) {
            Log.i(TAG, String.format(Locale.US, "Admob (%s): Initializing BannerRefreshView with adUnitId: %s size: %s", name, admobAdUnitId, adSize.toString()));
            refreshView = createRefreshView(context, admobAdUnitId, adSize);
            refreshView.setAdListener(createAdListener());
            addAdView(refreshView);
        } else {
            Log.i(TAG, String.format(Locale.US, "Admob (%s): Initializing AdmobAdView with adUnitId: %s size: %s", name, admobAdUnitId, adSize.toString()));
            admobAdView = createAdmobAdView(context, admobAdUnitId, adSize);
            admobAdView.setAdListener(createAdListener());
            addAdView(admobAdView);
        }
    }

    /**
     * Builds the MAX view only if none exists, the context is non-null and a unit id is set. Any
     * failing check returns before the AdMob views are torn down.
     */
    private void initMax(Context context) {
        if (maxAdView != null) {
            Log.w(TAG, String.format(Locale.US, "MAX (%s): MaxAdView already initialized.", name));
            return;
        }

        if (context == null) {
            Log.e(TAG, String.format(Locale.US, "MAX (%s): Could not find valid context to create banner with.", name));
            return;
        }

        if (maxAdUnitId == null || maxAdUnitId.length() == 0) {
            Log.e(TAG, String.format(Locale.US, "MAX (%s): Failed to initialize: No ad unit id.", name));
            return;
        }

        // Always ensure Admob is not being used before initializing a new one
        destroyAdmobViews();

        // Find the correct size of the view
        int heightDp = MaxUtils.getBannerSize(context).getHeight();
        // The banner height in dp is converted to pixels for the layout params. For example, 50 dp
        // at density 2.0 gives 100 px. Width is MATCH_PARENT, so the view spans its parent.
        int heightPx = AppLovinSdkUtils.dpToPx( context, heightDp);

        // Finally instantiate the MaxAdView
        // (an anchored adaptive banner: SDK 13.1 takes the format and the "adaptive_banner" extra)
        maxAdView = new MaxAdView(maxAdUnitId, MaxUtils.getAdaptiveFormat(context), context);
        // The view is added before its listener is set. No load starts here, because loading
        // happens later through loadAd or displayAd.
        maxAdView.setExtraParameter("adaptive_banner", "true");
        maxAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx));
        maxAdView.setBackgroundColor(Color.TRANSPARENT);
        addAdView(maxAdView);

        // Set Listener to monitor when the ad is loaded/failed/clicked/etc.
        maxAdView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdClicked(MaxAd ad) {
                Log.d(TAG, String.format(Locale.US, "MAX (%s): Banner clicked.", name));
                if(controller != null) {
                    controller.onBannerClicked(UniversalBannerAdView.this);
                }
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
                Log.d(TAG, String.format(Locale.US, "MAX (%s): Banner collapsed.", name));
                if(controller != null) {
                    controller.onBannerCollapsed(UniversalBannerAdView.this);
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Log.d(TAG, String.format(Locale.US, "MAX (%s): Add failed to display with error: %s", name, error.getMessage()));
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdExpanded(MaxAd ad) {
                Log.d(TAG, String.format(Locale.US, "MAX (%s): Banner expanded.", name));
                if(controller != null) {
                    controller.onBannerExpanded(UniversalBannerAdView.this);
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {

            }

            // Clears maxAd so getBannerName stops reporting the old network. The controller gets
            // only the MAX error code, then the view is set to GONE. Unlike the AdMob failure
            // path, no delayed retry is scheduled here.
            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Log.d(TAG, String.format(Locale.US, "MAX (%s): Banner failed with error: %s", name, error.getMessage()));
                updateDebugLabel();
                maxAd = null;
                if (controller != null) {
                    Bundle extras = new Bundle();
                    extras.putInt("max_error_code", error.getCode());
                    controller.onBannerFailed(UniversalBannerAdView.this, extras);
                }

                if(isAppBannerEnabled()) {
                    addAppBanner();
                }

                if(maxAdView != null) maxAdView.setVisibility(GONE);
            }

            // Stores the loaded ad, cancels any pending delayed load, removes the app banner and
            // makes the MAX view visible before notifying the controller.
            @Override
            public void onAdLoaded(MaxAd ad) {
                Log.d(TAG, String.format(Locale.US, "MAX (%s): Banner loaded.", name));
                maxAd = ad;
                updateDebugLabel();
                cancelDelayedLoad();
                removeAppBanner();
                if(maxAdView != null) maxAdView.setVisibility(VISIBLE);
                if (controller != null) {
                    controller.onBannerLoaded(UniversalBannerAdView.this);
                }
            }
        });
    }

    /**
     * The reverse of hideViews. enable resumes refresh and may start a load before the views
     * become visible again.
     */
    private void showViews() {
        enable();
        if (admobAdView != null) admobAdView.setVisibility(VISIBLE);
        if (refreshView != null) refreshView.setVisibility(VISIBLE);
        if (maxAdView != null) maxAdView.setVisibility(VISIBLE);
    }

    @Override
    public void hideAppBanner() {
        showViews();
        super.hideAppBanner();
    }

    /**
     * A null provider makes both this check and isMaxProvider false, so every provider branch
     * falls through to the base class behaviour.
     */
    public boolean isAdmobProvider() {
        return mediationProvider != null && mediationProvider == MediationProvider.ADMOB;
    }

    public boolean isMaxProvider() {
        return mediationProvider != null && mediationProvider == MediationProvider.MAX;
    }

    @Override
    protected boolean isSdkReady() {
        if (mediationProvider == MediationProvider.ADMOB) {
            return AdmobUtils.isAdmobReady();
        } else if (mediationProvider == MediationProvider.MAX) {
            return MaxUtils.isMaxReady();
        }
        return false;
    }

    @Override
    public void removeFromParent() {
        destroyAdmobViews();
        destroyMaxAdView();
        super.removeFromParent();
    }

    @Override
    public void displayAd() {
        if(isMaxProvider() && maxAdView != null) {
            Log.d(TAG, String.format(Locale.US, "MAX (%s): Force refreshing ad.", name));
            maxAdView.loadAd();
        } else if(isAdmobProvider()) {
            if(admobAdView != null) {
                Log.d(TAG, String.format(Locale.US, "AdMob (%s): Force refreshing ad.", name));
                admobAdView.loadAd(new AdRequest.Builder().build());
            } else if(refreshView != null) {
                Log.d(TAG, String.format(Locale.US, "AdMob (%s): Force refreshing BannerRefreshView.", name));
                refreshView.loadAd(new AdRequest.Builder());
            }
        }
    }

    @Override
    public int getAdFormatHeight() {
        if(isAdmobProvider()) {
            if(admobAdView != null) {
                AdSize adSize = admobAdView.getAdSize();
                if(adSize == null) return 0;
                return adSize.getHeight();
            } else if(refreshView != null) {
                AdSize adSize = refreshView.getAdSize();
                if(adSize == null) return 0;
                return adSize.getHeight();
            }
        } else if(isMaxProvider()) {
            if(maxAdView != null) {
                MaxAdFormat adFormat = maxAdView.getAdFormat();
                if(adFormat == null) return 0;
                return adFormat.getSize().getHeight();
            }
        }
        return super.getAdFormatHeight();
    }

    @Override
    public int getAdFormatWidth() {
        if(isAdmobProvider()) {
            if(admobAdView != null) {
                AdSize adSize = admobAdView.getAdSize();
                if(adSize == null) return 0;
                return adSize.getWidth();
            } else if(refreshView != null) {
                AdSize adSize = refreshView.getAdSize();
                if(adSize == null) return 0;
                return adSize.getWidth();
            }
        } else if(isMaxProvider()) {
            if(maxAdView != null) {
                MaxAdFormat adFormat = maxAdView.getAdFormat();
                if(adFormat == null) return 0;
                return adFormat.getSize().getWidth();
            }
        }
        return super.getAdFormatWidth();
    }

    @Override
    public int getAdRequestHeight() {
        if(isAdmobProvider()) {
            AdSize adSize = AdmobUtils.getAdSize(getContext());
            return adSize.getHeight();
        } else if(isMaxProvider()) {
            if("adaptive".equals(bannerType)) {
                Point screenSize = Utils.getScreenSize(getContext());
                float density = Utils.getScreenDensity(getContext());
                // Guards the division below against a zero or negative density by treating it as
                // 1.0.
                if(density <= 0.0f) density = 1.0f;

                int widthPx = screenSize.x;
                int widthDp = (int)(widthPx / density);

                MaxAdFormat format = MaxUtils.getAdaptiveFormat(getContext());
                AppLovinSdkUtils.Size size = format.getAdaptiveSize(widthDp, getContext());

                int defaultHeight = format.getSize().getHeight();
                int adaptiveHeight = size.getHeight();

                if(adaptiveHeight < defaultHeight) {
                    return defaultHeight;
                }

                return adaptiveHeight;
            } else if("leaderboard".equals(bannerType)) {
                return MaxAdFormat.LEADER.getSize().getHeight();
            } else {
                return MaxAdFormat.BANNER.getSize().getHeight();
            }
        }
        return super.getAdRequestHeight();
    }

    @Override
    public int getAdRequestHeightPixels() {
        if(isAdmobProvider()) {
            AdSize adSize = AdmobUtils.getAdSize(getContext());
            return adSize.getHeightInPixels(getContext());
        } else if(isMaxProvider()) {
            int adHeightDp = getAdRequestHeight();
            return AppLovinSdkUtils.dpToPx(getContext(), adHeightDp);
        }
        return super.getAdRequestHeightPixels();
    }

    @Override
    public int getAdRequestWidth() {
        if(isAdmobProvider()) {
            AdSize adSize = AdmobUtils.getAdSize(getContext());
            return adSize.getWidth();
        } else if(isMaxProvider()) {
            if("adaptive".equals(bannerType)) {
                return FrameLayout.LayoutParams.MATCH_PARENT;
            } else if("leaderboard".equals(bannerType)) {
                return MaxAdFormat.LEADER.getSize().getWidth();
            } else {
                return MaxAdFormat.BANNER.getSize().getWidth();
            }
        }
        return super.getAdRequestWidth();
    }

    @Override
    public int getAdRequestWidthPixels() {
        if(isAdmobProvider()) {
            AdSize adSize = AdmobUtils.getAdSize(getContext());
            return adSize.getWidthInPixels(getContext());
        } else if(isMaxProvider()) {
            int adWidthDp = getAdRequestWidth();
            // Passes the MATCH_PARENT sentinel through unchanged, because converting a negative
            // constant from dp to pixels would give a meaningless width.
            if(adWidthDp == FrameLayout.LayoutParams.MATCH_PARENT) return FrameLayout.LayoutParams.MATCH_PARENT;
            return AppLovinSdkUtils.dpToPx(getContext(), adWidthDp);
        }
        return super.getAdRequestWidthPixels();
    }

    @Override
    public int getAdViewHeight() {
        int adViewHeightPx = 0;

        if(isAdmobProvider()) {
            if(admobAdView != null) adViewHeightPx = admobAdView.getHeight();
            else if(refreshView != null) adViewHeightPx = refreshView.getHeight();
        } else if(isMaxProvider()) {
            if(maxAdView != null) adViewHeightPx = maxAdView.getHeight();
        }

        if(adViewHeightPx == 0) {
            return super.getAdViewHeight();
        }

        return adViewHeightPx;
    }

    @Override
    public int getAdViewWidth() {
        int adViewWidthPx = 0;

        if(isAdmobProvider()) {
            if(admobAdView != null) adViewWidthPx = admobAdView.getWidth();
            else if(refreshView != null) adViewWidthPx = refreshView.getWidth();
        } else if(isMaxProvider()) {
            if(maxAdView != null) adViewWidthPx = maxAdView.getWidth();
        }

        if(adViewWidthPx == 0) {
            return super.getAdViewWidth();
        }

        return adViewWidthPx;
    }

    @Override
    public String getBannerName() {
        if(admobAdView != null) {
            ResponseInfo info = admobAdView.getResponseInfo();
            String adapterName = info != null ? info.getMediationAdapterClassName() : "";

            if(adapterName == null || adapterName.length() == 0) {
                return "AdmobAdView";
            }

            return adapterName;
        } else if(refreshView != null) {
            ResponseInfo info = refreshView.getResponseInfo();
            String adapterName = info != null ? info.getMediationAdapterClassName() : "";

            if(adapterName == null || adapterName.length() == 0) {
                return "BannerRefreshView";
            }

            return adapterName;
        } else if(maxAd != null) {
            String bannerName = maxAd.getNetworkName();
            if(bannerName == null || bannerName.length() == 0) {
                return "MaxAdView";
            }
            return bannerName;
        } else if(maxAdView != null) {
            String bannerName = maxAdView.getPlacement();
            if(bannerName == null || bannerName.length() == 0) {
                return "MaxAdView";
            }
            return bannerName;
        }

        return super.getBannerName();
    }

    @Override
    protected String getDebugInfo() {
        String mediationName = getMediationProviderName();

        String adSizeText = String.format(Locale.US, "%sx%s", String.valueOf(getAdFormatWidth()), String.valueOf(getAdFormatHeight()));
        String adFormatText = "";

        if(admobAdView != null) {
            AdSize adSize = admobAdView.getAdSize();
            adFormatText = "";
            if(adSize != null) {
                adFormatText = adSize.toString();
            }
        } else if(refreshView != null) {
            AdSize adSize = refreshView.getAdSize();
            adFormatText = "";
            if(adSize != null) {
                adFormatText = adSize.toString();
            }
        } else if(maxAdView != null) {
            MaxAdFormat adFormat = maxAdView.getAdFormat();
            adFormatText = "";
            if(adFormat != null) {
                adFormatText = String.format(Locale.US, "%s_%s", adSizeText, adFormat.getLabel());
            }
        }
        return String.format("%s fmt: %s", mediationName, adFormatText);
    }

    @Override
    public String getMediationProviderName() {
        if(isAdmobProvider()) return "admob";
        else if(isMaxProvider()) return "max";
        return "";
    }

    @Override
    public void showAppBanner() {
        hideViews();
        super.showAppBanner();
    }

    @Override
    protected void requestAd(Context context) {
        if(isAdmobProvider()) {
            destroyAdmobViews();
            initAdmob(context);
        } else if(isMaxProvider()) {
            destroyMaxAdView();
            initMax(context);
        }
    }

    @Override
    protected boolean needsReload() {
        if(isMaxProvider()) {
            return maxAdView != null;
        } else if(isAdmobProvider()) {
            return admobAdView != null || refreshView != null;
        }
        return super.needsReload();
    }

    /**
     * Null, empty or unchanged ids are ignored. A new id is stored in every case, but the view is
     * rebuilt and loaded only when AdMob is the provider and a view already exists.
     */
    public void setAdMobAdUnitId(String adUnitId) {
        if (adUnitId == null || adUnitId.length() == 0 || admobAdUnitId.equals(adUnitId)) {
            return;
        }

        admobAdUnitId = adUnitId;

        if(!needsReload() || !isAdmobProvider()) return;

        removeFromParent();
        requestAd(getContext());
        if(!isDisabled()) {
            loadNow();
        }
    }

    @Override
    public void setBannerType(String type) {
        if (type == null || type.isEmpty() || type.equals(bannerType)) {
            return;
        }

        super.setBannerType(type);

        if(!needsReload()) return;

        removeFromParent();
        requestAd(getContext());
        if(!isDisabled()) {
            loadNow();
        }
    }

    /**
     * Mirrors setAdMobAdUnitId. The id is always stored, and a rebuild happens only when MAX is
     * active and its view exists.
     */
    public void setMaxAdUnitId(String adUnitId) {
        if (adUnitId == null || adUnitId.length() == 0 || maxAdUnitId.equals(adUnitId)) {
            return;
        }

        maxAdUnitId = adUnitId;

        if(!needsReload() || !isMaxProvider()) return;

        removeFromParent();
        requestAd(getContext());
        if(!isDisabled()) {
            loadNow();
        }
    }

    @Override
    public void setMediationProvider(MediationProvider provider) {
        if (mediationProvider != provider) {
            Log.i(TAG, "Switching to Mediation Provider: " + provider);
            mediationProvider = provider;
            updateDebugLabel();
            removeFromParent();
            requestAd(getContext());
            if (needsReload() && !isDisabled()) {
                loadNow();
            }
        }
    }

    /**
     * There is no equality check here, so passing the current value still rebuilds an existing
     * AdMob view. With MAX active, the flag is only stored.
     */
    public void setUseCustomRefresh(boolean useCustomRefresh) {
        this.useCustomRefresh = useCustomRefresh;

        if(!needsReload() || !isAdmobProvider()) return;

        removeFromParent();
        requestAd(getContext());
        if(!isDisabled()) {
            loadNow();
        }
    }

    @Override
    protected void loadAd() {
        super.loadAd();

        if(isMaxProvider() && maxAdView != null) {
            MaxAdFormat format = maxAdView.getAdFormat();
            Log.i(TAG, String.format(Locale.US, "MAX (%s): Loading ad with format: %s", name, format.getLabel()));
            maxAdView.loadAd();
        } else if(isAdmobProvider()) {
            if(admobAdView != null) {
                AdSize format = admobAdView.getAdSize();
                if(format == null) {
                    Log.e(TAG, String.format(Locale.US, "AdMob (%s): Loading ad using AdmobAdView with missing AdSize!", name));
                } else {
                    Log.i(TAG, String.format(Locale.US, "AdMob (%s): Loading ad using AdmobAdView with format: %s", name, format));
                }
                admobAdView.loadAd(new AdRequest.Builder().build());
            } else if(refreshView != null) {
                AdSize format = refreshView.getAdSize();
                if(format == null) {
                    Log.e(TAG, String.format(Locale.US, "AdMob (%s): Loading ad using BannerRefreshView with missing AdSize!", name));
                } else {
                    Log.i(TAG, String.format(Locale.US, "AdMob (%s): Loading ad using BannerRefreshView with format: %s", name, format));
                }
                refreshView.loadAd(new AdRequest.Builder());
            }
        }
    }

    @Override
    public void disable() {
        super.disable();

        if(isMaxProvider() && maxAdView != null) {
            Log.d(TAG, String.format(Locale.US, "MAX (%s): Pausing auto refresh.", name));
            maxAdView.stopAutoRefresh();
        } else if(isAdmobProvider()) {
            if(admobAdView != null) {
                Log.d(TAG, String.format(Locale.US, "AdMob (%s): Pausing AdmobAdView.", name));
                admobAdView.pause();
            } else if(refreshView != null) {
                Log.d(TAG, String.format(Locale.US, "AdMob (%s): Pausing BannerRefreshView.", name));
                refreshView.pause();
            }
        }
    }

    @Override
    public void enable() {
        super.enable();

        if(isMaxProvider() && maxAdView != null) {
            Log.d(TAG, String.format(Locale.US, "MAX (%s): Resuming auto refresh.", name));
            maxAdView.startAutoRefresh();
        } else if(isAdmobProvider()) {
            if(admobAdView != null) {
                Log.d(TAG, String.format(Locale.US, "AdMob (%s): Resuming AdmobAdView.", name));
                admobAdView.resume();
                if(!admobAdView.isLoading()) {
                    loadAd();
                }
            } else if(refreshView != null) {
                Log.d(TAG, String.format(Locale.US, "AdMob (%s): Resuming BannerRefreshView.", name));
                refreshView.resume();
                if(refreshView.isReadyToRotate()) {
                    loadAd();
                }
            }
        }
    }

}
