/*
 * Picks a mediation backend (AdMob or AppLovin MAX) from a service-menu preference, a default
 * provider and remote config, starts that SDK, and builds banners that carry both networks' ad
 * unit ids plus the chosen provider. init must run first: it merges the app's config Bundle, which
 * reloadConfig, the banner id lookups and createBanner all read. The same object is the listener
 * for every banner it creates; it logs analytics events and disables a banner once the shared load
 * count reaches the remote cap. Fullscreen ads and consent screens are delegated to ConsentUtils.
 */
package com.zenvira.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.applovin.sdk.AppLovinSdk;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;

import java.util.Locale;

public class AdMediationController implements AdController, BannerAdView.BannerAdListener {

    private static final String TAG = "AdMediationController";
    private static final String ADMOB = "admob";
    private static final String MAX = "max";

    /**
     * Process-wide singleton; the Context given on the first getInstance call is kept for the life
     * of the process.
     */
    private static AdController instance;

    private final Context context;
    /**
     * Collects every Bundle passed to init; it starts empty, so reloadConfig does nothing until
     * init has supplied values.
     */
    private final Bundle config = new Bundle();

    /**
     * Consulted only when neither the service-menu preference nor a non-empty remote or config
     * "ads_mediation" value picks a provider.
     */
    private MediationProvider defaultProvider;
    /**
     * Provider whose SDK was last started; NONE until initMediation runs, and compared there so
     * the same SDK is not initialized twice in a row.
     */
    private MediationProvider currentProvider = MediationProvider.NONE;

    private View.OnClickListener clickListener;

    /**
     * Cap on banner loads read from remote "ads_max"; 0 means no cap.
     */
    private int maxAdsLimit = 0;
    /**
     * Loads reported by all banners together since the last reset, not per banner.
     */
    private int bannerLoadCount = 0;
    private int bannerTag = 0;

    private AdMediationController(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        this.context = context;
        setDefaultProvider(MediationProvider.ADMOB);
    }

    /**
     * Later calls return the existing instance and ignore their argument; a null context on the
     * first call makes the constructor throw.
     */
    public static synchronized AdController getInstance(Context context) {
        if (instance == null) {
            instance = new AdMediationController(context);
        }

        return instance;
    }

    // ---------------------------------------------
    // Configuration
    // ---------------------------------------------

    @Override
    public void reloadConfig() {
        // Before init merges any values the Bundle is empty, so the cap and the provider stay as
        // they are.
        if (config == null || config.isEmpty()) {
            return;
        }

        RemoteConfigHelper remoteConfig = RemoteConfigHelper.sharedInstance(context);
        maxAdsLimit = remoteConfig.intForKey("ads_max", 0);

        // Restarting the count gives banners a full allowance under the newly read cap.
        bannerLoadCount = 0;

        // Any result other than "admob", including an unexpected remote string, selects MAX;
        // initMediation returns early if that matches the current provider, so a reload only
        // starts an SDK when the choice changed.
        String mediation = resolveBannerMediation();
        if (ADMOB.equals(mediation)) {
            initMediation(context, MediationProvider.ADMOB);
        } else {
            initMediation(context, MediationProvider.MAX);
        }
    }

    /**
     * Precedence: a service-menu preference of exactly "admob" or "max" wins; otherwise a
     * non-empty remote or config "ads_mediation" value replaces the default provider's name.
     * Example: preference "default", default ADMOB and remote "max" give "max".
     */
    private String resolveBannerMediation() {
        // Allows override from preference menu
        final SharedPreferences prefs = Utils.getDefaultSharedPreferences(context);
        if (prefs != null) {
            final String key = "service_banner_mediation";
            final String mediationOption = prefs.getString(key, "default");

            // AdMob can also be overridden from service menu
            if (ADMOB.equals(mediationOption)) {
                Log.d(TAG, "Using admob banner mediation as configured in service menu.");
                return ADMOB;
            }

            // AppLovin can also be overridden from service menu
            if (MAX.equals(mediationOption)) {
                Log.d(TAG, "Using AppLovin banner mediation as configured in service menu.");
                return MAX;
            }
        }

        String mediation;
        if (defaultProvider == MediationProvider.ADMOB) {
            mediation = ADMOB;
        } else {
            mediation = MAX;
        }

        final String key = "ads_mediation";
        String result = getRemoteString(key);
        if (result != null && result.length() != 0) {
            mediation = result;
        }

        Log.d(TAG, "Using " + mediation + " banner mediation as configured remotely.");
        return mediation;
    }

    /**
     * Returns the entry for bannerName in "admob_banner_map" when there is one, else
     * "admob_banner_id", else an empty string. Example: name "home" with a map entry for home
     * yields that entry, while a name missing from the map yields the default id.
     */
    private String getAdmobBannerId(String bannerName) {
        String result = config.getString("admob_banner_id", "");
        if (bannerName != null && !bannerName.isEmpty()) {
            Bundle map = config.getBundle("admob_banner_map");
            if (map != null) {
                result = map.getString(bannerName, result);
            }
        }
        return result;
    }

