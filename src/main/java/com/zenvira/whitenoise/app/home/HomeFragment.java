/*
 * Runs the main playback screen: a swipeable pager of scenes kept in step with the shared
 * WhiteNoiseEngine, play, next, prev, favorite and info buttons, a volume slider, a panel of
 * scheduled events, toolbar badges and an optional banner ad. refreshView is the central redraw:
 * it reads the engine's current play item, sets button and empty-state content, then syncs the
 * pager, tints and event panel. Sync runs both ways: syncPagerWithEngine reloads or moves the
 * pager to match the engine, and the page callback calls syncEngineToPager once the pager settles
 * so a swipe changes the engine's scene. All views live in a HomeViews holder that is null when
 * there is no view and is rebuilt inside a permanent FrameLayout on configuration changes, so most
 * methods return early on null. An auto-sleep timer on a main-looper handler is reset by user
 * interaction, cancelled on pause, and calls fadeInSleepView when it fires.
 */
package com.zenvira.whitenoise.app.home;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.zenvira.ads.BannerAdView;
import com.zenvira.library.AppRater;
import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.ThemedImageButton;
import com.zenvira.library.views.carousel.CarouselAdapter;
import com.zenvira.whitenoise.app.WNToolbar;
import com.zenvira.whitenoise.app.shared.TabSelector;
import com.zenvira.whitenoise.app.sleep.SleepActivity;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.events.EventScheduler;
import com.zenvira.whitenoise.library.market.MarketEngine;
import com.zenvira.whitenoise.lite.R;
import com.zenvira.whitenoise.recorder.RecorderActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.tracking.AppUtils;

public class HomeFragment extends BaseWhiteNoiseFragment {
    private static final String TAG = "HomeFragment";

    /**
     * Created in setupViews only when the layout has an ad_container; enabled and disabled with
     * resume, pause and host visibility, and dropped on view destruction or a configuration
     * change.
     */
    private BannerAdView adBanner;
    /**
     * Non-null exactly while registered, from onStart to onStop; the null check stops a second
     * registration.
     */
    private SystemSettingsObserver settingsObserver;
    /**
     * Null before onCreateView, after onDestroyView and briefly during a configuration rebuild;
     * every method that touches views checks it first.
     */
    private HomeViews views;
    /**
     * Non-null only while registered with LocalBroadcastManager; never created when
     * AppUtils.isNboUser() is true.
     */
    private PostReceiver postReceiver;
    /**
     * Built by setupViews and shared by the root and pager touch listeners, so both see the same
     * tap and double-tap detection.
     */
    private GestureDetector gestureDetector;
    /**
     * Written on the background thread by checkNewImports, read by the completion callback to set
     * the toolbar badge, and cleared after ACTION_MANAGE passes it on.
     */
    private boolean hasNewImports = false;
    /**
     * Together with handler, marks a pending auto-sleep timer: both are set in scheduleAutoSleep
     * and both cleared in cancelAutoSleep, and every check requires both to be non-null.
     */
    private Runnable autoSleepRunnable;
    private Handler handler;

    /**
     * Runs off the main thread inside BackgroundTask; it only stores the flag, and the toolbar is
     * updated later in the completion callback.
     */
    private void checkNewImports() {
        hasNewImports = WhiteNoiseShare.hasNewImportsAvailable(CoreApp.getApp());
    }

    // Callback when animation is running while toggling the event panel visibility
    private void onRotationAnimated(ValueAnimator animation) {

        // The cast to Float holds because animateRotation builds this animator with ofFloat.
        Float rotation = (Float) animation.getAnimatedValue();

        views.panelChevron.setRotationX(rotation);
    }

    // Finds any news sounds and displays a badge in the toolbar if needed.
    private void loadNewImportsAsync() {

        // The callback re-checks views because the view may have been destroyed or rebuilt while
        // the check ran in the background.
        BackgroundTask.run(this::checkNewImports, new BackgroundTask.Callback() {
            @Override
            public void onTaskCompleted() {
                if(views != null) {
                    views.toolbar.setThirdBadgeVisible(hasNewImports);
                }
            }
        });
    }

    private void animatePanelMargin(RelativeLayout.LayoutParams layoutParams, ValueAnimator animation) {

        // The cast to Integer holds because togglePanel builds this animator with ofInt.
        Integer value = (Integer) animation.getAnimatedValue();
        layoutParams.setMargins(0, value, 0, 0);
        // The params object is set back on the panel so the changed margin takes effect; editing
        // the margins alone would not request a new layout.
        views.eventPanel.setLayoutParams(layoutParams);
    }

    /**
     * Flips panelExpanded, then animates the panel's top margin over 200 ms from its current value
     * to minMargin when the panel becomes expanded or to 0 when it collapses. With one event
     * minMargin is 0, so the margin animation moves nothing and only the chevron turns.
     */
    private void togglePanel(RelativeLayout.LayoutParams layoutParams, int minMargin, View view) {

        if (views == null) {
            return;
        }

        // The flag changes before the chevron animation starts, because animateRotation picks its
        // target from panelExpanded.
        boolean expanding = !views.panelExpanded;
        views.panelExpanded = expanding;

        ValueAnimator animator = ValueAnimator.ofInt(
                layoutParams.topMargin,
                expanding ? minMargin : 0);

        animator.setDuration(200);
        animator.addUpdateListener(animation -> animatePanelMargin(layoutParams, animation));
        animator.start();

        // Chevron rotation
        animateRotation(true);
    }

    /**
     * Sets the chevron's X rotation from panelExpanded: 0 degrees when expanded, 180 when
     * collapsed. With animated true it tweens from the current rotation over 200 ms, matching the
     * margin animation; otherwise it snaps, as updateEventList does when rebuilding.
     */
    private void animateRotation(boolean animated) {

        if (views == null) {
            return;
        }

        float targetRotation;
        if (views.panelExpanded) {
            targetRotation = 0.0f;
        } else {
            targetRotation = 180.0f;
        }

        float rotation = views.panelChevron.getRotationX();
        if (animated) {
            ValueAnimator animator = ValueAnimator.ofFloat(rotation, targetRotation);
            animator.setDuration(200);
            animator.addUpdateListener(this::onRotationAnimated);
            animator.start();
            return;
        }

        views.panelChevron.setRotationX(targetRotation);
    }

