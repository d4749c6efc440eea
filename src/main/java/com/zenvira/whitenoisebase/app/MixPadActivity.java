/*
 * Runs a mix pad screen for one sound scene: it resolves the scene from intent extras through the
 * SoundController singleton, hands it to the MixPadView and keeps the controller's active scene
 * and playback in step. Taps on pad sounds open a MixSettingsDialog, and the add menu item opens
 * an AddSoundsDialog that enforces the controller's sound limit. The toolbar fades out five
 * seconds after the last key, touch or dialog close, and input fades it back in; the fields
 * hideTimer and controlsEnabled are shared by all of these toolbar methods. onStart registers the
 * activity as a SoundListener and syncs the controls, while onStop unregisters it and saves
 * controller state.
 */
package com.zenvira.whitenoisebase.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.zenvira.library.Log;
import com.zenvira.library.ThemedImageButton;
import com.zenvira.library.Utils;
import com.zenvira.whitenoise.R;
import com.zenvira.whitenoise.library.BaseActivity;
import com.zenvira.whitenoise.library.SceneColors;
import com.zenvira.whitenoise.library.SoundController;
import com.zenvira.whitenoise.library.SoundInfo;
import com.zenvira.whitenoise.library.SoundListener;
import com.zenvira.whitenoise.library.SoundScene;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives controller callbacks (updateControls, onVolumeChanged) only between onStart and onStop,
 * because that is where it registers and unregisters itself.
 */
public class MixPadActivity extends BaseActivity implements SoundListener
{
    /**
     * Scene shown on the pad; null when no valid id was passed, which makes finishIfEmpty close
     * the screen.
     */
    SoundScene scene = null;
    /**
     * Holds at most one pending hide task; cancelHideTimer clears it before any new one is
     * scheduled.
     */
    private Timer hideTimer;
    /**
     * When false, wakeControls, scheduleHideControls, fadeInToolbar and fadeOutToolbar all return
     * without doing anything.
     */
    private boolean controlsEnabled = true;
    /**
     * Reset to false by the dismiss and cancel listeners of both dialogs.
     */
    boolean dialogShown = false;

    /**
     * Returns null when the bundle is null, has no "soundScene" key or holds a null id; otherwise
     * it returns whatever the controller's findScene gives for that id. Used for both the launch
     * intent and activity results.
     */
    private SoundScene sceneFromBundle(Bundle args)
    {
        SoundScene scene = null;
        if (args != null && args.containsKey("soundScene"))
        {
            String sceneId = args.getString("soundScene");
            if (sceneId != null)
            {
                scene = SoundController.getInstance(this).findScene(sceneId);
            }
        }
        return scene;
    }