    /**
     * Same lookup as getAdmobBannerId, using the MAX keys.
     */
    private String getMaxBannerId(String bannerName) {
        String result = config.getString("max_banner_id", "");
        if (bannerName != null && !bannerName.isEmpty()) {
            Bundle map = config.getBundle("max_banner_map");
            if (map != null) {
                result = map.getString(bannerName, result);
            }
        }
        return result;
    }

    // ---------------------------------------------
    // Initialization
    // ---------------------------------------------

    @Override
    public void init(Context activityContext, Bundle config) {
        if (config != null) {
            // putAll merges into the existing Bundle, so keys from an earlier init stay unless the
            // new Bundle overwrites them.
            this.config.putAll(config);
        }

        Log.i(TAG, "Init AdMediationController with Ad Versions: " + getAdVersions() + " AppConfig: " + Utils.bundleToString(this.config));

        FacebookAdHelper.initialize();
        String mediation = resolveBannerMediation();
        if (ADMOB.equals(mediation)) {
            initMediation(activityContext, MediationProvider.ADMOB);
        } else {
            initMediation(activityContext, MediationProvider.MAX);
        }

        // Reads the remote cap and resets the banner count; the initMediation call inside it
        // returns early here because the provider was just set.
        reloadConfig();
    }

    @Override
    public void prepareActivity(Activity activity) {
        ConsentUtils.prepareActivity(activity);
    }

    @Override
    public boolean isAdsEnabled() {
        return true;
    }

    @Override
    public void showPrivacyOptions(Activity activity) {
        ConsentUtils.showPrivacyOptions(activity);
    }

    /** AppLovin MAX's debugger for the mediated networks (service menu). */
    @Override
    public void showMediationDebugger() {
        // Always goes to the AppLovin SDK, whatever provider is current.
        AppLovinSdk.getInstance(context).showMediationDebugger();
    }

    private void initMediation(Context activityContext, MediationProvider provider) {
        // Callers may pass null; the context kept by the singleton is used instead.
        if (activityContext == null) {
            activityContext = this.context;
        }
        if (currentProvider == provider) {
            return;
        }

        // Set before the SDK finishes starting, so it records which SDK was started, not that the
        // SDK is ready.
        currentProvider = provider;

        if (provider == MediationProvider.ADMOB) {
            // The first non-empty id among banner, native and interstitial is handed to
            // AdmobUtils.initialize; if all three are missing, the interstitial lookup's result is
            // passed, which is null when the key is absent.
            String id = config.getString("admob_banner_id");
            if (id == null || id.length() == 0) {
                id = config.getString("admob_native_id");
                if (id == null || id.length() == 0) {
                    id = config.getString("admob_interstitial_id");
                }
            }

            Runnable when_ready = () -> Log.i(TAG, "Init " + TAG + ": finished initializing AdMob SDK. Ready to serve ads.");

            // The same "app_auto_consent" flag goes to both SDK helpers; Bundle.getBoolean gives
            // false when the key is absent.
            boolean autoConsent = config.getBoolean("app_auto_consent");
            AdmobUtils.initialize(activityContext, id, autoConsent, when_ready);

        } else { // AppLovin SDK
            boolean showGdprDialog = config.getBoolean("app_auto_consent");
            MaxUtils.initialize(activityContext, showGdprDialog, () -> {
                Log.i(TAG, "Init " + TAG + ": finished initializing AppLovin SDK. Ready to serve ads.");
            });
        }
    }

    @Override
    public void showAd() {
        // Any provider other than ADMOB, including NONE before init, is routed to MaxUtils.
        if (currentProvider == MediationProvider.ADMOB) {
            Activity top = AppContext.getTopActivity();
            AdmobUtils.showAd(top);
        } else {
            MaxUtils.showAd();
        }
    }

    @Override
    public BannerAdView createBanner(Context context, String bannerName) {

        // Both ids are resolved, so the view holds one for each network whatever provider is
        // current.
        String admobId = getAdmobBannerId(bannerName);
        String maxId = getMaxBannerId(bannerName);

        // Resource ids default to 0, which leaves the background and fallback image unset.
        int appBannerDefault = config.getInt("app_banner_default_resource_id", 0);
        int appBannerBackground = config.getInt("app_banner_background_resource_id", 0);
        String bannerType = config.getString("banner_type", "banner");

        // Remote config is read through the singleton's stored context, not the context passed for
        // the view.
        boolean customRefresh = RemoteConfigHelper.sharedInstance(this.context).boolForKey("ads_custom_refresh", false);

        Log.d(TAG, "Creating BannerAdView Admob (" + bannerName + "): " + admobId + " Max: " + maxId + " customRefresh: " + customRefresh);

        UniversalBannerAdView view = new UniversalBannerAdView(context);
        view.setName(bannerName);
        view.setTag(bannerTag);
        view.setBannerAdListener(this);
        view.setBannerType(bannerType);
        view.setAdMobAdUnitId(admobId);
        view.setMaxAdUnitId(maxId);
        view.setUseCustomRefresh(customRefresh);
        view.setAdBackground(appBannerBackground);
        view.setAppBannerImage(appBannerDefault);
        // The provider is copied at creation; a later provider switch in initMediation does not
        // reach banners already created here.
        view.setMediationProvider(currentProvider);

        return view;
    }

