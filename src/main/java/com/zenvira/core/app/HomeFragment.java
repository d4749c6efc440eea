/*
 * Runs the main scene screen of a white-noise player: a looping pager of sound scenes, playback
 * and favourite controls, a volume bar, action buttons, an optional Google Cast button, a stack of
 * timer rows, and an idle timer that opens the sleep screen. onCreateView builds a Views holder
 * and wires every control. After that, nearly every path ends in refreshUi, which reads the shared
 * WhiteNoiseEngine and redraws. Pager and engine are kept in step both ways: settled swipes are
 * pushed into the engine by syncEngineToPager, and refreshPagerAdapter moves the pager to the
 * engine's active index. Views is set to null in onDestroyView, so every method that reaches for
 * views checks for null first.
 */
package com.zenvira.core.app;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewpager.widget.ViewPager;

import app.common.resources.values.R;
import app.common.ui.pager.ScenePagerAdapter;

import com.loopviewpager.LoopViewPager;
import com.loopviewpager.a_2;
import com.zenvira.library.AppRater;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.views.ThemedImageButton;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.Event;
import com.zenvira.whitenoise.library.EventScheduler;
import com.zenvira.whitenoise.library.MarketEngine;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.helpers.GoogleCastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own pager so it can push settled swipes into the engine and restart the idle
 * timer on every scroll or selection.
 */
public class HomeFragment extends BaseSceneFragment implements ViewPager.OnPageChangeListener {