    /**
     * A null sound opens nothing. The hide timer is cancelled so the toolbar stays up while the
     * dialog is open, and closing the dialog restarts it through wakeControls(true).
     */
    private void showMixSettings(SoundInfo sound)
    {
        if (sound != null)
        {
            cancelHideTimer();
            final MixPadView mixPad = (MixPadView)findViewById(R.id.MixPad);
            final MixSettingsDialog dialog = new MixSettingsDialog(this);
            dialog.setContentView(R.layout.activity_mix_settings);
            dialog.setSound(sound);
            dialog.setListener(new MixSettingsDialog.Listener()
            {
                @Override
                public void onOK(SoundInfo changedSound)
                {
                    // Reloads the pad's sounds after an edit and queues a redraw from any thread.
                    mixPad.refreshSounds();
                    mixPad.postInvalidate();
                }

                @Override
                public void onCancel(SoundInfo changedSound)
                {

                }
            });

            // Both listeners run the same reset. If a cancel is also followed by a dismiss, the
            // second wakeControls cancels the timer set by the first, so only one hide stays
            // pending.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    dialogShown = false;
                    wakeControls(true);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    dialogShown = false;
                    wakeControls(true);
                }
            });

            dialog.show();
        }
    }

    /**
     * The pad view is updated first, then the action bar title. A null scene leaves the title as
     * "Mix Pad" and does not touch the controller; the mixPad lookup is not null-checked here.
     */
    private void setScene(SoundScene newScene)
    {
        this.scene = newScene;

        final MixPadView mixPad = (MixPadView)findViewById(R.id.MixPad);
        mixPad.setScene(newScene);

        String title = "Mix Pad";
        if (newScene != null)
        {
            title = "Mix Pad - " + newScene.getTitle();

            // Make the scene the active one in the mixes list if it is not already
            SoundController controller = SoundController.getInstance(this);
            // Skipping an already active scene avoids restarting playback when the screen shows
            // the mix that is already playing.
            if (!newScene.equals(controller.getActiveScene()))
            {
                // If the scene is not found in the "mixes" list (index -1), the selection is left
                // as it was, but play() below is still called.
                int index = controller.indexOfScene(newScene, "mixes");
                if (index >= 0)
                {
                    controller.selectList("mixes");
                    controller.selectSceneIndex(index);
                }

                controller.play();
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(title);
        }
    }

    // Shows the toolbar again and, if asked, restarts the auto-hide timer
    private void wakeControls(boolean sendMessage)
    {
        if (!controlsEnabled)
        {
            return;
        }

        cancelHideTimer();
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                fadeInToolbar();
            }
        });

        // onPause passes false, so the toolbar is shown but no hide task is left pending while the
        // screen is paused.
        if (sendMessage)
        {
            scheduleHideControls();
        }
    }

    /**
     * The limit check runs only for a non-null scene. For example, with a maximum of 5 and a scene
     * that already has 5 sounds, an alert is shown and no dialog opens. A null scene skips the
     * check and is passed to the dialog as a count of 0.
     */
    private void showAddSoundsDialog(SoundScene scene)
    {
        if (scene != null)
        {
            SoundController manager = SoundController.getInstance(this);
            if (scene.getSounds().length >= manager.getMaxMixSounds())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Max Sounds");
                builder.setMessage("A maximum of " + manager.getMaxMixSounds() + " sounds can be added to a mix. Remove some sounds to add new ones.");
                builder.setNeutralButton(android.R.string.ok, null);
                builder.create().show();
                return;
            }
        }

        // Unlike the settings dialog, closing this one does not restart the hide timer; it calls
        // finishIfEmpty instead.
        cancelHideTimer();
        final AddSoundsDialog dialog = new AddSoundsDialog(this);
        dialog.setListener(new AddSoundsDialog.Listener()
        {
            @Override
            public void onChoiceSelect(int index)
            {

            }

            @Override
            public void onFXSelect(SoundInfo info)
            {
                // Choosing an effect sound goes straight to the same settings dialog used for pad
                // taps.
                showMixSettings(info);
            }

            @Override
            public void onPurchaseOffered()
            {

            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                dialogShown = false;
                // Closes the screen if the mix still has no sounds, for example when it was opened
                // with showSoundsDialog for an empty scene and the user backed out.
                finishIfEmpty();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialogShown = false;
                finishIfEmpty();
            }
        });

        // Gives the dialog the current count and the maximum so it can limit how many sounds may
        // still be added.
        dialog.setSoundLimit(scene == null ? 0 : scene.getSoundCount(), SoundController.getInstance(this).getMaxMixSounds());

        dialog.show();
    }

    /**
     * Next button handler. After nextScene the controller's active scene already equals the new
     * scene, so setScene will not call play itself; the explicit stop/play restarts audio only if
     * it was already playing.
     */
    final void reloadMixState()
    {
        final SoundController manager = SoundController.getInstance(this);
        manager.nextScene();

        SoundScene scene = manager.getActiveScene();
        setScene(scene);

        if (manager.isPlaying())
        {
            manager.stop();
            manager.play();
        }
    }

    /**
     * Previous button handler; follows the same steps as reloadMixState but calls previousScene.
     */
    final void reloadMixFromStorage()
    {
        final SoundController manager = SoundController.getInstance(this);
        manager.previousScene();

        SoundScene scene = manager.getActiveScene();
        setScene(scene);

        if (manager.isPlaying())
        {
            manager.stop();
            manager.play();
        }
    }

    private void closeActivity()
    {
        finish();
    }

    // Hides the toolbar after five seconds without input
    private void scheduleHideControls()
    {
        if (!controlsEnabled)
        {
            return;
        }

        // Cancelling first makes repeated calls push the deadline back instead of stacking several
        // hide tasks.
        cancelHideTimer();

        // A new Timer is needed each time because a cancelled Timer cannot schedule again; its
        // task runs on the Timer's background thread, hence the runOnUiThread below.
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fadeOutToolbar();
                    }
                });
            }
        }, 5000);
    }

    /**
     * Only acts on a visible toolbar. setFillAfter keeps the faded look until onAnimationEnd sets
     * GONE, and that GONE state is what fadeInToolbar checks for.
     */
    final void fadeOutToolbar()
    {
        if (!controlsEnabled)
        {
            return;
        }

        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE)
        {
            Animation animation = AnimationUtils.loadAnimation(MixPadActivity.this, R.anim.fade_out);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    toolbar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });

            toolbar.startAnimation(animation);
        }
    }

    /**
     * Only acts on a toolbar that is GONE, so repeated wakes while it is visible start no
     * animation. Visibility is set in onAnimationStart so the fade-in can actually be seen.
     */
    final void fadeInToolbar()
    {
        if (!controlsEnabled)
        {
            return;
        }

        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getVisibility() == View.GONE)
        {
            Animation animation = AnimationUtils.loadAnimation(MixPadActivity.this, R.anim.fade_in);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    toolbar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });

            toolbar.startAnimation(animation);
        }
    }

    final void onSceneLoaded()
    {
    }

    final void onSceneCleared()
    {

    }

    /**
     * Nulling the field lets callers tell that no hide task is pending; Timer.cancel discards the
     * scheduled task.
     */
    private void cancelHideTimer()
    {
        if (hideTimer != null)
        {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    /**
     * The screen stays open only when a scene is set and it has at least one sound; a null scene
     * or zero sounds finishes it.
     */
    final void finishIfEmpty()
    {
        if (scene != null && scene.getSoundCount() > 0)
        {
            return;
        }

        finish();
    }

    /**
     * Syncs tint, the play/pause icon, the volume bar and the pad with the controller and the
     * system music stream. Called from onStart and by the controller as a listener.
     */
    @Override
    public void updateControls()
    {
        super.updateControls();
        applyTintColor();

        if (SoundController.getInstance(this).isPlaying())
        {
            ((ImageButton) findViewById(R.id.Controls_PlayPauseButton)).setImageResource(R.drawable.button_pause);
        }
        else
        {
            ((ImageButton) findViewById(R.id.Controls_PlayPauseButton)).setImageResource(R.drawable.button_play);
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Converts the stream volume to a 0–100 bar position. For example, 7 of a maximum of 15
        // gives 46.67, which is truncated to 46.
        float perc = ((float)value / max) * 100;

        final SeekBar volumeBar = (SeekBar) findViewById(R.id.Controls_VolumeBar);
        volumeBar.setProgress((int)perc);

        MixPadView mixPad = (MixPadView)findViewById(R.id.MixPad);
        if (mixPad != null)
        {
            mixPad.refreshSounds();
            mixPad.postInvalidate();
        }
    }

    /**
     * The volume argument is not read; the pad redraws from its own refreshed sounds.
     */
    @Override
    public void onVolumeChanged(float volume) {

        MixPadView mixPad = (MixPadView)findViewById(R.id.MixPad);
        if (mixPad != null)
        {
            mixPad.refreshSounds();
            mixPad.postInvalidate();
        }
    }

    /**
     * Colors come from the controller's active scene, not from this.scene. Toolbar buttons get a
     * MULTIPLY color filter and the transport buttons use setTintColor; a missing view is skipped,
     * and any exception is logged and leaves the remaining buttons untinted.
     */
    public void applyTintColor()
    {
        try
        {
            SoundController controller = SoundController.getInstance(this);
            SoundScene scene = controller.getActiveScene();
            if (scene != null)
            {
                int color = SceneColors.getTintColor(this, scene);

                PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;

                ImageButton addButton = (ImageButton)findViewById(R.id.ActionButton_Add);
                if (addButton != null)
                {
                    addButton.setColorFilter(color, mode);
                }

                ImageButton infoButton = (ImageButton)findViewById(R.id.ActionButton_WebInfo);
                if (infoButton != null)
                {
                    infoButton.setColorFilter(color, mode);
                }

                ImageButton catalogButton = (ImageButton)findViewById(R.id.ActionButton_Catalog);
                if (catalogButton != null)
                {
                    catalogButton.setColorFilter(color, mode);
                }

                ImageButton timerButton = (ImageButton)findViewById(R.id.ActionButton_Timers);
                if (timerButton != null)
                {
                    timerButton.setColorFilter(color, mode);
                }

                ImageButton sleepButton = (ImageButton)findViewById(R.id.ActionButton_Sleep);
                if (sleepButton != null)
                {
                    sleepButton.setColorFilter(color, mode);
                }

                ThemedImageButton prevButton = (ThemedImageButton)findViewById(R.id.Controls_PrevButton);
                if (prevButton != null)
                {
                    prevButton.setTintColor(color);
                }

                ThemedImageButton nextButton = (ThemedImageButton)findViewById(R.id.Controls_NextButton);
                if (nextButton != null)
                {
                    nextButton.setTintColor(color);
                }

                ThemedImageButton playButton = (ThemedImageButton)findViewById(R.id.Controls_PlayPauseButton);
                if (playButton != null)
                {
                    playButton.setTintColor(color);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("MixPadActivity", "Exception on setting tint color: " + e.getMessage());
        }
    }

    /**
     * Only results for request code 105 that carry data are handled. The returned extras are read
     * with the same "soundScene" key as the launch intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 105 && data != null)
        {
            this.scene = sceneFromBundle(data.getExtras());
            setScene(this.scene);
        }
    }

    /**
     * super.onBackPressed already finishes the activity by default; closeActivity then calls
     * finish as well.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        closeActivity();
    }

    /**
     * The layout must be set before any findViewById, and the toolbar installed before
     * getSupportActionBar. The scene is set before the add dialog may open so the dialog sees its
     * sound count.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mixpad);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Mix Pad");
        }

        MixPadView mixPad = (MixPadView)findViewById(R.id.MixPad);
        if (mixPad != null)
        {
            mixPad.setOnSoundClickListener(new MixPadView.MixPadSoundClickListener()
            {
                @Override
                public void onClick(SoundInfo info)
                {
                    showMixSettings(info);
                }
            });
        }

        this.scene = sceneFromBundle(getIntent().getExtras());
        setScene(this.scene);

        // Removing the extra stops the dialog from opening again when the activity is recreated
        // with the same intent, for example after a configuration change.
        if (getIntent().hasExtra("showSoundsDialog"))
        {
            boolean show = getIntent().getBooleanExtra("showSoundsDialog", false);
            getIntent().removeExtra("showSoundsDialog");

            if (show)
            {
                showAddSoundsDialog(this.scene);
            }
        }

        // The transport buttons are not null-checked, so the layout must contain all three.
        ImageButton nextButton = (ImageButton) findViewById(R.id.Controls_NextButton);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reloadMixState();
            }
        });

        ImageButton prevButton = (ImageButton) findViewById(R.id.Controls_PrevButton);
        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reloadMixFromStorage();
            }
        });

        ImageButton playButton = (ImageButton) findViewById(R.id.Controls_PlayPauseButton);
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SoundController controller = SoundController.getInstance(MixPadActivity.this);
                if (controller.isPlaying())
                {
                    controller.stop();
                }
                else
                {
                    controller.play();
                }
            }
        });

        final SeekBar volumeBar = (SeekBar) findViewById(R.id.Controls_VolumeBar);
        SharedPreferences prefs =
                getSharedPreferences(Utils.getPrefsName(this), Context.MODE_PRIVATE);
        // Starts from the stored progress, defaulting to 50; updateControls in onStart then
        // replaces it with the real stream volume.
        volumeBar.setProgress(prefs.getInt("device_volume", 50));
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Skips programmatic setProgress calls made by updateControls and onKeyDown, which
                // would otherwise write the same volume back to the system.
                if (!fromUser)
                {
                    return;
                }

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Maps the 0–100 progress onto the stream's steps. For example, progress 60 with a
                // maximum of 15 sets volume 9; flags 0 shows no system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * ((float) progress / 100)), 0);

                // Stores the raw progress on every user change so onCreate can restore the bar
                // position. commit() writes synchronously each time.
                getSharedPreferences(Utils.getPrefsName(MixPadActivity.this), Context.MODE_PRIVATE).edit().putInt("device_volume", progress).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // The control bar is hidden on this screen, although its buttons are still wired and
        // tinted above.
        ViewGroup controlBar = (ViewGroup)findViewById(R.id.ControlBar);
        if (controlBar != null)
        {
            controlBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Adds the mixes menu, whose Menu_AddMix item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.catalog_mixes, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Clears the pad's sounds when the activity is destroyed.
        MixPadView mixPad = (MixPadView)findViewById(R.id.MixPad);
        if (mixPad != null)
        {
            mixPad.clearSounds();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key press, handled or not, shows the toolbar and restarts the hide timer.
        wakeControls(true);

        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            SeekBar bar = (SeekBar) findViewById(R.id.Controls_VolumeBar);
            // Moves the stream one step and then reads the result back, so the bar shows the real
            // level rather than a guessed one. With flags 0 no system volume panel appears.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            float percent = ((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) * 100;
            bar.setProgress((int)percent);

            // Stores the same 0–100 scale that the seek bar listener stores, so onCreate restores
            // a consistent position.
            getSharedPreferences(Utils.getPrefsName(MixPadActivity.this), Context.MODE_PRIVATE).edit().putInt("device_volume", (int)percent).commit();
            handled = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            SeekBar bar = (SeekBar) findViewById(R.id.Controls_VolumeBar);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            float percent = ((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) * 100;
            bar.setProgress((int)percent);

            getSharedPreferences(Utils.getPrefsName(MixPadActivity.this), Context.MODE_PRIVATE).edit().putInt("device_volume", (int)percent).commit();
            handled = true;
        }
        else
        {
            // Keys other than volume up and down keep their default handling.
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Returns true for the two items handled here; anything else is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            closeActivity();
        }
        else if (id == R.id.Menu_AddMix)
        {
            // Uses this.scene, so a null scene opens the dialog with no limit check.
            showAddSoundsDialog(scene);
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Shows the toolbar without scheduling a hide while paused; onResume schedules it again.
        wakeControls(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        wakeControls(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        SoundController controller = SoundController.getInstance(this);
        // The listener is registered before updateControls so that no controller change between
        // the two calls is missed.
        controller.addListener(this);
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        SoundController controller = SoundController.getInstance(this);
        controller.removeListener(this);
        // State is saved on every stop, after the listener is removed.
        controller.saveState();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only touches that child views do not consume reach this method; each one wakes the
        // controls before default handling.
        wakeControls(true);
        return super.onTouchEvent(event);
    }
}