    // ---------------------------------------------
    // Utility Methods
    // ---------------------------------------------

    public String getAdVersions() {
        String alVersion = MaxUtils.getVersion();
        String goVersion = AdmobUtils.getVersion();
        String fbVersion = FacebookAdHelper.getVersion();
        return String.format(Locale.US, "al: %s go: %s fb: %s", alVersion, goVersion, fbVersion);
    }

    /**
     * Remote config wins whenever it contains the key, even with an empty value; otherwise the
     * merged init config is used, with "" when the key is absent.
     */
    public String getRemoteString(String name) {
        RemoteConfigHelper remote = RemoteConfigHelper.sharedInstance(context);
        if (remote.containsKey(name)) {
            return remote.stringForKey(name, "");
        }
        return config.getString(name, "");
    }

    /**
     * Only affects later calls to resolveBannerMediation; it does not start or switch an SDK by
     * itself.
     */
    public void setDefaultProvider(MediationProvider provider) {
        defaultProvider = provider;
    }

    // ---------------------------------------------
    // BannerAdListener Implementation
    // ---------------------------------------------

    @Override
    public void onBannerLoaded(BannerAdView bannerView) {
        Bundle analytics = new Bundle();
        analytics.putString("name", bannerView.getBannerName());
        analytics.putString("provider", bannerView.getMediationProviderName());
        TMAnalytics.logEvent("ad_banner_loaded", analytics);

        bannerLoadCount++;

        // The count is shared by all banners, so whichever banner brings it to the cap is disabled
        // and the count restarts. With ads_max 3, the third load overall disables that banner and
        // sets the count back to 0.
        if (maxAdsLimit > 0 && bannerLoadCount >= maxAdsLimit) {
            Log.i(TAG, "Max ads reached: " + bannerLoadCount);
            bannerView.disable();
            bannerLoadCount = 0;
        }
    }

    @Override
    public void onBannerFailed(BannerAdView bannerView, Bundle errorBundle) {
        Bundle analytics = new Bundle();
        analytics.putString("name", bannerView.getBannerName());
        analytics.putString("provider", bannerView.getMediationProviderName());
        // The error Bundle is flattened into one string for the event.
        analytics.putString("error", Utils.bundleToString(errorBundle));
        TMAnalytics.logEvent("ad_banner_failed", analytics);
    }

    @Override
    public void onBannerClicked(BannerAdView bannerView) {
        Bundle analytics = new Bundle();
        analytics.putString("name", bannerView.getBannerName());
        analytics.putString("provider", bannerView.getMediationProviderName());
        TMAnalytics.logEvent("ad_banner_clicked", analytics);
    }

    @Override
    public void onBannerExpanded(BannerAdView bannerView) {
        Bundle analytics = new Bundle();
        analytics.putString("name", bannerView.getBannerName());
        analytics.putString("provider", bannerView.getMediationProviderName());
        TMAnalytics.logEvent("ad_banner_expanded", analytics);
    }

    @Override
    public void onBannerCollapsed(BannerAdView bannerView) {
        Bundle analytics = new Bundle();
        analytics.putString("name", bannerView.getBannerName());
        analytics.putString("provider", bannerView.getMediationProviderName());
        TMAnalytics.logEvent("ad_banner_collapsed", analytics);
    }

    @Override
    public void onDefaultBannerClicked(BannerAdView bannerView) {
        Bundle analytics = new Bundle();
        // Logged under a fixed name rather than the banner's own name.
        analytics.putString("name", "AppDefaultBanner");
        analytics.putString("provider", bannerView.getMediationProviderName());
        TMAnalytics.logEvent("ad_default_clicked", analytics);

        // A registered click listener takes priority; otherwise the configured upgrade URL is
        // opened, and nothing happens if that URL is empty.
        if (clickListener != null) {
            clickListener.onClick(bannerView);
        } else {
            String upgradeUrl = config.getString("app_banner_upgrade_url", "");
            if (upgradeUrl != null && upgradeUrl.length() > 0) {
                Utils.openURL(context, upgradeUrl);
            }
        }
    }

    // ---------------------------------------------
    // Fullscreen Ads
    // ---------------------------------------------

    @Override
    public void showFullscreenAd() {
        // Shown on whichever activity AppContext reports as topmost.
        ConsentUtils.showFullscreenAd(AppContext.getTopActivity(), null);
    }

    @Override
    public boolean isFullscreenAdReady() {
        return ConsentUtils.isFullscreenAdReady(context);
    }
}
