/*
 * Drives the home screen. It wires the toolbar, drawer and navigation graph, routes drawer item
 * selections to engine or screen actions, and shows at most one startup prompt each time the app
 * launches or returns to the foreground. The startupHandled flag is shared across lifecycle
 * callbacks: handleStartupDialogs walks an ordered chain of checks and skips the rest once one
 * reports it showed something, while onAppEnteredBackground, onNewIntent and the alarm check also
 * write the flag. The activeDialog field keeps the reminder dialogs from stacking and is cleared
 * by their dismiss listeners. For paid Google builds a progress dialog plus a Timer bound a
 * purchase restore, and either refreshPurchaseStatus or the timeout ends it.
 */
package com.zenvira.whitenoise.app.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.zenvira.ads.AdController;
import com.zenvira.ads.BannerAdView;
import com.zenvira.library.AppRater;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.RatingFragmentActivity;
import com.zenvira.library.billing.GooglePurchaseHelper;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.library.utils.NotificationUtils;
import com.zenvira.library.utils.StorageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.app.navigation.NavigationActivity;
import com.zenvira.whitenoise.app.navigation.NavigationItem;
import com.zenvira.whitenoise.app.sleep.SleepActivity;
import com.zenvira.whitenoise.common.market.MarketDataHelper;
import com.zenvira.whitenoise.common.market.MarketDataReader;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.market.MarketEngine;
import com.zenvira.whitenoise.library.stats.StatsEngine;
import com.zenvira.whitenoise.lite.R;

import app.tracking.AppUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity responsible for displaying the main library screen.
 */
public abstract class HomeActivityBase extends NavigationActivity {
    /**
     * Shared app settings, assigned in onCreate; the methods that read it rely on onCreate having
     * run first.
     */
    private AppSettings preferences;

    /** Timer that limits how long a purchase restore may take. */
    private Timer restoreTimer;
    /** Progress dialog shown while purchases are being restored. */
    private ProgressDialog progressDialog;
    /** The startup alert that is currently displayed, if any. */
    private Dialog activeDialog = null;
    /**
     * True once something has shown a prompt or taken over the screen; each later check in
     * handleStartupDialogs is skipped while it is true, and onAppEnteredBackground resets it so
     * the next foreground runs the chain again.
     */
    private boolean startupHandled;
    /**
     * The single banner currently attached to the banner container, or null; showBannerAd replaces
     * it and hideBannerAd detaches it.
     */
    private BannerAdView bannerAd = null;

    public HomeActivityBase() {
    }