    /**
     * Rebuilds the event panel from the scheduler. Tag 2 events come first, taken only when a
     * playlist group is playing and kept in scheduler order; tag 1 events follow, sorted. At most
     * 5 rows are added, each inserted at index 0, so on screen the order is reversed: with 7
     * events, events 0 to 4 get rows, event 4 sits on top and events 5 and 6 are dropped.
     */
    private void updateEventList() {

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        AppSettings settings = AppSettings.sharedInstance(CoreApp.getApp());
        EventScheduler scheduler = engine.getEventScheduler();

        // Decides whether tag 2 events are included at all; any other group type shows only tag 1
        // events.
        boolean isPlaylistPlaying = engine.getPlayItem().group().type == WhiteNoiseDefs.ContentType.PLAYLIST;
        ArrayList<Event> events = new ArrayList<Event>();

        if(isPlaylistPlaying) {
            events.addAll(scheduler.getEventsWithTag(2));
        }

        List<Event> catEvents = scheduler.getEventsWithTag(1);
        Collections.sort(catEvents, Event::compareTo);

        events.addAll(catEvents);

        LayoutInflater inflater = getLayoutInflater();

        if(events.isEmpty())
        {
            // No events, hide panel.
            views.eventPanel.setVisibility(View.GONE);
            // Old rows are removed even when hidden, so a later non-empty refresh starts from an
            // empty list.
            views.eventList.removeAllViews();
        }
        else
        {
            views.eventPanel.setVisibility(View.VISIBLE);
            views.eventList.removeAllViews();
            // With a single event there is nothing to slide, so the chevron is hidden but keeps
            // its space.
            views.panelChevron.setVisibility(events.size() <= 1 ? View.INVISIBLE : View.VISIBLE);

            // Read once per rebuild; each row's text is formatted with this clock choice.
            boolean use24HourClock = settings.getBooleanForKey("time24Hour", false);
            for(int i=0; i < events.size(); i++)
            {
                // Stops at 5 rows; events are not dropped from the scheduler, just not shown.
                if(views.eventList.getChildCount() >= 5) {
                    break;
                }

                Event event = events.get(i);
                RelativeLayout eventView = (RelativeLayout) inflater.inflate(R.layout.event_row, views.eventList, false);
                TextView eventDesc = eventView.findViewById(R.id.event_description);
                eventDesc.setText(event.getShortDescription(use24HourClock));
                views.eventList.addView(eventView, 0);
            }

            // Get how many pixels we can use to scroll off screen
            float pixelhOffset = -35.0f * (views.eventList.getChildCount() - 1);
            int pixelMinMargin = (int) Utils.getPixelsForDensity(getActivity(), pixelhOffset);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) views.eventPanel.getLayoutParams();
            // Reapplies the margin that matches the current expanded state, because the row count
            // and so the offset may have changed since the last rebuild.
            if(views.panelExpanded) {
                layoutParams.setMargins(0, pixelMinMargin, 0, 0);
            } else {
                layoutParams.setMargins(0, 0, 0, 0);
            }
            views.eventPanel.setLayoutParams(layoutParams);

            animateRotation(false);

            // The listener is replaced on every rebuild so it captures the newest params and
            // margin; older listeners with stale offsets are discarded.
            views.eventPanel.setOnClickListener(view -> togglePanel(layoutParams, pixelMinMargin, view));
        }
    }

    /**
     * Runs when the pager settles or a non-animated selection lands. If the pager's page differs
     * from the engine's current scene index, the engine switches to the scene at the pager index
     * in the same group, keeping its playing state, and the screen is redrawn. If playItem.get
     * returns null the engine is left alone but refreshView still runs.
     */
    private void syncEngineToPager() {

        if (views == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        ScenePlay playItem = engine.getPlayItem();

        int engineIndex = playItem.find(playItem.scene());
        int pagerIndex = views.getCurrentPage();

        if (engineIndex != pagerIndex) {

            boolean playing = engine.isPlaying();
            SoundScene newScene = playItem.get(pagerIndex);
            if (newScene != null) {
                engine.changeGroup(playItem.group(), newScene, playing, null);
            }

            refreshView();
        }
    }

    /**
     * Pushes engine state into the pager. The carousel's data is reloaded when the group uid
     * differs (compared ignoring case), the scene count differs or the engine reports changed
     * scenes; then, only while the pager is idle, the page is moved to the engine's index without
     * animation so a user's drag is never interrupted.
     */
    private void syncPagerWithEngine() {

        if (views == null) {
            return;
        }

        SceneAdapter sceneAdapter = (SceneAdapter) views.sceneAdapter.getSourceAdapter();

        // getActivity() is null when the fragment is detached, so the application context stands
        // in for the engine lookup.
        ContextWrapper activity = getActivity();
        if (activity == null) {
            activity = CoreApp.getApp();
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);

        ScenePlay playItem = engine.getPlayItem();
        List<SoundScene> scenes = playItem.scenes();

        String sceneAdapterGroupUid = sceneAdapter.getGroupUid();
        String enginePlayItemGroupUid = playItem.group().uid;

        int engineIndex = playItem.find(playItem.scene());

        boolean forceResync = (!sceneAdapterGroupUid.equalsIgnoreCase(enginePlayItemGroupUid)) ||
                (sceneAdapter.getItemCount() != scenes.size()) ||
                engine.haveScenesChanged();

        // Check if the item used by the ViewPager are out of sync with the ones in the engine
        // and reload data in the ViewPager if needed.
        if (forceResync) {

            Log.d(TAG, "Refreshing pager adapter that is out of sync with engine.");
            sceneAdapter.setScenes(enginePlayItemGroupUid, playItem.scenes());
            views.sceneAdapter.notifyDataSetChanged();

            engine.getPlayItem();
            // A change of looping reshapes the carousel, so after toggling it the pager jumps
            // straight to the engine's index.
            if (views.sceneAdapter.isLooping() != playItem.looping()) {
                Log.d(TAG, "Syncing pager's loop setting.");
                views.setLooping(playItem.looping());
                views.jumpToPage(engineIndex);
            }

        }


        // setCurrentPage with animate false lets onPageSelected call syncEngineToPager, which then
        // finds the pager and engine agree and changes nothing.
        if ((views.pageState == ViewPager2.SCROLL_STATE_IDLE) && (views.getCurrentPage() != engineIndex)) {
            Log.d(TAG, "Syncing pager's current item to index: " + engineIndex);
            views.setCurrentPage(engineIndex, false);
        }
    }

    /**
     * Applies one tint colour, derived from the playing scene, to the toolbar and five buttons;
     * with no scene the colour is -1. Any exception is logged and swallowed so a failed tint
     * lookup cannot abort refreshView.
     */
    private void updateTintColors() {

        if (views == null) {
            return;
        }

        try {

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
            ScenePlay playItem = engine.getPlayItem();

            SoundScene playingScene = playItem.scene();

            int viewTintColor = -1;
            if (playingScene != null) {
                viewTintColor = SoundInfoUtils.getTintColorForScene(getActivity(), playingScene);
            }

            views.toolbar.setTintColor(viewTintColor);
            views.nextButton.setTintColor(viewTintColor);
            views.prevButton.setTintColor(viewTintColor);
            views.playButton.setTintColor(viewTintColor);

            views.favoriteButton.setTintColor(viewTintColor);
            views.infoButton.setTintColor(viewTintColor);

        } catch (Exception e) {
            Log.e(TAG, "Error setting tint color: " + e.getMessage());
        }
    }

    private void updateVolumeProgress() {

        if (views == null) {
            return;
        }

        // setProgress here is not a user change, so the slider listener does not write this value
        // back as volume.
        int percent = AppUtils.getVolumePercent();
        views.volumeSeekBar.setProgress(percent);
    }

    /**
     * Observes the whole Settings.System tree including descendants, so onChange fires for any
     * system setting, volume among them. Delivering on a main-looper handler lets the callback
     * touch views directly.
     */
    private void registerSettingsObserver() {
        if (settingsObserver == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            settingsObserver = new SystemSettingsObserver(handler);

            ContentResolver cs = null;
            Context activity = getActivity();
            if(activity == null) {
                activity = CoreApp.getApp();
            }

            // The resolver comes from the activity when attached and from the application
            // otherwise; unregisterSettingsObserver uses the same fallback.
            cs = activity.getContentResolver();
            cs.registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
        }
    }

    private void unregisterSettingsObserver() {
        if (settingsObserver != null) {
            Context activity = getActivity();
            if(activity == null) {
                activity = CoreApp.getApp();
            }

            activity.getContentResolver().unregisterContentObserver(settingsObserver);
            // Clearing the field lets the next onStart register a fresh observer.
            settingsObserver = null;
        }
    }

    private void releaseAdBanner() {

        if (adBanner != null) {
            // The banner is taken out of its container before the reference is dropped, so a
            // rebuilt layout can add a new one.
            adBanner.removeFromParent();
            adBanner = null;
        }
    }

    private void releaseViews() {

        if (views != null) {
            // The page callback is unregistered from the old pager before the holder is dropped,
            // so the discarded pager cannot call back into engine sync.
            views.detachPageCallback();
            views = null;
        }
    }

    /**
     * Does nothing while SleepActivity is showing. Otherwise cancels the timer so it cannot fire
     * again, then calls AppUtils.openRecordings; the timer comes back only through exitSleepMode
     * or onResume.
     */
    private void fadeInSleepView() {

        if (SleepActivity.isShowing) {
            return;
        }

        Log.d(TAG, "Fade in sleep view");

        cancelAutoSleep();
        AppUtils.openRecordings(getActivity());
    }

    private void exitSleepMode() {

        // Only acts while SleepActivity is showing; it restarts the auto-sleep timer and redraws,
        // since playback may have changed meanwhile.
        if (SleepActivity.isShowing) {
            AppUtils.finishSleepActivity();
            scheduleAutoSleep();
            this.refreshView();
        }
    }

    /**
     * Stops or starts playback based on what the engine reports, redraws so the icon swaps, and
     * treats the tap as activity for auto-sleep.
     */
    private void onPlayPauseClicked(View view) {

        Log.d(TAG, "User tapped play / pause button");
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        if (engine.isPlaying()) {
            engine.stopSound();

            TMAnalytics.logEvent("ui_action", "button_press", "pause_button");
        } else {
            engine.playSound();

            TMAnalytics.logEvent("ui_action", "button_press", "play_button");
        }

        refreshView();
        resetAutoSleepTimer();
    }

    /**
     * Toggles the current scene's favorite state; the enable or disable sound plays only when
     * setFavorite returns true. With no current scene nothing happens, not even a redraw.
     */
    private void onFavoriteClicked(View view) {

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        SoundScene scene = engine.getPlayItem().scene();
        if (scene != null) {
            if (!engine.isFavorite(scene)) {
                if (engine.setFavorite(scene, true)) {
                    engine.playSoundEffect("enable.wav");
                }
            } else {
                if (engine.setFavorite(scene, false)) {
                    engine.playSoundEffect("disable.wav");
                }
            }

            refreshView();
        }
    }

    private void onSceneInfoClicked(View view) {

        FragmentActivity activity = getActivity();
        // Only a HomeActivityBase host is handled; the current scene is passed to
        // showBeldeTorAsDialog even when it is null.
        if(activity instanceof HomeActivityBase) {

            HomeActivityBase baseActivity = (HomeActivityBase) activity;

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
            ScenePlay playItem = engine.getPlayItem();
            SoundScene scene = playItem.scene();
            AppUtils.showBeldeTorAsDialog(baseActivity, scene);
        }
    }

    /**
     * Returns at once if a timer is already pending, or when auto sleep is disabled or
     * SleepActivity is showing. The delay from settings is in seconds and is multiplied by 1000L
     * as a long, so 300 becomes 300000 ms without int overflow.
     */
    private void scheduleAutoSleep() {

        if(autoSleepRunnable != null && handler != null) {
            return;
        }

        AppSettings settings = AppSettings.sharedInstance(getActivity());
        if (!settings.isAutoSleepEnabled() || SleepActivity.isShowing) {
            return;
        }

        int timeMillis = settings.getAutoSleepDelay();
        handler = new Handler(Looper.getMainLooper());
        autoSleepRunnable = this::onAutoSleepTimer;

        handler.postDelayed(autoSleepRunnable, timeMillis * 1000L);
    }

    private void cancelAutoSleep() {

        // Both references are cleared so the next scheduleAutoSleep sees no pending timer and can
        // post again.
        if(autoSleepRunnable != null && handler != null) {
            handler.removeCallbacks(autoSleepRunnable);
            autoSleepRunnable = null;
            handler = null;
        }
    }

    private void onAutoSleepTimer() {
        Log.d(TAG, "Auto sleep timer triggered.");
        fadeInSleepView();
    }

    /**
     * Restarts the countdown only when one is pending; while paused, disabled or in sleep mode
     * interaction does not start a timer. scheduleAutoSleep re-reads settings, so a disabled
     * setting ends the timer here.
     */
    private void resetAutoSleepTimer() {

        if(autoSleepRunnable != null && handler != null) {
            cancelAutoSleep();
            scheduleAutoSleep();
        }
    }

    private int getLayoutResId(Configuration newConfig) {

        // Picks the compact layout for short screens: 320 dp high uses home_compact, 321 dp uses
        // home.
        if (newConfig.screenHeightDp <= 320) {
            return R.layout.home_compact;
        } else {
            return R.layout.home;
        }
    }

    private void setupToolbar() {

        if (views == null) {
            return;
        }

        // Toolbar items report string actions, all routed to onToolbarAction.
        WNToolbar.ItemClickListener toolbarClickListener = action -> HomeFragment.this.onToolbarAction(action);
        views.toolbar.setOnItemClickListener(toolbarClickListener);
    }

    /**
     * Single tap leaves sleep mode when SleepActivity is showing and is otherwise unhandled.
     * Double tap acts on the current scene by group uid: in "sounds", an editable recording opens
     * RecorderActivity and anything else opens share actions; in "mixes", playback starts if
     * stopped and the mix editor opens; other groups open the launch screen.
     */
    private void createGestureDetector() {

        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (SleepActivity.isShowing) {
                    HomeFragment.this.exitSleepMode();
                    return true;
                }

                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {

                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(HomeFragment.this.getActivity());
                ScenePlay playItem = engine.getPlayItem();
                SoundScene scene = playItem.scene();

                if (scene == null) {
                    // With no current scene the double tap falls back to the default listener,
                    // which reports it unhandled.
                    return super.onDoubleTap(e);
                }

                if ("sounds".equals(playItem.group().uid)) {

                    // On double tap for sounds, open recorder app for editing recordings or if it isn't a recording then share it.
                    if (SoundInfoUtils.isRecording(getActivity(), scene) && SoundInfoUtils.canEdit(getActivity(), scene)) {
                        Intent intent = new Intent(HomeFragment.this.getActivity(), RecorderActivity.class);
                        // The recorder receives the scene uid under the "soundId" extra.
                        intent.putExtra("soundId", scene.uid);
                        startActivity(intent);
                        return true;
                    }

                    WhiteNoiseShare.showShareActions(HomeFragment.this.getActivity(), scene);
                    return true;

                } else if ("mixes".equals(playItem.group().uid)) {

                    // Start playback if needed before opening the mix editor.
                    if (!engine.isPlaying()) {
                        engine.playSound();
                    }

                    AppUtils.openMixEditor(HomeFragment.this.getActivity(), scene, false);
                    return true;
                } else {
                    AppUtils.openLaunchScreen(HomeFragment.this.getActivity(), false, false);
                    return true;
                }
            }
        });
    }

    private void onNextClicked(View view) {

        Log.d(TAG, "User tapped next button");
        showNextScene();

        TMAnalytics.logEvent("ui_action", "button_press", "next_button");
    }

    private void onPrevClicked(View view) {

        Log.d(TAG, "User tapped prev button");
        showPrevScene();

        TMAnalytics.logEvent("ui_action", "button_press", "prev_button");
    }

    /**
     * Matches the toolbar's action strings exactly; any other string is ignored. Each known action
     * logs a button_press event before acting.
     */
    private void onToolbarAction(String action) {

        if (action.equals("ACTION_CREATE")) {

            TMAnalytics.logEvent("ui_action", "button_press", "add_button");

            // Open add/record dialog
            AppUtils.showAddDialog(getActivity(), false);

        } else if (action.equals("ACTION_MARKET")) {

            TMAnalytics.logEvent("ui_action", "button_press", "market_button");

            // Open the white noise sound market.
            AppUtils.openDownloadMarket(getActivity());

        } else if (action.equals("ACTION_MANAGE")) {

            TMAnalytics.logEvent("ui_action", "button_press", "catalog_button");

            // The import flag is handed over and cleared, but the toolbar badge stays until the
            // next refreshView recomputes it in loadNewImportsAsync.
            AppUtils.openLaunchScreen(getActivity(), false, hasNewImports);
            hasNewImports = false;

        } else if (action.equals("ACTION_TIMERS")) {

            TMAnalytics.logEvent("ui_action", "button_press", "timer_button");

            AppUtils.openPreferences(getActivity());

        } else if (action.equals("ACTION_SLEEP")) {

            TMAnalytics.logEvent("ui_action", "button_press", "sleep_button");

            // Goes through fadeInSleepView, so it is ignored while SleepActivity is showing.
            fadeInSleepView();

        }
    }

    @Override
    protected void onSchedulerEventUpdate(Event event, int action) {
        super.onSchedulerEventUpdate(event, action);
        // Any scheduler change triggers a full redraw, which rebuilds the event panel.
        this.refreshView();
    }

    @Override
    protected void onCategoryChanged() {
        super.onCategoryChanged();
        this.refreshView();
    }

    @Override
    protected void onHostVisible() {
        super.onHostVisible();

        // The ad follows the host's visibility as well as resume and pause.
        if (adBanner != null) {
            adBanner.enable();
        }
    }

    @Override
    protected void onHostHidden() {
        super.onHostHidden();

        if (adBanner != null) {
            adBanner.disable();
        }
    }

    /**
     * Volume keys are consumed here and the slider is updated at once rather than waiting for the
     * settings observer; other keys go to the base class.
     */
    @Override
    public boolean onKeyDownHandled(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            AppUtils.increaseVolume(false);
            updateVolumeProgress();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AppUtils.decreaseVolume(false);
            updateVolumeProgress();
            return true;
        }

        return super.onKeyDownHandled(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        // The current scene's localization is reset before the views are rebuilt, so refreshView
        // reads localizedName again under the new configuration.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.getAppContext());
        ScenePlay playItem = engine.getPlayItem();

        if (playItem.scene() != null) {
            playItem.scene().resetLocalization();
        }

        Log.d(TAG, "Configuration changed to: " + newConfig);

        // We need to deep refresh for any configuration changes.
        if (views != null) {
            // root is the permanent FrameLayout from onCreateView. Its child is swapped in order:
            // detach the old pager callback, drop the banner, clear children, inflate the layout
            // for the new configuration, build a new holder, pad the toolbar, and run setupViews,
            // which re-registers everything and redraws.
            ViewGroup root = (FrameLayout) views.root;
            if (root != null) {
                releaseViews();
                releaseAdBanner();
                root.removeAllViews();

                Log.d(TAG, "Recreating view for configuration change.");
                View clone = LayoutInflater.from(getContext()).inflate(getLayoutResId(newConfig), root, false);
                root.addView(clone);

                views = new HomeViews(root);
                // The toolbar gets safe padding for a 60-unit height, the same call onCreateView
                // makes.
                int toolbarHeight = Math.round(Utils.getPixelsForDensity(getActivity(), 60f));
                EdgeUtils.setSafePadding(views.toolbar, 13, false, toolbarHeight);

                setupViews();
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called here and again in onStart, so the refresh runs on every start, not just on
        // creation.
        AppUtils.refreshHomeScreen(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Create the volatile layout and then wrap it inside a permanent one.
        View clone = inflater.inflate(getLayoutResId(getResources().getConfiguration()), container, false);
        ViewGroup root = new FrameLayout(inflater.getContext());
        root.addView(clone);

        views = new HomeViews(root);

        int toolbarHeight = Math.round(Utils.getPixelsForDensity(getActivity(), 60f));
        EdgeUtils.setSafePadding(views.toolbar, 13, false, toolbarHeight);

        return views.root;
    }

    @Override
    public void onDestroyView() {

        // Teardown happens before super so the receiver, banner and pager callback are released
        // while the views still exist.
        unregisterPostReceiver();
        releaseAdBanner();
        releaseViews();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The countdown is cancelled while paused and scheduled again in onResume.
        cancelAutoSleep();

        if (adBanner != null) {
            adBanner.disable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        scheduleAutoSleep();

        if (adBanner != null) {
            adBanner.enable();
        }

        // Re-reads the system volume in case it changed while the fragment was paused.
        updateVolumeProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending auto-sleep timer is cancelled once state is saved; onResume schedules it
        // again.
        cancelAutoSleep();
    }

    @Override
    public void onStart() {
        super.onStart();

        AppUtils.refreshHomeScreen(getActivity());

        // The observer is active from start to stop, so volume changes made outside the app move
        // the slider while visible.
        registerSettingsObserver();
        refreshView();
    }

    @Override
    public void onStop() {
        unregisterSettingsObserver();
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
        ScenePlay playItem = engine.getPlayItem();

        if (playItem.scene() != null) {
            playItem.scene().resetLocalization();
        }

        // The host must be a CoreActivity or the cast throws. The menu provider is tied to the
        // view lifecycle and shown only while RESUMED, so it is removed with the view.
        CoreActivity activity = (CoreActivity) getActivity();
        if (activity != null) {
            activity.addMenuProvider(views.menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }

        this.setupViews();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after any restored pager state is applied, so the engine's index wins.
        syncPagerWithEngine();
        updateVolumeProgress();
    }

    /**
     * Keeps one offscreen page on each side, syncs the carousel's data with the engine, then jumps
     * to the engine's scene index. This runs inside setupViews before the page callback is
     * attached, so the jump cannot call syncEngineToPager.
     */
    private void setupPager() {

        if (views == null) {
            return;
        }

        views.pager.setOffscreenPageLimit(1);
        syncPagerWithEngine();


        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.getActivity());
        ScenePlay playItem = engine.getPlayItem();
        int index = playItem.find(playItem.scene());

        views.jumpToPage(index);
    }

    private void registerPostReceiver() {

        // When AppUtils.isNboUser() is true no receiver is registered and the post badge is never
        // shown.
        if (AppUtils.isNboUser()) {
            return;
        }

        if (postReceiver == null) {
            postReceiver = new PostReceiver();
            IntentFilter filter = new IntentFilter();
            // Listens only for the new-post and read-post actions, delivered through
            // LocalBroadcastManager within this process.
            filter.addAction("com.zenvira.whitenoise.app.ACTION_NEW_POST");
            filter.addAction("com.zenvira.whitenoise.app.ACTION_READ_POST");
            LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(postReceiver, filter);
        }
    }

    private void unregisterPostReceiver() {

        if (postReceiver != null) {
            LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(postReceiver);
            postReceiver = null;
        }
    }

    /**
     * Wires the transport buttons, slider, favorite and info buttons. The slider writes volume
     * only for user drags and counts them as activity, so programmatic progress from
     * updateVolumeProgress never feeds back into the volume.
     */
    private void setupButtonListeners() {

        if (views == null) {
            return;
        }

        views.nextButton.setOnClickListener(this::onNextClicked);
        views.prevButton.setOnClickListener(this::onPrevClicked);
        views.playButton.setOnClickListener(this::onPlayPauseClicked);

        // Only changes made by the user update the volume.
        views.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    resetAutoSleepTimer();
                    AppUtils.setVolumePercent(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        updateVolumeProgress();

        views.favoriteButton.setOnClickListener(this::onFavoriteClicked);
        views.infoButton.setOnClickListener(this::onSceneInfoClicked);
    }

    /**
     * The order matters: the gesture detector must exist before the touch listeners use it, and
     * setupPager's jump runs before attachPageCallback so the initial page change does not touch
     * the engine. Then the screen is redrawn and, when the layout has an ad_container, a "main"
     * banner is created, loaded and added.
     */
    private void setupViews() {

        if (views == null) {
            return;
        }

        createGestureDetector();
        setupPager();
        setupButtonListeners();
        setupToolbar();
        registerPostReceiver();

        // Setup gesture detection
        views.root.setOnTouchListener(this::onRootTouch);

        views.attachPageCallback();
        views.pager.setOnTouchListener((v, event) -> this.onPagerTouch(v, event));

        this.refreshView();

        AppSettings settings = AppSettings.sharedInstance(getActivity());
        // The same flag switches banner debug output and the visibility of the debug_banner view.
        boolean debugMode = settings.getBooleanForKey("service_banner_debug", false);

        ViewGroup adContainer = views.root.findViewById(R.id.ad_container);
        if (adContainer != null) {

            adBanner = AppContext.getAdController().createBanner(getActivity(), "main");
            if (adBanner != null) {

                adBanner.setDebug(debugMode);
                adBanner.setDebugLabel(views.debugLabel);

                adBanner.adjustViewAfterLayout(adContainer);
                adBanner.setAppBannerEnabled(true);
                adBanner.loadNow();
                adContainer.addView(adBanner);
                adContainer.setVisibility(View.VISIBLE);
            }
        }

        // views.adContainer is the debug_banner view, separate from ad_container: it is shown only
        // in debug mode, even when no banner was created.
        int adVisibility = View.GONE;
        if (debugMode) {
            adVisibility = View.VISIBLE;
        }

        views.adContainer.setVisibility(adVisibility);
    }

    /**
     * Redraws from the engine's current play item: play icon, next and prev state, empty message
     * and title, scene name, post badge and favorite icon, then starts the import check, syncs the
     * pager, reapplies tints, rebuilds events and invalidates the menu.
     */
    @Override
    protected void refreshView() {

        if (views == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        ScenePlay playItem = engine.getPlayItem();

        // Set the aesthetics.
        boolean playing = engine.isPlaying() || playItem.playing();
        int playButtonResId = R.drawable.pause_icon;
        if (playing) {
            playButtonResId = R.drawable.pause_icon;
        } else {
            playButtonResId = R.drawable.play_icon;
        }

        views.playButton.setImageResource(playButtonResId);

        // Playlists enable next and prev independently by direction. Other groups enable both
        // buttons when either direction exists, so at the last scene with only hasPrev true both
        // are enabled. Disabled buttons are dimmed to half alpha.
        if (playItem.group().type == WhiteNoiseDefs.ContentType.PLAYLIST) {

            if (playItem.hasNext()) {
                views.nextButton.setEnabled(true);
                views.nextButton.setAlpha(1.0f);
            } else {
                views.nextButton.setEnabled(false);
                views.nextButton.setAlpha(0.5f);
            }

            if (playItem.hasPrev()) {
                views.prevButton.setEnabled(true);
                views.prevButton.setAlpha(1.0f);
            } else {
                views.prevButton.setEnabled(false);
                views.prevButton.setAlpha(0.5f);
            }

        } else {

            boolean canNext = playItem.hasNext() || playItem.hasPrev();

            if (canNext) {
                views.nextButton.setEnabled(true);
                views.nextButton.setAlpha(1.0f);
            } else {
                views.nextButton.setEnabled(false);
                views.nextButton.setAlpha(0.5f);
            }

            if (canNext) {
                views.prevButton.setEnabled(true);
                views.prevButton.setAlpha(1.0f);
            } else {
                views.prevButton.setEnabled(false);
                views.prevButton.setAlpha(0.5f);
            }
        }

        String emptyMessage;
        // An uninitialized engine shows the not-ready text and leaves the action bar title
        // unchanged; otherwise the title and empty text follow the group: playlist type first,
        // then the "mixes" and "favorites" uids, then the default.
        if (!engine.isInitialized()) {

            String titleText = this.getString(R.string.not_ready_title);
            String bodyText = this.getString(R.string.not_ready_body);
            String formatText = "%1$s\n\n%2$s";

            emptyMessage = String.format(formatText, titleText, bodyText);
        } else {

            if (playItem.group().type == WhiteNoiseDefs.ContentType.PLAYLIST) {

                setActionBarTitle(this.getString(R.string.mix_group_title));

                String titleText = this.getString(R.string.empty_mix_group_title);
                String bodyText = this.getString(R.string.empty_mix_group_body);
                String formatText = "%1$s\n\n%2$s";

                emptyMessage = String.format(formatText, titleText, bodyText);
            } else if (playItem.group().uid.equals("mixes")) {

                setActionBarTitle(this.getString(R.string.mixes_title));

                String titleText = this.getString(R.string.empty_mixes_title);
                String bodyText = this.getString(R.string.empty_mixes_body);
                String formatText = "%1$s\n\n%2$s";

                emptyMessage = String.format(formatText, titleText, bodyText);
            } else if (playItem.group().uid.equals("favorites")) {

                setActionBarTitle(this.getString(R.string.favorites_title));

                String titleText = this.getString(R.string.empty_favorites_title);
                String bodyText = this.getString(R.string.empty_favorites_body);
                String formatText = "%1$s\n\n%2$s";

                emptyMessage = String.format(formatText, titleText, bodyText);
            } else {

                setActionBarTitle(this.getString(R.string.default_title));

                String titleText = this.getString(R.string.empty_default_title);
                String bodyText = this.getString(R.string.empty_default_body);
                String formatText = "%1$s\n\n%2$s";

                emptyMessage = String.format(formatText, titleText, bodyText);
            }
        }

        views.emptyText.setText(emptyMessage);

        // An empty play item hides the controls, name and pager and shows only the empty message;
        // the message is set in every case so it is ready when shown.
        if (playItem.size() == 0) {
            views.emptyText.setVisibility(View.VISIBLE);
            views.controlsContainer.setVisibility(View.INVISIBLE);
            views.sceneNameText.setVisibility(View.GONE);
            views.pager.setVisibility(View.GONE);
        } else {

            String name = "";
            WNSoundsData scene = playItem.scene();
            if (scene != null) {
                name = scene.localizedName();
            }

            views.sceneNameText.setText(name);
            views.controlsContainer.setVisibility(View.VISIBLE);
            views.sceneNameText.setVisibility(View.VISIBLE);
            views.pager.setVisibility(View.VISIBLE);
            views.emptyText.setVisibility(View.GONE);
        }

        if (AppUtils.isNboUser()) {

            views.toolbar.setSecondBadgeVisible(false);

        } else {

            boolean postBadge = false;

            MarketEngine marketEngine = MarketEngine.sharedInstance(CoreApp.getApp());
            // The post badge shows only for a new post whose sound is not already present;
            // PostReceiver applies the same rule.
            if (marketEngine.hasNewPost() && !marketEngine.havePostSound()) {
                postBadge = true;
            }

            views.toolbar.setSecondBadgeVisible(postBadge);
        }

        int favoriteResId = R.drawable.favorite_off_icon;
        // isFavorite is called even when the current scene is null.
        if (engine.isFavorite(playItem.scene())) {
            favoriteResId = R.drawable.favorite_on_icon;
        } else {
            favoriteResId = R.drawable.favorite_off_icon;
        }

        views.favoriteButton.setImageResource(favoriteResId);

        // Check for new imports in the background.
        this.loadNewImportsAsync();

        this.syncPagerWithEngine();

        // Update tintable background views
        this.updateTintColors();

        // Update events panel
        this.updateEventList();

        // Invalidating the menu makes onCreateMenu run again, so the missing-sounds item matches
        // the scene just shown.
        this.invalidateMenu();
    }

    /**
     * Every touch resets auto sleep. Touches with both x and y at 100 or less, the top-left
     * corner, skip the gesture detector; elsewhere it gets the event. An unhandled touch while
     * SleepActivity shows exits sleep mode, and an unhandled ACTION_UP performs a click on the
     * root.
     */
    private boolean onRootTouch(View v, MotionEvent event) {

        resetAutoSleepTimer();

        float x = event.getX();
        float y = event.getY();

        boolean handled = false;
        if(x > 100.0f || y > 100.0f) {
            handled = gestureDetector.onTouchEvent(event);
        }

        // Exit sleep mode on first interaction if active
        if(SleepActivity.isShowing && !handled) {
            exitSleepMode();
            handled = true;
        }

        // Pass to view
        if(!handled && event.getAction() == MotionEvent.ACTION_UP) {
            return v.performClick();
        }

        return false;
    }

    /**
     * The pager shares the gesture detector, so double taps on a scene trigger the scene actions;
     * an unconsumed ACTION_UP becomes a click.
     */
    private boolean onPagerTouch(View v, MotionEvent event) {

        if(gestureDetector.onTouchEvent(event)) {
            return true;
        }

        if(MotionEvent.ACTION_UP == event.getAction()) {
            return v.performClick();
        }

        return false;
    }

    /**
     * Ignored unless the pager is idle and the play item has a next scene. A target of index 0 is
     * set without animation, which lets onPageSelected sync the engine; any other index scrolls
     * and the engine syncs when the scroll returns to idle.
     */
    private void showNextScene() {

        if (views == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        ScenePlay playItem = engine.getPlayItem();

        // Block if the pager is animating.
        if (views.pageState != ViewPager2.SCROLL_STATE_IDLE) {
            return;
        }

        if (playItem.hasNext()) {

            int index = playItem.getNextIndex();

            if (index >= 0) {
                boolean scroll = index != 0;
                views.setCurrentPage(index, scroll);
            }
        }
    }

    /**
     * Mirror of showNextScene: a target equal to the last index, size minus one, is set without
     * animation; any other index scrolls.
     */
    private void showPrevScene() {

        if (views == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        ScenePlay playItem = engine.getPlayItem();

        // Block if the pager is animating.
        if (views.pageState != ViewPager2.SCROLL_STATE_IDLE) {
            return;
        }

        if (playItem.hasPrev()) {

            int currentIndex = playItem.getPrevIndex();

            if (currentIndex >= 0) {
                boolean scroll = currentIndex != playItem.size() - 1;
                views.setCurrentPage(currentIndex, scroll);
            }
        }
    }

    /**
     * Holds every view of one inflated layout plus the pager's scroll state, the selection guard
     * and the panel's expanded state. A new holder is built for each layout, so this state resets
     * on a configuration change.
     */
    private class HomeViews {

        private View root;

        private ThemedImageButton nextButton;
        private ThemedImageButton prevButton;
        private ThemedImageButton playButton;
        private ThemedImageButton favoriteButton;
        private ThemedImageButton infoButton;
        private ViewGroup controlsContainer;

        private ViewPager2 pager;
        private TextView sceneNameText;
        private WNToolbar toolbar;
        private TextView emptyText;

        private CarouselAdapter sceneAdapter;
        private AppCompatSeekBar volumeSeekBar;

        private ViewGroup eventPanel;
        private ViewGroup eventList;
        private ImageView panelChevron;

        private MenuProvider menuProvider;

        private ViewGroup adContainer;
        private TextView debugLabel;

        private ViewPager2.OnPageChangeCallback pageCallback;
        /**
         * Mirrors the last scroll state from the page callback; showNextScene, showPrevScene and
         * syncPagerWithEngine act only when it is idle.
         */
        private int pageState = ViewPager2.SCROLL_STATE_IDLE;
        /**
         * True except inside a non-animated setCurrentPage, so onPageSelected syncs the engine
         * only for those programmatic jumps.
         */
        private boolean suppressCallbacks = true;

        /**
         * Starts expanded, so a rebuilt layout shows the panel expanded whatever its state before.
         */
        private boolean panelExpanded = true;

        HomeViews(View view) {
            this.root = view;

            // The pager is found and given its adapter before the other views are looked up.
            pager = root.findViewById(R.id.scene_pager);

            setupAdapter();

            // Built per holder; menu actions use the engine's current scene when selected, and
            // quitting sends EXIT_APP through the engine.
            menuProvider = new MenuProvider() {
                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {

                    // Handle the menu item actions.
                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
                    int menuId = menuItem.getItemId();
                    if (menuId == R.id.menu_share) {

                        // Share menu
                        ScenePlay playItem = engine.getPlayItem();
                        SoundScene scene = playItem.scene();
                        WhiteNoiseShare.showShareActions(getActivity(), scene);
                        TMAnalytics.logEvent("ui_action", "button_press", "share_button");
                        return true;

                    } else if (menuId == R.id.menu_settings) {

                        // Settings menu
                        AppUtils.openSettings(getActivity());
                        return true;

                    } else if(menuId == R.id.menu_rate) {

                        // Rate menu
                        AppRater rater = AppRater.sharedInstance(getAppContext());
                        rater.rateApp(getActivity());
                        return true;

                    } else if(menuId == R.id.menu_quit) {

                        Log.d(TAG, "Exiting app from menu quit button.");
                        engine.notifyApp("EXIT_APP", null);
                        return true;

                    } else if(menuId == R.id.menu_missing_sounds) {
                        // Missing-sounds selection asks the fragment to resolve them and then
                        // reaches return false.
                        HomeFragment.this.requestMissingSoundResolve();
                    }

                    return false;
                }

                @Override
                public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

                    // The missing-sounds item is removed unless there is a current scene with
                    // missing sounds.
                    menuInflater.inflate(R.menu.home, menu);

                    // Only show the missing sounds item when the playing scene has missing sounds.
                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
                    ScenePlay playItem = engine.getPlayItem();
                    SoundScene scene = playItem.scene();
                    if (scene == null) {
                        menu.removeItem(R.id.menu_missing_sounds);
                        return;
                    }

                    boolean hasAnyMissingSounds = SoundInfoUtils.hasMissingSounds(getAppContext(), scene);
                    if (!hasAnyMissingSounds) {
                        menu.removeItem(R.id.menu_missing_sounds);
                    }
                }
            };

            controlsContainer = root.findViewById(R.id.controls_container);
            sceneNameText = root.findViewById(R.id.scene_name);

            nextButton = root.findViewById(R.id.next_button);
            prevButton = root.findViewById(R.id.prev_button);
            playButton = root.findViewById(R.id.play_button);

            favoriteButton = root.findViewById(R.id.favorite_button);
            infoButton = root.findViewById(R.id.info_button);

            volumeSeekBar = root.findViewById(R.id.volume_seek_bar);

            toolbar = root.findViewById(R.id.toolbar);

            eventPanel = root.findViewById(R.id.event_panel);
            eventList = root.findViewById(R.id.event_list);
            panelChevron = root.findViewById(R.id.event_panel_chevron);

            emptyText = root.findViewById(R.id.empty_text);

            adContainer = root.findViewById(R.id.debug_banner);
            debugLabel = root.findViewById(R.id.debug_label);
        }

        /**
         * SceneAdapter supplies the pages and CarouselAdapter wraps it; syncPagerWithEngine later
         * reaches SceneAdapter through getSourceAdapter.
         */
        void setupAdapter() {

            // Setup the scene carousel for the view pager.
            SceneAdapter adapter = new SceneAdapter(getActivity());
            sceneAdapter = new CarouselAdapter(getActivity(), adapter, true);
            sceneAdapter.setHasStableIds(false);
            pager.setAdapter(sceneAdapter);
        }

        ViewPager2.OnPageChangeCallback getPageCallback() {
            // Created once per holder, so attach and detach pass the same instance and
            // unregistering matches the registration.
            if (pageCallback == null) {
                pageCallback = new ViewPager2.OnPageChangeCallback() {

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        super.onPageScrollStateChanged(state);
                        // The state is stored before the idle check so syncEngineToPager and other
                        // readers see the settled state.
                        pageState = state;

                        // Update the engine once the pager settles.
                        if (pageState == ViewPager2.SCROLL_STATE_IDLE) {
                            // Settling after a drag or animated scroll is where swipes reach the
                            // engine.
                            syncEngineToPager();
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                        // Any scroll movement counts as activity for auto sleep.
                        resetAutoSleepTimer();
                    }

                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);

                        // Only handle selections from non-animated page changes while idle.
                        if (suppressCallbacks == false && pageState == ViewPager2.SCROLL_STATE_IDLE) {
                            resetAutoSleepTimer();
                            syncEngineToPager();
                        }
                    }
                };
            }
            return pageCallback;
        }

        int getCurrentPage() {
            // Page indexes are read and set through TabSelector; the values are compared directly
            // with engine scene indexes.
            return TabSelector.getCurrentItem(pager);
        }

        void setCurrentPage(int index, boolean animate) {
            // The guard is opened only for this call, so the onPageSelected it triggers can sync
            // the engine, then closed again.
            if (animate == false) {
                this.suppressCallbacks = false;

                TabSelector.setCurrentItem(pager, index, false);
                this.suppressCallbacks = true;
            } else {
                TabSelector.setCurrentItem(pager, index, true);
            }
        }

        void setLooping(boolean enabled) {

            if (sceneAdapter.isLooping() != enabled) {
                sceneAdapter.setLooping(enabled);
            }
        }

        void jumpToPage(int index) {
            // Used at setup and after a loop change to place the pager on an index.
            TabSelector.jumpToItem(pager, index);
        }

        void attachPageCallback() {

            ViewPager2.OnPageChangeCallback callback = getPageCallback();
            pager.registerOnPageChangeCallback(callback);
        }

        void detachPageCallback() {

            ViewPager2.OnPageChangeCallback callback = getPageCallback();
            pager.unregisterOnPageChangeCallback(callback);
        }
    }

    private class PostReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Intents without an action are ignored, as are all intents when AppUtils.isNboUser()
            // is true.
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (AppUtils.isNboUser()) {
                return;
            }

            if (action.equalsIgnoreCase("com.zenvira.whitenoise.app.ACTION_NEW_POST")) {

                // Show the news view if there is an active and unread post.
                MarketEngine engine = MarketEngine.sharedInstance(context);
                if (engine.hasNewPost() && !engine.havePostSound()) {

                    // The views check covers broadcasts arriving after the view was destroyed.
                    if (HomeFragment.this.views != null) {
                        HomeFragment.this.views.toolbar.setSecondBadgeVisible(true);
                    }
                }
            } else if (action.equalsIgnoreCase("com.zenvira.whitenoise.app.ACTION_READ_POST")) {

                if (HomeFragment.this.views != null) {
                    // A read post always clears the badge, whatever MarketEngine reports.
                    views.toolbar.setSecondBadgeVisible(false);
                }
            }
        }
    }

    // Listen for when the user makes changes to the volume from Android settings or device buttons.
    private class SystemSettingsObserver extends ContentObserver {

        public SystemSettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Runs for any system setting change and re-reads the volume percent each time.
            HomeFragment.this.updateVolumeProgress();
        }
    }
    
}