    /**
     * Toggles the web badge from local broadcasts; registered once by registerPostReceiver and
     * removed in onDestroyView.
     */
    private class PostBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action is ignored, so neither equalsIgnoreCase call can see
            // null.
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // Shows the badge by the same rule refreshUi uses: a new post exists and it carries no
            // sound.
            if (action.equalsIgnoreCase("com.zenvira.whitenoise.app.ACTION_NEW_POST")) {
                MarketEngine engine = MarketEngine.sharedInstance();

                // Only update badge if there is no sound in the post.
                if (engine.hasNewPost() && !engine.havePostSound()) {
                    // The view may already be torn down when a broadcast arrives, so the null
                    // check keeps onReceive from touching released views.
                    if (views != null) {
                        views.webBadge.setVisibility(View.VISIBLE);
                    }
                }
            } else if (action.equalsIgnoreCase("com.zenvira.whitenoise.app.ACTION_READ_POST")) {
                // Reading a post always hides the badge, whatever the market engine's state.
                if (views != null) {
                    views.webBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Non-null only while registered; the null check in registerPostReceiver stops a second
     * receiver being added.
     */
    private PostBroadcastReceiver postReceiver;
    /**
     * Set and cleared together with sleepRunnable by cancelAutoSleep, so at most one auto sleep
     * callback is pending.
     */
    private Handler sleepHandler;
    private Runnable sleepRunnable;
    /**
     * Holds every layout reference plus pager state; null before onCreateView and after
     * onDestroyView.
     */
    private Views views;
    /**
     * Stays null unless setupCastButton passed all its checks, so onStart and onStop only start or
     * stop discovery after a successful setup.
     */
    private GoogleCastHelper castHelper;
    /**
     * Fed by the root touch listener and the pager touch listener, so swipes are seen on both.
     */
    private GestureDetector gestureDetector;

    private void setupGestureDetector() {
        gestureDetector = new GestureDetector(getActivity(), new SwipeListener(this));
    }

    /**
     * Tints all action buttons and transport buttons with the active scene's colour, or white when
     * no scene is active.
     */
    private void updateTintColors() {
        if (views == null) {
            return;
        }

        try {
            PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;

            SoundScene scene = WhiteNoiseEngine.sharedInstance(CoreApp.getApp()).getActiveScene();

            // White is kept when no scene is active, so the MULTIPLY filter leaves white icons
            // unchanged.
            @ColorInt int color = Color.WHITE;

            if (scene != null) {
                color = SoundInfoUtils.getTintColorForScene(getActivity(), scene);
            }

            // The plain ImageButtons take a MULTIPLY colour filter, while the ThemedImageButtons
            // below take setTintColor.
            views.addButton.setColorFilter(color, mode);
            views.webInfoButton.setColorFilter(color, mode);
            views.catalogButton.setColorFilter(color, mode);
            views.timersButton.setColorFilter(color, mode);
            views.sleepButton.setColorFilter(color, mode);

            views.nextButton.setTintColor(color);
            views.prevButton.setTintColor(color);
            views.playPauseButton.setTintColor(color);
            views.favoriteButton.setTintColor(color);
            views.infoButton.setTintColor(color);
        } catch (Exception e) {
            Log.e("HomeFragment", "Error setting tint color: " + e.getMessage());
        }
    }

    /**
     * Makes the engine follow the pager once a gesture has settled; called from
     * onPageScrollStateChanged on idle and from onPageSelected when already idle.
     */
    private void syncEngineToPager() {
        if (views == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

        // Did the user swipe and change the active scene? If so, restart playback
        // on the new scene when playing and refresh the UI.
        boolean changed = engine.getActiveIndex() != views.pager.getCurrentItem();

        // Written even when unchanged, so the engine always ends up with the pager's index.
        engine.setActiveIndex(views.pager.getCurrentItem());

        // Example: the engine is at 2 and the user swipes to 3. The engine is set to 3, playback
        // restarts on scene 3 if it was playing, and the UI redraws. Swiping back to 2 before
        // settling changes nothing.
        if (changed) {
            if (engine.isPlaying()) {
                engine.playSound();
            }

            refreshUi();
        }
    }

    /**
     * Moves the seek bar to the current media stream volume as a percentage, so changes made
     * outside the bar show up in it.
     */
    private void updateVolumeBar() {
        if (views == null) {
            return;
        }

        views.volumeBar.setProgress(getSystemVolumePercent());
    }

    /* package */ final void scheduleAutoSleep() {
        // Restarts the countdown to the sleep screen on any user activity; it does nothing when
        // the preference is off or the sleep screen is already showing.
        AppPreferences prefs = AppPreferences.sharedInstance(getActivity());

        // Only schedule the sleep view if sleep timer is enabled
        if (!prefs.isAutoSleepEnabled() || SleepActivity.active) {
            return;
        }

        // Drops any pending callback first, so repeated touches push the deadline back instead of
        // stacking several timers.
        cancelAutoSleep();

        // The preference is in seconds; for example 300 becomes a 300000 ms delay below.
        long delayInSeconds = prefs.getAutoSleepDelay();

        // A new main-looper handler each time, because cancelAutoSleep sets the old one to null.
        sleepHandler = new Handler(Looper.getMainLooper());

        sleepRunnable = () -> {
            Log.d("HomeFragment", "Auto sleep timer triggered.");
            fadeInSleepView();
        };

        // The delay is computed as a long, so large second values don't overflow int millisecond
        // math.
        sleepHandler.postDelayed(sleepRunnable, delayInSeconds * 1000);
    }

    /**
     * One shared listener sends each action button by view id; each press logs an analytics event
     * before acting.
     */
    private void setupActionButtons() {
        if (views == null) {
            return;
        }

        // Ids that match no branch do nothing, so only the five buttons registered below take
        // part.
        View.OnClickListener buttonClick = v -> {
            int id = v.getId();
            if (id == R.id.ActionButton_Catalog) {
                TMAnalytics.logEvent("ui_action", "button_press", "catalog_button");
                HelpLinks.openCatalog(getActivity());
            } else if (id == R.id.ActionButton_Timers) {
                TMAnalytics.logEvent("ui_action", "button_press", "timer_button");
                HelpLinks.openTimers(getActivity());
            } else if (id == R.id.ActionButton_Sleep) {
                TMAnalytics.logEvent("ui_action", "button_press", "sleep_button");
                fadeInSleepView();
            } else if (id == R.id.ActionButton_WebInfo) {
                TMAnalytics.logEvent("ui_action", "button_press", "market_button");
                HelpLinks.openMarket(getActivity());
            } else if (id == R.id.ActionButton_Add) {
                TMAnalytics.logEvent("ui_action", "button_press", "add_button");
                HelpLinks.openAdd(getActivity(), false);
            }
        };

        views.addButton.setOnClickListener(buttonClick);
        views.webInfoButton.setOnClickListener(buttonClick);
        views.catalogButton.setOnClickListener(buttonClick);
        views.timersButton.setOnClickListener(buttonClick);
        views.sleepButton.setOnClickListener(buttonClick);
    }

    /**
     * Shows the cast button only after every check passes; each failure goes through
     * showCastError, which logs and hides the button.
     */
    private void setupCastButton() {
        ContextWrapper context = (ContextWrapper)getActivity();
        if (context == null) {
            return;
        }

        // Below API 17 setup stops right away.
        if (Build.VERSION.SDK_INT < 17) {
            showCastError("Api Level " + Build.VERSION.SDK_INT + " not supported.");
            return;
        }

        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no string resource with that name exists in the app
        // package.
        int stringId = this.getResources().getIdentifier("cast_app_id", "string", packageName);
        if (stringId == 0) {
            showCastError("App id not found. Ensure cast_app_id string is configured in resource values.");
            return;
        }

        String appId = getString(stringId);
        // A resource that exists but holds an empty string is also rejected.
        if (appId == null || appId.length() == 0) {
            showCastError("Invalid app id. Ensure cast_app_id string is configured in resource values.");
            return;
        }

        // No cast setup while the app is background restricted; castHelper stays null, so
        // discovery is never started.
        if (Utils.isBackgroundRestricted(getActivity())) {
            showCastError("Skipping GoogleCast setup while background restricted.");
            return;
        }

        // castHelper is only assigned while views exist, because the button must be registered
        // with it.
        if (views != null) {
            castHelper = GoogleCastHelper.sharedInstance(context);
            castHelper.init(appId);
            views.castButton.setVisibility(View.VISIBLE);
            castHelper.registerCastButton(views.castButton);
            Intent intent = Utils.getLauncherIntent(getActivity());
            if (intent != null) {
                castHelper.registerNotificationIntent(intent);
            }
        }
    }

    /**
     * Guarded by the postReceiver null check, so repeated view creation without a destroy doesn't
     * register twice.
     */
    private void registerPostReceiver() {
        if (postReceiver == null) {
            postReceiver = new PostBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zenvira.whitenoise.app.ACTION_NEW_POST");
            filter.addAction("com.zenvira.whitenoise.app.ACTION_READ_POST");
            LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(postReceiver, filter);
        }
    }

    /**
     * Wires the transport buttons, volume bar, favourite and info buttons; the next and previous
     * listeners receive this fragment.
     */
    private void setupControls() {
        if (views == null) {
            return;
        }

        views.nextButton.setOnClickListener(new NextClickListener(this));
        views.prevButton.setOnClickListener(new PrevClickListener(this));

        // Toggles playback in the engine, redraws the play/pause icon, and counts the tap as
        // activity for the idle timer.
        views.playPauseButton.setOnClickListener(v -> {
            Log.d("HomeFragment", "User tapped play / pause button");

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
            if (engine.isPlaying()) {
                engine.stopSound();
                TMAnalytics.logEvent("ui_action", "button_press", "pause_button");
            } else {
                engine.playSound();
                TMAnalytics.logEvent("ui_action", "button_press", "play_button");
            }

            refreshUi();

            // Restart auto sleep timer
            scheduleAutoSleep();
        });

        AppPreferences prefs = AppPreferences.sharedInstance(getActivity());
        // The stored volume percent defaults to 50 when nothing has been saved yet.
        int savedVolume = prefs.getIntForKey("device_volume", 50);

        views.volumeBar.setOnSeekBarChangeListener(new VolumeChangeListener(this, prefs));
        // The listener is attached before setProgress, so this initial set may reach it as a
        // change that does not come from the user.
        views.volumeBar.setProgress(savedVolume);

        setSystemVolume(savedVolume);

        // Each click toggles the active scene's favourite state. The sound effect plays only when
        // the engine reports the add or remove succeeded, and with no active scene the click does
        // nothing.
        views.favoriteButton.setOnClickListener(view -> {

            // Click handler basically adds or removes sound from favorites list with special sound.

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
            SoundScene scene = engine.getActiveScene();

            if (scene != null) {
                if (!engine.isFavorite(scene)) {
                    if (engine.addFavorite(scene)) {
                        engine.playSoundEffect("enable.wav");
                    }
                } else {
                    if (engine.removeFavorite(scene)) {
                        engine.playSoundEffect("disable.wav");
                    }
                }

                refreshUi();
            }
        });

        views.infoButton.setOnClickListener(view -> {
            FragmentActivity activity = getActivity();

            // Only a host activity that implements SoundSceneHost can show scene options; any
            // other activity makes this click do nothing.
            if (activity instanceof SoundSceneHost) {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
                SoundScene scene = engine.getActiveScene();

                // Delete is offered when the scene itself allows delete or share, or whenever a
                // play list is active.
                boolean canDelete = SoundInfoUtils.canDeleteOrShare(activity, scene) || engine.isPlayListActive();

                HelpLinks.openSceneOptions((SoundSceneHost)activity, scene, true, canDelete);
            }
        });

    }

    /**
     * Configures pager spacing and caching, builds a fresh adapter, and sets looping for the
     * current list.
     */
    private void setupPager() {
        if (views == null) {
            return;
        }

        // Resource defaults apply outside multi-window; refreshPagerAdapter zeroes the matching
        // margin offset under the same multi-window check.
        int pagerMargin = getResources().getDimensionPixelSize(R.dimen.pager_margin);
        int pagerPageLimit = getResources().getInteger(R.integer.pager_page_limit);

        // When in split screen mode drop the page margin and reduce
        // offscreen caching.
        if (Utils.isMultiWindowMode(getActivity())) {
            pagerMargin = 0;
            pagerPageLimit = 1; // Allow one neighbor on either side to be cached.
        }

        views.pager.setRestoreEnabled(false);
        views.pager.setPageMargin(pagerMargin);
        views.pager.setOffscreenPageLimit(pagerPageLimit);

        // A forced refresh always builds a new ScenePagerAdapter here, even when one already
        // exists.
        refreshPagerAdapter(true);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

        List<SoundScene> soundScenes = engine.getScenesForList(engine.getActiveList());
        // Looping needs at least two scenes and never applies to the play list, which matches the
        // no-looping navigation rule in refreshUi.
        boolean loopingEnabled = !engine.getActiveList().equalsIgnoreCase("playlist") && soundScenes.size() > 1;

        a_2 adapter = (a_2)views.pager.getAdapter();
        if (adapter != null) {
            adapter.b(loopingEnabled);
        }
    }

    /**
     * Removes the pending sleep callback and releases the handler; calling it with nothing
     * scheduled is harmless.
     */
    private void cancelAutoSleep() {
        if (sleepHandler != null) {
            sleepHandler.removeCallbacks(sleepRunnable);
            sleepRunnable = null;
            sleepHandler = null;
        }
    }

    /* package */ final void showNextScene() {
        // Advances one scene on the next-button path. It does nothing with fewer than two scenes
        // or while the pager is dragging or settling.
        if (views == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        List<SoundScene> soundScenes = engine.getScenesForList(engine.getActiveList());
        // With zero or one scene there is nowhere to go, so the pager is left alone.
        if (soundScenes.size() <= 1) {
            return;
        }

        // Ignoring taps mid-scroll stops a second setCurrentItem from fighting the current
        // animation.
        if (views.pagerState != ViewPager.SCROLL_STATE_IDLE) {
            return;
        }

        // Get the next scene index. If the next index is now at position 0
        // this will change the current item without a smooth scroll. Otherwise
        // the change will be smooth.

        int nextIndex = engine.getNextIndex();
        // Wrapping to index 0 jumps with no animation rather than scrolling back across every
        // page.
        boolean smoothScroll = nextIndex != 0;

        // The engine index is not changed here; the pager's page callbacks later reach
        // syncEngineToPager, which updates the engine.
        views.pager.setCurrentItem(nextIndex, smoothScroll);
    }

    /* package */ final void showPreviousScene() {
        if (views == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());

        List<SoundScene> soundScenes = engine.getScenesForList(engine.getActiveList());
        if (soundScenes.size() <= 1) {
            return;
        }

        if (views.pagerState != ViewPager.SCROLL_STATE_IDLE) {
            return;
        }

        int prevIndex = engine.getPreviousIndex();
        // The mirror of showNextScene: with four scenes, a previous index of 3 means a wrap, so
        // the pager jumps instead of scrolling.
        boolean smoothScroll = prevIndex != soundScenes.size()-1;

        views.pager.setCurrentItem(prevIndex, smoothScroll);
    }

    /**
     * Pairs with registerPostReceiver and resets the field so a later register can run again.
     */
    private void unregisterPostReceiver() {
        if (postReceiver != null) {
            LocalBroadcastManager.getInstance(getHostActivity()).unregisterReceiver(postReceiver);
            postReceiver = null;
        }
    }

    /**
     * Opens the sleep screen once; the active check stops a timer callback and a button tap from
     * both opening it.
     */
    private void fadeInSleepView() {
        if (SleepActivity.active) {
            return;
        }

        Log.d("HomeFragment", "Fade in sleep view");

        // The idle timer is cancelled first, so it can't fire again while the sleep screen is up.
        cancelAutoSleep();

        HelpLinks.openSleep(getActivity());
    }

    /* package */ final void wakeFromSleep() {
        // Only acts when the sleep screen is showing: it closes the screen, restarts the idle
        // countdown, and redraws.
        if (SleepActivity.active) {
            HelpLinks.closeSleep();
            scheduleAutoSleep();
            refreshUi();
        }
    }

    /**
     * Converts the media stream volume to 0..100 with rounding; a missing context, no audio
     * service or a zero maximum gives 0.
     */
    private int getSystemVolumePercent() {
        Context ctx = getContext();
        if (ctx == null) {
            return 0;
        }

        AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (max > 0) {
                // Example: a current volume of 7 out of 15 gives 46.67, which rounds to 47.
                return (int)Math.round(((float)current / max) * 100);
            }
        }

        return 0;
    }

    /**
     * Rebuilds the timer status stack from scheduler events. Play list timers (tag 2) are used
     * only while a play list is active; sound timers (tag 1) are always used.
     */
    private void updateStatusBar() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        AppSettings appSettings = AppPreferences.sharedInstance(CoreApp.getApp());
        EventScheduler scheduler = engine.getEventScheduler();

        List<Event> events = new ArrayList<>();

        // Only add play list timer events when there is a play list
        if (engine.isPlayListActive()) {
            events.addAll(scheduler.getEventsWithTag(2));
        }

        // Always include sound timers
        events.addAll(scheduler.getEventsWithTag(1));

        LayoutInflater inflater = getLayoutInflater();

        // With no events the bar is hidden and emptied, and no click listener is set on this pass.
        if (events.isEmpty()) {
            views.statusBar.setVisibility(View.GONE);
            views.statusBarContainer.removeAllViews();
        } else {
            views.statusBar.setVisibility(View.VISIBLE);
            views.statusBarContainer.removeAllViews();
            // The arrow is only useful when there is more than one row to expand, so a single
            // event hides it but keeps its space.
            views.statusBarArrow.setVisibility(events.size() == 1 ? View.INVISIBLE : View.VISIBLE);

            boolean use24HourTime = appSettings.getBooleanForKey("time24Hour", false);

            // At most five rows are inflated; with seven events only the first five in list order
            // appear.
            for (int i = 0; i < events.size() && views.statusBarContainer.getChildCount() < 5; i++) {
                Event event = events.get(i);
                // Each row is inserted at index 0, so the last event added ends up on top of the
                // stack.
                RelativeLayout eventLayout = (RelativeLayout)inflater.inflate(R.layout.event_row, views.statusBarContainer, false);
                TextView textView = eventLayout.findViewById(R.id.StatusBar_StatusMessage);
                textView.setText(event.getShortDescription(use24HourTime));
                // Add to the top of the stack
                views.statusBarContainer.addView(eventLayout, 0);
            }

            // Shifts the bar up 35 units per row beyond the first, scaled by
            // Utils.getPixelsForDensity; three rows give (3-1) * -35 = -70 before scaling.
            int collapsedY = (int)Utils.getPixelsForDensity(getActivity(), (views.statusBarContainer.getChildCount()-1) * -35.0f);

            // Restores the stored state after a rebuild: expanded true uses the shifted margin,
            // false uses a zero margin.
            if (views.expanded) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)views.statusBar.getLayoutParams();
                params.setMargins(0, collapsedY, 0, 0);
                views.statusBar.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)views.statusBar.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                views.statusBar.setLayoutParams(params);
            }

            // The listener is replaced on every rebuild, so each click uses the collapsedY of the
            // latest row count.
            views.statusBar.setOnClickListener(view -> {
                views.expanded = !views.expanded;
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)views.statusBar.getLayoutParams();
                // Animations start from the current margin and rotation, so a second click
                // mid-animation moves on from where the bar is.
                final int initialY = params.topMargin;
                final int finalY = views.expanded ? collapsedY : 0;
                final float initialArrow = views.statusBarArrow.getRotationX();
                final float finalArrow = views.expanded ? 0.f : 180.f;

                // Both animators run 200 ms: one moves the top margin between 0 and collapsedY,
                // the other turns the arrow between 0 and 180 degrees.
                ValueAnimator anim = ValueAnimator.ofInt(initialY, finalY);
                anim.setDuration(200);
                anim.addUpdateListener(valueAnimator -> {
                    int value = (int)valueAnimator.getAnimatedValue();
                    params.setMargins(0, value, 0, 0);
                    views.statusBar.setLayoutParams(params);
                });
                anim.start();

                ValueAnimator imageAnim = ValueAnimator.ofFloat(initialArrow, finalArrow);
                imageAnim.setDuration(200);
                imageAnim.addUpdateListener(valueAnimator -> {
                    float value = (float)valueAnimator.getAnimatedValue();
                    views.statusBarArrow.setRotationX(value);
                });
                imageAnim.start();
            });
        }
    }

    /**
     * Called once the engine reports it is ready; the UI is redrawn so loading text and empty
     * pages are replaced.
     */
    @Override
    protected void refreshOnReady() {

        // Engine is now ready, refresh UI.

        super.refreshOnReady();

        refreshUi();
    }

    /**
     * Options menu is turned on so onCreateOptionsMenu runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        SoundScene scene = WhiteNoiseEngine.sharedInstance(getHostActivity()).getActiveScene();
        // The alert item stays only when an active scene has missing sound files; no active scene
        // or no missing files removes it.
        if (scene == null) {
            menu.removeItem(R.id.Menu_Alert);
        } else {
            List<String> missingFiles = SoundInfoUtils.findMissingSoundsInScene(getHostActivity(), scene);

            if (missingFiles.isEmpty()) {
                menu.removeItem(R.id.Menu_Alert);
            }
        }
    }

    /**
     * Inflates the layout, builds the Views holder, then runs setup in order: gesture detector
     * first, then the pager and its adapter, then the controls, action buttons, cast button, and
     * post receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        views = new Views(root);

        setupGestureDetector();
        setupPager();
        setupControls();
        setupActionButtons();
        setupCastButton();
        registerPostReceiver();

        // Any touch on the root restarts the idle timer before the touch is handled in any other
        // way.
        root.setOnTouchListener((v, event) -> {
            scheduleAutoSleep();

            float x = event.getX();
            float y = event.getY();

            boolean detected = false;

            // Only touches outside the top left corner go to the gesture detector.
            if (x > 100 || y > 100) {
                // Touches inside the top-left 100 by 100 pixel area skip the detector, so they
                // never count as swipes.
                detected = gestureDetector.onTouchEvent(event);
            }

            // While the sleep screen is showing, an unclaimed touch wakes the app and is treated
            // as consumed.
            if (SleepActivity.active && !detected) {
                wakeFromSleep();
                // Touch was handled
                detected = true;
            }

            // Only an unclaimed finger-up counts as a click, which gives accessibility services
            // the performClick call.
            if (!detected && event.getAction() == MotionEvent.ACTION_UP) {
                return v.performClick();
            }

            // Returning false leaves the event for other handlers.
            return false;
        });

        return views.root;
    }

    /**
     * Removes the receiver and the page listener before views is released, because both reach into
     * views.
     */
    @Override
    public void onDestroyView() {
        unregisterPostReceiver();

        views.pager.removeOnPageChangeListener(this);

        // Release the references to the layout elements to avoid leaks.
        views = null;

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getHostActivity());

        if (item.getItemId() == R.id.Menu_Share) {
            SoundScene scene = engine.getActiveScene();

            // Skip showing the options, and go right to the share grid.
            WhiteNoiseShare.showShareActions(getActivity(), scene);

            TMAnalytics.logEvent("ui_action", "button_press", "share_button");
            return true;
        }

        if (item.getItemId() == R.id.Menu_Help) {
            HelpLinks.openHelp(getActivity());
            return true;
        }

        if (item.getItemId() == R.id.Menu_Rate) {
            AppRater.sharedInstance(getHostActivity()).rateApp(getActivity());
            return true;
        }

        if (item.getItemId() == R.id.Menu_Quit) {
            // Exit the application using the notify handler.
            Log.d("HomeFragment", "Exiting app from menu quit button.");
            engine.notifyApp("EXIT_APP", null);
            return true;
        }

        // Handles the alert item, then falls through to return false instead of returning true
        // like the other items.
        if (item.getItemId() == R.id.Menu_Alert) {
            showAlerts();
        }

        return false;
    }

    /**
     * Leaving the screen stops the idle countdown, so the sleep screen can't open in the
     * background.
     */
    @Override
    public void onPause() {
        super.onPause();

        // When app is minimized, cancel the sleep view timer.
        cancelAutoSleep();
    }

    /**
     * The countdown starts again from the full delay on return.
     */
    @Override
    public void onResume() {
        super.onResume();

        scheduleAutoSleep();
    }

    /**
     * Cancelled here as well, because state saving can happen without a matching onPause in this
     * path.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        cancelAutoSleep();
    }

    /**
     * Discovery runs only between onStart and onStop, and only when cast setup succeeded.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (castHelper != null) {
            castHelper.startDiscovery();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (castHelper != null) {
            castHelper.stopDiscovery();
        }
    }

    /**
     * The page listener is added here and removed in onDestroyView, so it lasts exactly as long as
     * the view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        views.pager.addOnPageChangeListener(this);

        // Swipes the detector recognises are consumed; anything else reports a click and returns
        // performClick's result.
        views.pager.setOnTouchListener((v, event) -> {
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }

            return v.performClick();
        });

        // First full redraw after the view exists, then the bar is matched to the system volume,
        // which may differ from the stored value.
        refreshUi();
        updateVolumeBar();
    }

    /**
     * Central redraw from engine state: transport buttons, title, empty text, scene label,
     * visibility, badges, favourite icon, pager alignment, tint, timer rows and summary, in that
     * order.
     */
    @Override
    protected void refreshUi() {
        if (views == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());

        List<SoundScene> soundScenes = engine.getScenesForList(engine.getActiveList());
        int activeIndex = engine.getActiveIndex();
        SoundScene soundScene = engine.getActiveScene();

        // The play/pause icon shows the action a tap will perform.
        int icon = engine.isPlaying() ? R.drawable.media_pause : R.drawable.media_play;
        views.playPauseButton.setImageResource(icon);

        // Next / Prev work differently in play list mode. We disable the buttons
        // when they are not able to do anything. There is no looping in this mode.
        if (engine.isPlayListActive()) {
            // Play list mode has no wrap: with three scenes at index 2, next is disabled and
            // dimmed to half opacity, while previous stays enabled.
            final boolean hasNext, hasPrev;
            hasNext = activeIndex < soundScenes.size()-1;
            hasPrev = activeIndex > 0;

            views.nextButton.setEnabled(hasNext);
            views.nextButton.setAlpha(hasNext ? 1.f : 0.5f);

            views.prevButton.setEnabled(hasPrev);
            views.prevButton.setAlpha(hasPrev ? 1.f : 0.5f);
        } else {
            // Outside play lists, navigation is disabled only when exactly one scene exists. With
            // zero scenes the buttons stay enabled, but the control bar is hidden below.
            final boolean hasSceneNavigation = soundScenes.size() != 1;
            views.nextButton.setEnabled(hasSceneNavigation);
            views.nextButton.setAlpha(hasSceneNavigation ? 1.f : 0.5f);

            views.prevButton.setEnabled(hasSceneNavigation);
            views.prevButton.setAlpha(hasSceneNavigation ? 1.f : 0.5f);
        }

        String label = "";

        // Each list type sets its own title and its two-paragraph empty-list help text; an
        // unmatched list leaves the label empty.
        if (engine.isSoundListActive()) {
            setTitle(getString(R.string.sounds));
            label = String.format(
                "%1$s\n\n%2$s",
                    getString(R.string.help_empty_sounds_1),
                    getString(R.string.help_empty_sounds_2));
        } else if (engine.isFavoriteListActive()) {
            setTitle(getString(R.string.favorites));
            label = String.format(
                "%1$s\n\n%2$s",
                    getString(R.string.help_empty_favorites_1),
                    getString(R.string.help_empty_favorites_2));
        } else if (engine.isMixListActive()) {
            setTitle(getString(R.string.mixes));
            label = String.format(
                "%1$s\n\n%2$s",
                    getString(R.string.help_empty_mixes_1),
                    getString(R.string.help_empty_mixes_2));
        } else if (engine.isPlayListActive()) {
            setTitle(getString(R.string.playlist));
            label = String.format(
                "%1$s\n\n%2$s",
                    getString(R.string.help_empty_playlist_1),
                    getString(R.string.help_empty_playlist_2));
        }

        // Apply initialization message if engine is still loading data.
        label = engine.isInitialized() ? label : String.format("%1$s\n\n%2$s", getString(R.string.app_name), getString(R.string.init_loading_sounds));

        // Set message to empty text control.
        views.emptyText.setText(label);

        // A null active scene leaves the label blank instead of showing stale text.
        String labelText = "";

        if (soundScene != null) {
            labelText = soundScene.getTitle();
        }

        views.soundLabel.setText(labelText);

        // An empty list shows only the help text; the control bar becomes INVISIBLE so it keeps
        // its space, while the pager and label are removed from the layout.
        if (soundScenes.isEmpty()) {
            views.emptyText.setVisibility(View.VISIBLE);
            views.controlBar.setVisibility(View.INVISIBLE);
            views.soundLabel.setVisibility(View.GONE);
            views.pager.setVisibility(View.GONE);
        } else {
            views.controlBar.setVisibility(View.VISIBLE);
            views.soundLabel.setVisibility(View.VISIBLE);
            views.pager.setVisibility(View.VISIBLE);
            views.emptyText.setVisibility(View.GONE);
        }

        MarketEngine marketEngine = MarketEngine.sharedInstance();
        // Same rule as PostBroadcastReceiver, so a redraw and a broadcast agree on the badge.
        boolean hasNewPost = marketEngine.hasNewPost() && !marketEngine.havePostSound();
        views.webBadge.setVisibility(hasNewPost ? View.VISIBLE : View.GONE);

        boolean hasNewContent = WhiteNoiseShare.hasNewImportsAvailable(CoreApp.getApp());
        views.catalogBadge.setVisibility(hasNewContent ? View.VISIBLE : View.GONE);

        boolean isFavorite = soundScene != null && engine.isFavorite(soundScene);
        icon = isFavorite ? R.drawable.media_heart : R.drawable.media_heart_off;
        views.favoriteButton.setImageResource(icon);

        // Never forced here, so a new adapter is only built when none exists yet.
        refreshPagerAdapter(false);

        updateTintColors();

        updateStatusBar();

        refreshSceneSummary();
    }

    /**
     * Stores the scroll state so showNextScene, showPreviousScene and refreshPagerAdapter can tell
     * whether the pager is idle.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        views.pagerState = state;

        // Reaching idle is where a swipe commits its scene to the engine.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            syncEngineToPager();
        }
    }

    /**
     * Logs a non-empty reason and hides the cast button; a null or empty reason only hides it.
     */
    private void showCastError(String error) {
        if (error != null && error.length() > 0) {
            Log.e("HomeFragment", "Failed to setup Google Cast: " + error);
        }

        if (views != null) {
            views.castButton.setVisibility(View.GONE);
        }
    }

    /**
     * Any scroll movement counts as activity and pushes back the sleep screen.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        scheduleAutoSleep();
    }

    /**
     * Selection during a drag is ignored here, because the idle state change will sync. A
     * selection made while already idle, such as a jump without animation, is synced right away.
     */
    @Override
    public void onPageSelected(int position) {
        scheduleAutoSleep();

        // We only need to update the engine index when the gesture settles
        // on the currently selected scene. We don't change the scenes during
        // scrolling.

        if (views.updatingPager) {
            return;
        }

        // Without this check, every page a fast swipe passes over would restart playback on that
        // scene.
        if (views.pagerState == ViewPager.SCROLL_STATE_IDLE) {
            syncEngineToPager();
        }
    }

    /**
     * A timer or event change redraws everything, which includes rebuilding the status rows.
     */
    @Override
    protected void onEventUpdated(Event event, int action) {
        super.onEventUpdated(event, action);

        refreshUi();
    }

    /**
     * Keeps the pager adapter in step with the engine's active list. It builds a new adapter when
     * forced or missing, otherwise reconfigures only on a real change, then snaps the pager to the
     * active index.
     */
    private void refreshPagerAdapter(boolean forceUpdate) {
        if (views == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        List<SoundScene> soundScenes = engine.getScenesForList(engine.getActiveList());
        int activeIndex = engine.getActiveIndex();

        a_2 adapter = (a_2)views.pager.getAdapter();

        // A new adapter is sized with the pager's current width and height.
        if (adapter == null || forceUpdate) {
            Log.d("HomeFragment", "Creating new pager adapter.");
            // The margin offset is reset in multi-window for the same reason setupPager drops the
            // page margin there.
            int horizontalMarginOffset = (int)getResources().getDimension(R.dimen.pager_margin_offset);

            // In multi window mode the pager margin is zero, so the margin offset
            // is reset to zero too.

            if (Utils.isMultiWindowMode(getActivity())) {
                horizontalMarginOffset = 0;
            }

            ScenePagerAdapter realAdapter = new ScenePagerAdapter(getActivity(), horizontalMarginOffset, views.pager.getWidth(), views.pager.getHeight());
            views.pager.setAdapter(realAdapter);
        } else {
            ScenePagerAdapter realAdapter = (ScenePagerAdapter)adapter.d();

            String listId = engine.getActiveList();

            // Example: switching from favourites to mixes changes the list id, so the adapter is
            // reconfigured even if both lists hold the same number of scenes.
            boolean listChanged = !realAdapter.getActiveList().equalsIgnoreCase(listId);
            // A scene added to or removed from the current list is caught by the count check even
            // when the id is the same.
            boolean sceneCountChanged = realAdapter.getSceneCount() != soundScenes.size();

            // Only if the active list is updated, the scene count changes or the
            // engine reports changed scenes should the pager be refreshed.
            if (listChanged || sceneCountChanged || engine.haveScenesChanged()) {
                Log.d("HomeFragment", "Refreshing pager adapter");

                realAdapter.setActiveList(engine.getActiveList());

                // More than one sound scene means looping enabled only if active scene
                // list isn't the play list.
                boolean loopingEnabled = !listId.equalsIgnoreCase("playlist") && soundScenes.size() > 1;

                // Page selection callbacks are ignored while the looping state changes.
                views.updatingPager = true;
                adapter.b(loopingEnabled);
                views.updatingPager = false;
            }
        }

        // Ensure index is correctly aligned when pager state is idle and only when
        // the current item isn't correct.
        if (views.pagerState == ViewPager.SCROLL_STATE_IDLE && views.pager.getCurrentItem() != activeIndex) {
            Log.d("HomeFragment", "Correcting pager's current item to active index of " + activeIndex);
            views.pager.setCurrentItem(activeIndex, false);
        }
    }

    /* package */ final void setSystemVolume(int percent) {
        // Sets the media stream from a 0..100 percent with truncation; does nothing without a
        // context or audio service.
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: 47 percent of a maximum of 15 is 7.05, which becomes step 7. The default 50
            // gives 7.5, also step 7, which then reads back as 47.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(max * (percent / 100.f)), 0);
        }
    }

    /**
     * Volume keys move the media stream one step, store the new percent under the key
     * setupControls reads, and move the bar.
     */
    @Override
    public boolean onVolumeKey(int keyCode, KeyEvent event) {
        // Both volume keys return true even without an audio service, so the key never reaches the
        // default handler.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            AudioManager audioManager = (AudioManager)getHostActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                // Store new volume
                AppPreferences.sharedInstance(getHostActivity()).setIntForKey("device_volume", getSystemVolumePercent());
                updateVolumeBar();
            }

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AudioManager audioManager = (AudioManager)getHostActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                // Store new volume
                AppPreferences.sharedInstance(getHostActivity()).setIntForKey("device_volume", getSystemVolumePercent());
                updateVolumeBar();
            }

            return true;
        }

        // Other keys are passed to the base class unchanged.
        return super.onVolumeKey(keyCode, event);
    }

    /**
     * Holds layout references and pager flags so that onDestroyView can release them all with one
     * assignment.
     */
    private class Views {

        /**
         * Starts idle and is updated only by onPageScrollStateChanged; it gates next/previous
         * navigation and pager realignment.
         */
        int pagerState = ViewPager.SCROLL_STATE_IDLE;
        boolean expanded;
        /**
         * Set to true only around the looping change in refreshPagerAdapter, so onPageSelected
         * returns early during that call.
         */
        boolean updatingPager = false;

        View root;
        LoopViewPager pager;
        ViewGroup controlBar;
        TextView soundLabel;
        ThemedImageButton nextButton;
        ThemedImageButton prevButton;
        ThemedImageButton playPauseButton;
        ThemedImageButton favoriteButton;
        ThemedImageButton infoButton;
        SeekBar volumeBar;
        MediaRouteButton castButton;
        ImageButton addButton;
        ImageButton webInfoButton;
        ImageButton catalogButton;
        ImageButton timersButton;
        ImageButton sleepButton;
        ViewGroup statusBar;
        ViewGroup statusBarContainer;
        ImageView statusBarArrow;
        TextView emptyText;
        TextView catalogBadge;
        TextView webBadge;

        /**
         * Looks up every view by id from the inflated root; each cast assumes fragment_home
         * declares that id with a matching widget type.
         */
        Views(View v) {
            root = v;
            pager = (LoopViewPager)v.findViewById(R.id.Pager);
            controlBar = (ViewGroup)v.findViewById(R.id.ControlBar);
            soundLabel = (TextView)v.findViewById(R.id.Controls_SoundLabel);
            nextButton = (ThemedImageButton)v.findViewById(R.id.Controls_NextButton);
            prevButton = (ThemedImageButton)v.findViewById(R.id.Controls_PrevButton);
            playPauseButton = (ThemedImageButton)v.findViewById(R.id.Controls_PlayPauseButton);
            favoriteButton = (ThemedImageButton)v.findViewById(R.id.Controls_FavoriteButton);
            infoButton = (ThemedImageButton)v.findViewById(R.id.Controls_InfoButton);
            volumeBar = (SeekBar)v.findViewById(R.id.Controls_VolumeBar);
            castButton = (MediaRouteButton)v.findViewById(R.id.castButton);
            addButton = (ImageButton)v.findViewById(R.id.ActionButton_Add);
            webInfoButton = (ImageButton)v.findViewById(R.id.ActionButton_WebInfo);
            catalogButton = (ImageButton)v.findViewById(R.id.ActionButton_Catalog);
            timersButton = (ImageButton)v.findViewById(R.id.ActionButton_Timers);
            sleepButton = (ImageButton)v.findViewById(R.id.ActionButton_Sleep);
            statusBar = (ViewGroup)v.findViewById(R.id.StatusBar);
            statusBarContainer = (ViewGroup)v.findViewById(R.id.StatusBar_Container);
            statusBarArrow = (ImageView)v.findViewById(R.id.StatusBar_Arrow);
            emptyText = (TextView)v.findViewById(R.id.emptyTextView);
            catalogBadge = (TextView)v.findViewById(R.id.ActionBar_CatalogBadgeText);
            webBadge = (TextView)v.findViewById(R.id.ActionBar_WebBadgeText);
        }
    }
}