    /**
     * Shared click handler for the timer reminder's buttons. Only the neutral "don't show again"
     * button has an effect: it stores background_timer_ignore, so showBackgroundTimerReminder
     * later clears the reminder instead of showing it. The positive button just closes the dialog.
     */
    private void onBackgroundTimerDialogClick(final DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            preferences.setBooleanForKey("background_timer_ignore", true);
        }
    }

    /**
     * Clears activeDialog once the timer reminder closes, so the other startup checks are no
     * longer held back by it.
     */
    private void onBackgroundTimerDialogDismissed(final DialogInterface dialog) {
        activeDialog = null;
    }

    /**
     * Neutral stores background_restriction_ignore to suppress future reminders, and negative (the
     * Settings button) opens the app's system settings page. The positive Dismiss button only
     * closes the dialog.
     */
    private void onBackgroundRestrictionDialogClick(final DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            preferences.setBooleanForKey("background_restriction_ignore", true);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            Utils.showAppSystemSettings(this);
        }
    }

    private void onBackgroundRestrictionDialogDismissed(final DialogInterface dialog) {
        activeDialog = null;
    }

    /**
     * Frees activeDialog when the event reset notice closes, like the other dismiss listeners.
     */
    private void onEventResetDialogDismissed(final DialogInterface dialog) {
        activeDialog = null;
    }

    /**
     * Runs the startup checks in priority order. The first one that shows a prompt sets
     * startupHandled and the rest are skipped, so the user sees at most one per pass. This is
     * called from both onAppLaunched and onAppEnteredForeground.
     */
    private void handleStartupDialogs() {
        // Nothing to show while the app is disabled.
        if (isAppDisabled()) {
            return;
        }

        // getIntent reflects the most recent intent because onNewIntent calls setIntent.
        Intent intent = getIntent();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

        if (!startupHandled) {
            startupHandled = showHelpOnFirstRun();
        }
        if (!startupHandled) {
            startupHandled = handleDebugIntent(intent);
        }
        if (!startupHandled) {
            startupHandled = checkIntentForImport(intent);
        }
        // Unlike its neighbours, this check runs even when an earlier step already handled
        // startup, and it can only set the flag, never clear it.
        if (NotificationUtils.handleLinkNotification(this, intent)) {
            startupHandled = true;
        }
        if (!startupHandled && intent.hasExtra("show_details")) {
            boolean showDetails = intent.getBooleanExtra("show_details", false);
            // The extra is removed before acting so the same intent cannot reopen the details
            // dialog on a later foreground pass; a false value is consumed without showing
            // anything.
            intent.removeExtra("show_details");
            if (showDetails) {
                SoundScene scene = engine.getPlayItem().scene();
                AppUtils.showBeldeTorAsDialog(this, scene);
                startupHandled = true;
            }
        }
        // Check if we need to show the background restriction reminder dialog.
        if (!startupHandled) {
            startupHandled = showBackgroundRestrictionReminder();
        }
        // Check if we need to show the background timer reminder dialog.
        if (!startupHandled) {
            startupHandled = showBackgroundTimerReminder();
        }
        if (!startupHandled) {
            startupHandled = showEventResetDialog();
        }
        // Check if it is time to show stat rating dialog for a cast session.
        if (!startupHandled) {
            PreferenceStore store = PreferenceStore.defaultStore(this);
            // The stored value is an event key. The rating dialog appears only if that event has
            // no rating yet (rating 0), and the key is removed either way, so the request is made
            // at most once.
            if (store.contains("ask_stat_rating")) {
                String key = store.getString("ask_stat_rating", "");
                WNStatsData data = WhiteNoiseDB.sharedInstance().getEventsByKey(key);
                if (data.rating == 0) {
                    startupHandled = StatsEngine.showStatRatingDialog(this, data);
                }
                store.remove("ask_stat_rating");
            }
        }
        // Check if it is time to show a post card of the latest in-app post.
        if (!startupHandled) {
            startupHandled = AppUtils.showLatestPostOrUpdate(this, false);
        }
        // The market update request runs only when no prompt was shown. It does not set
        // startupHandled, so the upload notice below can still appear in the same pass.
        if (!startupHandled) {
            if (preferences.isMarketEngineEnabled()) {
                Log.d("WhiteNoiseActivity", "Checking if Market engine needs to update, MarketEngine is enabled.");
                MarketEngine marketEngine = MarketEngine.sharedInstance(this);
                if (marketEngine.shouldRequestUpdate()) {
                    marketEngine.requestUpdate();
                }
            } else {
                Log.d("WhiteNoiseActivity", "Ignoring MarketEngine update, MarketEngine is disabled or user is from PlayPass.");
            }
        }

        if (!startupHandled) {
            // labelId stays 0 unless a message is chosen below, and that decides whether a dialog
            // is built.
            int labelId = 0;
            boolean enabled = engine.isMarketUploadEnabled();
            boolean installed = Utils.isMarketInstalled(this);

            if (enabled && installed) {
                boolean mixShown = preferences.getBooleanForKey("upload_mix_shown", false);
                boolean soundShown = preferences.getBooleanForKey("upload_sound_shown", false);
                MarketDataHelper helper = MarketDataReader.getLoginData();
                boolean enableSounds = helper.isUploadSoundEnabled();
                boolean enableMixes = helper.isUploadMixEnabled();

                // Each shown flag is set as its message is chosen, so every upload notice appears
                // once. Example: with both uploads enabled and neither shown, the combined message
                // is used and both flags are set. If only upload_sound_shown is already true, the
                // first two branches fail and the mixes message is chosen.
                if (enableSounds && enableMixes && !mixShown && !soundShown) {
                    labelId = R.string.upload_sounds_and_mixes_message;
                    preferences.setBooleanForKey("upload_mix_shown", true);
                    preferences.setBooleanForKey("upload_sound_shown", true);
                }
                else if (enableSounds && !soundShown) {
                    labelId = R.string.upload_sounds_message;
                    preferences.setBooleanForKey("upload_sound_shown", true);
                }
                else if (enableMixes && !mixShown) {
                    labelId = R.string.upload_mixes_message;
                    preferences.setBooleanForKey("upload_mix_shown", true);
                }

                if (labelId != 0) {
                    startupHandled = true;
                    // This dialog is not stored in activeDialog, so it never holds back the
                    // reminder checks on a later pass.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.upload_title);
                    builder.setMessage(labelId);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.create().show();
                }
            }
        }

        // Check if we should try showing the app rater dialog.
        AppRater rater = AppRater.sharedInstance(this);
        // An app-rater event is recorded on every pass; the flag passed is true only when no other
        // prompt was shown in this pass.
        rater.recordEvent(this, !startupHandled);
    }

    /**
     * Falls back to white when the play item has no scene. Any exception while resolving the
     * colour is logged and swallowed, so refreshView still completes.
     */
    private void updateTintColor()
    {
        try {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
            SoundScene scene = engine.getPlayItem().scene();
            int tintColor = scene != null ? SoundInfoUtils.getTintColorForScene(this, scene) : Color.WHITE;
            setStatusBarTintColor(tintColor);
        } catch (Exception e) {
            Log.e("WhiteNoiseActivity", "Error setting tint color: " + e.getMessage());
        }
    }

    /**
     * Copies the stored enabled state into the shared AppRater; onCreate calls this after
     * preferences is assigned.
     */
    private void updateAppRaterState() {
        AppRater rater = AppRater.sharedInstance(this);
        rater.setEnabled(preferences.isAppRaterEnabled());
    }

    /**
     * Links the toolbar, drawer and navigation graph. If any of the three is missing, it logs and
     * returns before registering the destination listener, so the drawer lock then never follows
     * navigation.
     */
    private void setupNavController() {
        final DrawerLayout navDrawer = findViewById(R.id.drawer_layout);
        final Toolbar toolBar = findViewById(R.id.toolbar);
        final NavController navController = NavHelper.findNavController(this, R.id.nav_host_fragment);

        if (navDrawer == null ||
            toolBar == null ||
            navController == null) {
            Log.e("WhiteNoiseActivity", "Failed to setup navigation controller. Drawer, Toolbar, or Navigation Graph is not setup correctly.");
            return;
        }

        // Only nav_home is a top-level destination: there the toolbar shows the drawer icon, and
        // on every other destination it shows the up arrow.
        final int[] topLevelFragments = {
                R.id.nav_home
        };

        // The fallback listener returning true reports the up action as handled whenever the
        // controller cannot navigate up itself.
        final AppBarConfiguration configuration = new AppBarConfiguration.Builder(topLevelFragments)
                .setOpenableLayout(navDrawer)
                .setFallbackOnNavigateUpListener(() -> true)
                .build();

        // Every destination change goes to onDestinationChanged, which locks or unlocks the
        // drawer.
        navController.addOnDestinationChangedListener(this::onDestinationChanged);
        NavigationUI.setupWithNavController(toolBar, navController, configuration);
    }

    /**
     * Returns true when the reminder is shown, or when another dialog is already open; in that
     * case the flag is kept, so the reminder waits for a later pass. The flag is cleared after
     * showing, and also when the user earlier chose "don't show again", which returns false.
     */
    private boolean showBackgroundTimerReminder() {
        boolean show = preferences.getBooleanForKey("background_timer_reminder", false);
        if (show) {
            boolean ignore = preferences.getBooleanForKey("background_timer_ignore", false);
            if (ignore) {
                // User wants to ignore further background timer warnings.
                Log.d("WhiteNoiseActivity", "User wants to ignore background timer warnings.");
                preferences.setBooleanForKey("background_timer_reminder", false);
                show = false;
            } else {

                // If we are already showing a dialog, don't show another.
                if (activeDialog != null) {
                    Log.d("WhiteNoiseActivity", "Ignoring background audio dialog: already displaying alert dialog.");
                    return true;
                }

                DialogInterface.OnClickListener listener = this::onBackgroundTimerDialogClick;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.background_timer_title);
                builder.setMessage(R.string.background_timer_message);
                builder.setPositiveButton(R.string.dismiss, listener);
                builder.setNeutralButton(R.string.dont_show_again, listener);
                builder.setCancelable(false);
                // Stored in activeDialog so the other reminder checks defer while it is open.
                // Because it is not cancelable, it closes only through one of its buttons.
                activeDialog = builder.create();
                activeDialog.setOnDismissListener(this::onBackgroundTimerDialogDismissed);
                activeDialog.show();
                preferences.setBooleanForKey("background_timer_reminder", false);
            }
        }
        return show;
    }

    /**
     * The dialog is shown only when the system reports the app as background restricted and the
     * reminder flag is set. The method returns the flag's value after the check. The flag is
     * cleared when the dialog is shown or when the user earlier chose "don't show again". While
     * another dialog is open, it returns true and leaves the flag for a later pass.
     */
    private boolean showBackgroundRestrictionReminder() {
        boolean restrictionReminder = preferences.getBooleanForKey("background_restriction_reminder", false);
        if (Utils.isBackgroundRestricted(this) && restrictionReminder) {
            boolean ignore = preferences.getBooleanForKey("background_restriction_ignore", false);
            if (ignore) {
                // User wants to ignore further background restriction warnings.
                Log.i("WhiteNoiseActivity", "User wants to ignore background restriction warning.");
                preferences.setBooleanForKey("background_restriction_reminder", false);
                restrictionReminder = false;
            }
            else {
                // If we are already showing a dialog, don't show another.
                if (activeDialog != null) {
                    Log.d("WhiteNoiseActivity", "Ignoring background restriction dialog: already displaying alert dialog.");
                    return true;
                }

                DialogInterface.OnClickListener listener = this::onBackgroundRestrictionDialogClick;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.background_restriction_title);
                builder.setMessage(R.string.background_restriction_message);
                builder.setPositiveButton(R.string.dismiss, listener);
                builder.setNegativeButton(R.string.settings, listener);
                builder.setNeutralButton(R.string.dont_show_again, listener);
                builder.setCancelable(false);
                activeDialog = builder.create();
                activeDialog.setOnDismissListener(this::onBackgroundRestrictionDialogDismissed);
                activeDialog.show();
                // Cleared after showing, so the reminder appears once each time the flag is
                // raised.
                preferences.setBooleanForKey("background_restriction_reminder", false);
            }
        }

        return restrictionReminder;
    }

    /**
     * Shows a one-time notice when event_reset is set, then clears the flag. While another dialog
     * is open, it returns true and keeps the flag for a later pass.
     */
    private boolean showEventResetDialog() {
        AppSettings settings = AppSettings.sharedInstance(this);
        boolean eventReset = settings.getBooleanForKey("event_reset", false);
        if (eventReset) {
            // If we are already showing a dialog, don't show another.
            if (activeDialog != null) {
                Log.d("WhiteNoiseActivity", "Ignoring event reset dialog: already displaying alert dialog.");
                return true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.event_reset_title));
            builder.setMessage(getString(R.string.event_reset_message));
            builder.setPositiveButton(R.string.ok, null);
            builder.setCancelable(false);
            activeDialog = builder.create();
            activeDialog.setOnDismissListener(this::onEventResetDialogDismissed);
            activeDialog.show();
            settings.setBooleanForKey("event_reset", false);
        }
        return eventReset;
    }

    /**
     * Marks help as displayed, calls AppUtils.openSettings and returns true when the engine
     * reports a major upgrade, a new install, or an upgrade for which help was neither displayed
     * nor disabled. Otherwise it returns false. Being first in the chain, it takes priority over
     * the later prompts.
     */
    private boolean showHelpOnFirstRun() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

        boolean helpDisplayed = preferences.getBooleanForKey("help_displayed", false);
        boolean helpDisabled = preferences.getBooleanForKey("help_disabled", false);

        boolean newInstall = false;
        boolean upgradeInstall = engine.isUpgradedMajor();

        if (((engine.isUpgraded() && (!helpDisplayed && !helpDisabled)) || engine.isNewInstall()) && !newInstall) {
            newInstall = true;
        }

        if (!upgradeInstall && !newInstall) {
            return false;
        }

        // Set before opening the screen, so the upgrade-without-help branch cannot trigger again
        // on the next pass.
        preferences.setBooleanForKey("help_displayed", true);
        AppUtils.openSettings(this);
        return true;
    }

    /**
     * Only paid Google builds show this. Any earlier progress dialog is dismissed first, which
     * also cancels its timer. Then a fresh non-cancelable spinner is shown and a 20 second timeout
     * is started; refreshPurchaseStatus or that timeout dismisses it.
     */
    private void showPurchaseRestoreProgress() {
        if (Utils.isFreeVersion(this)) {
            return;
        }

        if (Utils.isGoogle()) {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.restoring_purchases));
            progressDialog.setCancelable(false);
            progressDialog.show();
            startRestoreTimeout(20);
        }
    }

    /**
     * Opens SleepActivity when an alarm is sounding, unless it is already the top activity, and
     * marks startup as handled so no startup prompt covers it. The flags bring an existing
     * instance forward rather than stacking a second copy.
     */
    private void showSleepIfAlarmPlaying() {
        // Show the alarm screen if an alarm is playing.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

        if (engine.isAlarmPlaying() && getApplication() instanceof CoreApp) {
            if (!(AppContext.getTopActivity() instanceof SleepActivity)) {
                startupHandled = true;
                Intent intent = new Intent();
                intent.setClass(this, SleepActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * Replaces any running timeout with a new Timer. A non-positive value falls back to 20
     * seconds, and the delay is in milliseconds, so 20 becomes 20 * 1000L = 20000 ms. The long
     * multiplier keeps large second counts from overflowing int.
     */
    private void startRestoreTimeout(int seconds) {
        if (Utils.isFreeVersion(this)) {
            return;
        }

        if (Utils.isGoogle()) {
            if (seconds <= 0) {
                seconds = 20;
            }

            cancelRestoreTimeout();
            restoreTimer = new Timer();
            restoreTimer.schedule(new TimerTask() {
                private void showTimeoutDialog() {
                    dismissProgressFromTask(HomeActivityBase.this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivityBase.this);
                    builder.setTitle(HomeActivityBase.this.getString(R.string.restore_timeout_title));
                    builder.setMessage(HomeActivityBase.this.getString(R.string.restore_timeout_message));
                    builder.setPositiveButton(R.string.ok, null);
                    builder.create().show();
                }
                @Override
                public void run() {
                    // run() executes on the Timer's background thread, so the dialog work is
                    // posted to the UI thread. showTimeoutDialog first dismisses the progress
                    // dialog, which also cancels this timer, then shows the timeout alert.
                    runOnUiThread(this::showTimeoutDialog);
                }
            }, seconds * 1000L);
        }
    }

    /**
     * Starts the launcher intent and returns true only when the engine is uninitialized and such
     * an intent exists. Otherwise the home screen carries on and false is returned; onStart uses
     * the result to skip the alarm check.
     */
    private boolean redirectToLauncherIfUninitialized() {
        // If the engine is uninitialized, redirect to splash screen.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (!engine.isInitialized()) {
            Intent intent = Utils.getLauncherIntent(this);
            if (intent != null) {
                Log.w("WhiteNoiseActivity", "Engine is not initialized while showing MainActivity! Launching SplashActivity...");
                startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Stops and drops the timer. A cancelled Timer cannot schedule new tasks, which is why
     * startRestoreTimeout creates a new one each time.
     */
    private void cancelRestoreTimeout() {
        if (Utils.isFreeVersion(this)) {
            return;
        }

        if (Utils.isGoogle()) {
            if (restoreTimer != null) {
                restoreTimer.cancel();
                restoreTimer = null;
            }
        }
    }

    /**
     * Static entry point that the timer task's UI-thread callback uses to reach the private
     * dismiss method.
     */
    static void dismissProgressFromTask(HomeActivityBase activity) {
        activity.dismissProgressDialog();
    }

    /**
     * Cancels the timeout first, so a restore that finished never later produces the timeout
     * alert, then dismisses the dialog. Exceptions thrown by dismiss are ignored.
     */
    private void dismissProgressDialog() {
        if (Utils.isFreeVersion(this)) {
            return;
        }

        if (Utils.isGoogle()) {
            cancelRestoreTimeout();
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) {
                // Ignore failures dismissing the dialog.
            }
        }
    }

    /**
     * Looks up banner_container inside main_content. It returns null when either view is absent,
     * and callers treat null as nothing to do.
     */
    private ViewGroup getBannerContainer() {
        final View rootView = findViewById(R.id.main_content);
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(R.id.banner_container);
    }

    /**
     * Prefers the nav host's child fragments, where destination fragments live, and falls back to
     * the activity's own fragments when there is no nav host. The raw List makes callers check
     * each element's type.
     */
    private List getChildFragments() {
        final FragmentManager manager = getSupportFragmentManager();
        final Fragment navFragment = manager.findFragmentById(R.id.nav_host_fragment);
        if (navFragment != null) {
            return navFragment.getChildFragmentManager().getFragments();
        }
        return manager.getFragments();
    }

    /**
     * The drawer can be opened only on nav_home; every other destination locks it.
     */
    private void onDestinationChanged(
            final NavController controller,
            final NavDestination destination,
            final Bundle args) {
        if (destination.getId() == R.id.nav_home) {
            unlockDrawer();
        }
        else {
            lockDrawer();
        }
    }

    /**
     * Detaches and forgets the current banner, then hides the container; with no banner it only
     * hides the container.
     */
    public void hideBannerAd() {
        if (bannerAd != null) {
            bannerAd.removeFromParent();
            bannerAd = null;
        }

        final View bannerContainer = getBannerContainer();
        if (bannerContainer == null) {
            return;
        }

        bannerContainer.setVisibility(View.GONE);
    }

    /**
     * Any previous banner is removed first, so at most one is attached. Nothing is shown when the
     * container or ad controller is missing or createBanner returns null, and the container then
     * stays hidden by hideBannerAd.
     */
    public void showBannerAd(String adCategory) {
        hideBannerAd();

        final ViewGroup viewGroup = getBannerContainer();
        if (viewGroup != null) {
            AdController controller = AppContext.getAdController();
            if (controller == null) {
                return;
            }

            bannerAd = controller.createBanner(this, adCategory);
            if (bannerAd != null) {
                bannerAd.setAppBannerEnabled(true);
                // Layout is adjusted against the container before attaching. The container becomes
                // visible only once a banner exists, and loading starts last, after attachment.
                bannerAd.adjustViewAfterLayout(viewGroup);
                viewGroup.addView(bannerAd);
                viewGroup.setVisibility(View.VISIBLE);
                bannerAd.loadNow();
            }
        }
    }

    @Override
    protected void onDrawerClosed() {
        super.onDrawerClosed();
        // Tells every BaseWhiteNoiseFragment among the current child fragments that the host is
        // visible again; onDrawerOpened sends the matching hidden signal.
        final List fragments = getChildFragments();
        for (Object o : fragments) {
            if (o instanceof BaseWhiteNoiseFragment) {
                BaseWhiteNoiseFragment hostFragment = (BaseWhiteNoiseFragment) o;
                hostFragment.onHostVisible();
            }
        }
    }

    @Override
    protected void onDrawerOpened() {
        super.onDrawerOpened();
        final List fragments = getChildFragments();
        for (Object o : fragments) {
            if (o instanceof BaseWhiteNoiseFragment) {
                BaseWhiteNoiseFragment hostFragment = (BaseWhiteNoiseFragment) o;
                hostFragment.onHostHidden();
            }
        }
    }

    /**
     * Maps the drawer item identifier to an action and logs a matching analytics event. The four
     * group items switch the engine's group, passing the current playing state. The other items
     * open screens, dialogs or URLs, and a null item or unknown identifier does nothing.
     */
    @Override
    public void onItemSelected(NavigationItem item) {
        if (item != null) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
            boolean playing = engine.isPlaying();
            if (item.identifier.equalsIgnoreCase("SOUNDS")) {
                engine.changeGroupId("sounds", null, playing, null);
                TMAnalytics.logEvent("ui_action", "category_button_press", "category_sound_button");
            } else if (item.identifier.equalsIgnoreCase("MIXES")) {
                engine.changeGroupId("mixes", null, playing, null);
                TMAnalytics.logEvent("ui_action", "category_button_press", "category_mix_button");
            } else if (item.identifier.equalsIgnoreCase("FAVORITES")) {
                engine.changeGroupId("favorites", null, playing, null);
                TMAnalytics.logEvent("ui_action", "category_button_press", "category_favorite_button");
            } else if (item.identifier.equalsIgnoreCase("PLAYLIST")) {
                engine.changeGroupId("playlist", null, playing, null);
                TMAnalytics.logEvent("ui_action", "category_button_press", "category_playlist_button");
            } else if (item.identifier.equalsIgnoreCase("CREATE")) {
                AppUtils.showAddDialog(this, false);
                TMAnalytics.logEvent("ui_action", "button_press", "add_button");
            } else if (item.identifier.equalsIgnoreCase("DOWNLOAD")) {
                AppUtils.openDownloadMarket(this);
                TMAnalytics.logEvent("ui_action", "button_press", "market_button");
            } else if (item.identifier.equalsIgnoreCase("CATALOG")) {
                AppUtils.openActiveList(this);
                TMAnalytics.logEvent("ui_action", "button_press", "catalog_button");
            } else if (item.identifier.equalsIgnoreCase("TIMERS")) {
                AppUtils.openPreferences(this);
                TMAnalytics.logEvent("ui_action", "button_press", "timer_button");
            } else if (item.identifier.equalsIgnoreCase("SLEEP")) {
                AppUtils.openRecordings(this);
                TMAnalytics.logEvent("ui_action", "button_press", "sleep_button");
            } else if (item.identifier.equals("STATS")) {
                AppUtils.openAbout(this);
                TMAnalytics.logEvent("ui_action", "button_press", "stats_button");
            } else if (item.identifier.equalsIgnoreCase("POSTCARD")) {
                AppUtils.showPostcard(this, false);
                TMAnalytics.logEvent("ui_action", "button_press", "postcard_button");
            } else if (item.identifier.equalsIgnoreCase("NEWS")) {
                Utils.openURL(this, "https://www.company.example/blog", true);
                TMAnalytics.logEvent("ui_action", "button_press", "news_button");
            } else if (item.identifier.equalsIgnoreCase("SETTINGS")) {
                AppUtils.openLibrary(this);
                TMAnalytics.logEvent("ui_action", "button_press", "settings_button");
            } else if (item.identifier.equalsIgnoreCase("FOOTER")) {
                // The footer opens its URL only when one is set, then stores it as footerLastUrl
                // and clears the item's highlight. The analytics event is logged even when there
                // is no URL.
                if (item.url != null && item.url.length() > 0) {
                    Utils.openURL(this, item.url);
                    preferences.setStringForKey("footerLastUrl", item.url);
                    item.highlighted = false;
                }
                TMAnalytics.logEvent("ui_action", "button_press", "footer_button");
            } else if (item.identifier.equalsIgnoreCase("UPGRADE")) {
                Utils.openURL(this, Utils.getAppUpgradeUrl(this));
                TMAnalytics.logEvent("ui_action", "button_press", "upgrade_button");
            }
        }
    }

    /* (non-Javadoc)
     * @see androidx.fragment.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If StorageUtils consumes the result, the method returns at once and the superclass never
        // sees it.
        if (StorageUtils.onActivityResult(this, requestCode, resultCode, data)) {
            return;
        }

        // A rating returned with RESULT_CANCELED is still logged when positive; zero or missing
        // ratings are ignored.
        if (requestCode == RatingFragmentActivity.RATING_REQUEST_CODE && resultCode == RESULT_CANCELED) {
            if (data != null && data.hasExtra("rating")) {
                int rating = data.getIntExtra("rating", 0);
                if (rating > 0) {
                    TMAnalytics.logEvent("apprater", "rating", rating);
                }
            }
        }

        // A result returned from the post card.
        if (requestCode == 2000 && resultCode == RESULT_OK) {
            // A missing data intent returns early, which also skips the purchase handling and the
            // superclass call below.
            if (data == null) {
                Log.e("WhiteNoiseActivity", "Ignoring invalid response from post card (no data).");
                return;
            }

            // Both extras must be present. post.news selects Utils.openURL; otherwise the same
            // string goes to Utils.openMarket.
            if (data.hasExtra("post.url") && data.hasExtra("post.news")) {
                String postUrl = data.getStringExtra("post.url");
                boolean postNews = data.getBooleanExtra("post.news", false);
                if (postNews) {
                    Utils.openURL(this, postUrl);
                } else {
                    Utils.openMarket(this, postUrl);
                }
            }
        }

        // Purchase handling runs only for paid Google builds. Request code 2000 is shared with the
        // post card, but RESULT_OK is -1 on Android, so result codes 1 and 2 never reach the post
        // card branch. Code 1 starts a restore with its progress dialog, and code 2 buys the
        // product whose SKU is stored in the iap_generator_sku string resource.
        if (Utils.isGoogle() && !Utils.isFreeVersion(this)) {
            final PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(this);
            // A null helper returns early, skipping super.onActivityResult.
            if (helper == null) {
                return;
            }

            if (requestCode == 2000) {
                if (1 == resultCode) {
                    showPurchaseRestoreProgress();
                    helper.restoreAppStorePurchases();
                } else if (2 == resultCode) {
                    // The resource is resolved by name at run time; an id of 0 means no such
                    // string exists and the purchase is skipped.
                    int skuId = getResources().getIdentifier("iap_generator_sku", "string", getPackageName());
                    if (skuId != 0) {
                        String sku = getString(skuId);
                        helper.purchaseAppStoreProduct(this, sku);

                    }
                }
            }
            // Runs for every result in paid Google builds, so a completed restore is also picked
            // up here.
            refreshPurchaseStatus();
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAppEnteredBackground() {
        // Keeps startupHandled only while a reminder dialog is still open; otherwise the whole
        // chain runs again on the next foreground.
        startupHandled = activeDialog != null;
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (engine.isPlaying()) {
            // Playing while going to the background raises the reminder shown at the next foreground.
            preferences.setBooleanForKey("background_timer_reminder", true);
        }
        super.onAppEnteredBackground();
    }

    @Override
    public void onAppEnteredForeground() {
        super.onAppEnteredForeground();
        // Startup checks run only after the superclass has processed the foreground event.
        handleStartupDialogs();
    }

    @Override
    public void onAppLaunched() {
        super.onAppLaunched();
        handleStartupDialogs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before the toolbar and banner container are looked
        // up, and preferences must be assigned before updateAppRaterState reads it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        EdgeUtils.enableEdgeToEdge(this, 0);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            EdgeUtils.setSafePadding(toolbar, 7, true);
        }

       final ViewGroup group = getBannerContainer();
       if (group != null) {
           // The banner container gets an extra bottom inset of 20 passed through
           // Utils.getPixelsForDensity and rounded to whole pixels.
           EdgeUtils.setSafePadding(group, 13, true, 0,
                   Insets.of(0, 0, 0, Math.round(Utils.getPixelsForDensity(this, 20f))));
       }

        preferences = AppSettings.sharedInstance(this);

        setupNavigation();
        setupNavController();

        updateAppRaterState();
    }

    @Override
    public void onDestroy() {
        // Removes the banner and closes the progress dialog, which also cancels the restore timer,
        // so its task cannot post a dialog to this finished activity.
        hideBannerAd();
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // First, allow any fragment handlers to intercept/process events first.
        List list = getChildFragments();
        // Every BaseWhiteNoiseFragment receives the key. Calling the fragment before "|| handled"
        // keeps short-circuiting from skipping later fragments once one has handled it, and if any
        // fragment handled it the key is consumed.
        if (list != null && list.size() > 0) {
            boolean handled = false;
            for (int i = 0; i < list.size(); i++) {
                Object o = list.get(i);
                if (o instanceof BaseWhiteNoiseFragment) {
                    BaseWhiteNoiseFragment f = (BaseWhiteNoiseFragment) o;
                    handled = f.onKeyDownHandled(keyCode, event) || handled;
                }
            }

            if (handled) {
                return true;
            }
        }

        // Back first closes an open post card, then a showing SleepActivity; only when neither
        // applies does it fall through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AppUtils.dismissPostCard()) {
                return true;
            }
            if (SleepActivity.isShowing) {
                AppUtils.finishSleepActivity();
                return true;
            }
        }

        // Volume keys that no fragment handled are always consumed here and routed to AppUtils, so
        // they never reach super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            AppUtils.increaseVolume(true);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AppUtils.decreaseVolume(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so the next handleStartupDialogs pass
        // reads it too. startupHandled is overwritten with this intent's result rather than
        // combined with the earlier value.
        setIntent(intent);

        startupHandled = handleDebugIntent(intent);
        if (!startupHandled) {
            startupHandled = checkIntentForImport(intent);
        }
        if (!startupHandled) {
            startupHandled = NotificationUtils.handleLinkNotification(this, intent);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The banner is disabled while paused and re-enabled in onResume; both steps are skipped
        // when no banner exists.
        if (bannerAd != null) {
            bannerAd.disable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.enable();
        }
    }

    @Override
    public void onStart() {
        // Purchases and the view are refreshed on every start. Then the screen_lock setting is
        // applied: false, the default, keeps the screen on, and true lets it turn off.
        super.onStart();
        refreshPurchaseStatus();
        refreshView();

        // Determine if screen lock is enabled (keep_screen_on).
        if (!preferences.getBooleanForKey("screen_lock", false)) {
            Log.d("WhiteNoiseActivity", "Screen Lock disabled - adding keep_screen_on flag.");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            Log.d("WhiteNoiseActivity", "Screen Lock enabled - removing keep_screen_on flag.");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Redirect to splash screen if engine is uninitialized.
        if (!redirectToLauncherIfUninitialized()) {
            // The alarm check runs only when no redirect to the launcher happened.
            showSleepIfAlarmPlaying();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes first to any enabled back callback, then to the nav controller, and only then to
        // the superclass. Whichever earlier step acts returns true.
        final OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        if (dispatcher != null) {
            if (dispatcher.hasEnabledCallbacks()) {
                dispatcher.onBackPressed();
                return true;
            }
        }

        NavController controller = NavHelper.findNavController(this, R.id.nav_host_fragment);
        if (controller != null) {
            if (controller.navigateUp()) {
                return true;
            }
        }

        return super.onSupportNavigateUp();
    }

    @Override
    public void refreshPurchaseStatus() {
        // After the superclass refresh, paid Google builds check whether a restore started here
        // has finished. The alert appears only while the progress dialog exists and the helper
        // reports updated purchases, and clearPurchasesUpdated keeps it from appearing twice. For
        // example, 3 restored purchases put 3 into the format string.
        super.refreshPurchaseStatus();

        if (Utils.isGoogle() && !Utils.isFreeVersion(this)) {
            final PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(this);
            // Show a message that google play is done upgrading
            if (progressDialog != null && helper.isPurchasesUpdated()) {

                dismissProgressDialog();
                helper.clearPurchasesUpdated();

                int itemsRestored = helper.getPurchasesCount();
                String message = String.format(getString(R.string.purchases_restored_format), itemsRestored);
                Utils.showAlert(this, getString(R.string.purchases_restored_title), message);
            }
        }
    }



    @Override
    public void refreshView() {
        // Adds the status bar tint update after the superclass refresh, so the tint follows the
        // current play item's scene.
        super.refreshView();
        updateTintColor();
    }

    /**
     * Handles the debug "rate" command carried in the intent's data URI,
     * which readies the app rater and records an event for it.
     *
     * @param intent the intent to query for debug check.
     * @return true if the intent contained the debug command.
     */
    protected boolean handleDebugIntent(Intent intent) {
        // A null intent or a missing data URI returns false without touching the app rater.
        if (intent == null) {
            return false;
        }

        final Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }

        // The first two entries of the parsed command are used as category and command; only
        // debug/rate is acted on, matched without regard to case.
        final String[] data = Utils.parseCommand(uri);
        final String category = data[0];
        final String command = data[1];

        boolean handled = false;

        if (category.equalsIgnoreCase("debug") && command.equalsIgnoreCase("rate")) {
            AppRater rater = AppRater.sharedInstance(this);
            rater.setReadyToRate();
            rater.recordEvent(this, true);
            handled = true;
            // The data is cleared, so handleStartupDialogs does not run the command again when it
            // re-reads the same intent.
            intent.setData(null);
        }

        return handled;
    }
}
