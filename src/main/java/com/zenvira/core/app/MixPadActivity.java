/*
 * Hosts the mix pad screen, which shows one sound scene in a MixPadView and drives the shared
 * AudioPlayer from it. A scene arrives as a "soundScene" path in intent or result extras, or from
 * the player after imports and mix changes. Each route passes it through setScene, which stores it
 * in currentScene, starts or pauses playback and updates the help text. Touches, keys, resume and
 * configuration changes go through updateActivity, which refreshes the view and restarts a
 * one-shot ten second auto-hide timer. Dialogs cancel that timer while they are open, and the
 * activity listens to the player only between onStart and onStop.
 */
package com.zenvira.core.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.core.R;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.library.billing.LicenseActivity;
import com.zenvira.library.views.ThemedImageButton;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.AudioPlayer;
import com.zenvira.whitenoise.library.SceneUtils;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.audio.SceneListener;
import com.zenvira.whitenoise.library.resources.ResourceReleaser;

import java.io.File;
import java.util.List;
import java.util.Timer;

public class MixPadActivity extends LicenseActivity implements SceneListener {

    private static final String TAG = "MixPadActivity";

    boolean helpShown = false;
    /**
     * The pending auto-hide timer, or null when none is scheduled; scheduleAutoHide cancels any
     * old timer before it creates a new one, so at most one is alive.
     */
    private Timer timer = null;
    /**
     * The scene shown on the pad; the add-sound limit, help text, finishIfNoScene and removeSound
     * all read it, and setScene is where it is normally replaced.
     */
    SoundScene currentScene = null;
    /**
     * Gate for the timer and show/hide methods; when false they return at once and leave the UI as
     * it is.
     */
    private boolean enabled = true;

    /**
     * Any earlier timer is cancelled first, so a stream of user activity keeps pushing the 10000
     * ms (ten second) deadline back instead of stacking tasks; AutoHideTask runs once, on the
     * Timer's own thread rather than the UI thread.
     */
    private void scheduleAutoHide() {
        if (!this.enabled)
            return;

        cancelAutoHide();
        timer = new Timer();
        timer.schedule(new AutoHideTask(this), 10000);
    }

    /**
     * Timer.cancel drops the pending task, and nulling the field makes a second call a no-op and
     * lets scheduleAutoHide start fresh.
     */
    private void cancelAutoHide() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 105 with a non-null data intent is handled; the extras go through
        // restoreScene, so a missing or null "soundScene" path yields a null scene and setScene
        // pauses playback.
        if (requestCode == 105 && data != null)
        {
            Bundle extras = data.getExtras();
            currentScene = restoreScene(extras);
            setScene(currentScene, true);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        closeActivity();
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // A configuration change counts as user activity: the view is refreshed and the auto-hide
        // countdown restarts.
        updateActivity(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the view
        setContentView(R.layout.activity_mixpad);

        // Configure the top toolbar if available
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; without it getSupportActionBar may return null,
        // which the next check allows for.
        if (toolbar != null)
            setSupportActionBar(toolbar);

        // Get the ActionBar here to configure the way it behaves.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.d(true);
            ab.a("Mix Pad");
        }

        MixPadView mixView = (MixPadView)findViewById(R.id.MixPad);
        if (mixView != null) {
            mixView.setOnSoundClickListener(new SoundClickListener(this));
        }

        // Without a "soundScene" extra currentScene stays null, the pad is given a null scene and
        // setScene pauses the player.
        currentScene = restoreScene(getIntent().getExtras());
        setScene(currentScene, false);

        // Add sound if requested
        if (getIntent().hasExtra("showSoundsDialog")) {
            boolean show = getIntent().getBooleanExtra("showSoundsDialog", false);
            // The extra is removed once read, so a later recreation that reuses the same intent
            // does not open the dialog again.
            getIntent().removeExtra("showSoundsDialog");

            if (show)
                showAddMixDialog(currentScene);
        }

        ImageButton next = (ImageButton)findViewById(R.id.Controls_NextButton);
        next.setOnClickListener(new NextClickListener(this));

        ImageButton prev = (ImageButton)findViewById(R.id.Controls_PrevButton);
        prev.setOnClickListener(new PrevClickListener(this));

        ImageButton playPause = (ImageButton)findViewById(R.id.Controls_PlayPauseButton);
        playPause.setOnClickListener(new PlayPauseClickListener(this));

        SeekBar volumeBar = (SeekBar)findViewById(R.id.Controls_VolumeBar);
        SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), Context.MODE_PRIVATE);
        // Starts at the last percentage saved by onKeyDown, or 50 if none was saved; refreshView
        // later overwrites it with the live stream volume.
        volumeBar.setProgress(prefs.getInt("device_volume", 50));
        volumeBar.setOnSeekBarChangeListener(new VolumeChangeListener(this));

        ViewGroup controlBar = (ViewGroup)findViewById(R.id.ControlBar);
        // The control bar starts GONE; showControlBar and hideControlBar do nothing, so only this
        // line sets its visibility.
        if (controlBar != null)
            controlBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_mixpad, menu);

        // Check scene for missing sounds
        AudioPlayer player = AudioPlayer.getInstance(this);
        // The alert item stays only when the player has a scene with at least one missing sound;
        // refreshView calls supportInvalidateOptionsMenu, so this check runs again after each
        // refresh.
        SoundScene scene = player.getCurrentScene();
        if (scene == null) {
            menu.removeItem(R.id.Menu_Alert);
        } else {
            if (SceneUtils.getMissingSounds(this, scene).isEmpty())
                menu.removeItem(R.id.Menu_Alert);
        }

        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        MixPadView mixView = (MixPadView)findViewById(R.id.MixPad);
        if (mixView != null) {
            // Lets the pad view release what it holds once the activity is destroyed.
            mixView.release();
        }
    }

    @Override
    protected void onImportBatchComplete(List<WhiteNoiseShare.ImportRecord> records)
    {
        super.onImportBatchComplete(records);

        AudioPlayer player = AudioPlayer.getInstance(this);
        // After a batch import the pad shows the player's current scene without forcing playback.
        setScene(player.getCurrentScene(), false);
    }

    @Override
    protected void onImportComplete(WhiteNoiseShare.ImportRecord record)
    {
        super.onImportComplete(record);

        // Only a record with status 0 refreshes the pad, and it passes autoPlay true so the scene
        // starts playing.
        if (record.getStatus() == 0) {
            AudioPlayer player = AudioPlayer.getInstance(this);
            SoundScene scene = player.getCurrentScene();

            // Refresh the view and auto-play the scene
            setScene(scene, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key press counts as activity, including keys passed on to the superclass.
        updateActivity(true);

        // Both volume keys move the device music stream and convert it to a percent: with volume 7
        // of a maximum 15, 7/15*100 is 46.67, and the cast stores 46 both on the bar and under
        // "device_volume".
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            // Setting volume
            AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

            // Update the global device volume rather than the mix volume.
            manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            int volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float percent = ((float)volume / (float)maxVolume) * 100.0f;

            SeekBar volumeBar = (SeekBar)findViewById(R.id.Controls_VolumeBar);
            volumeBar.setProgress((int)percent);

            // Save the current volume setting
            SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), Context.MODE_PRIVATE);
            prefs.edit().putInt("device_volume", (int)percent).apply();

            // Returning true consumes the key, so the system volume panel is not shown as well.
            return true;
        }

        // Same as the volume down branch, but raising the stream by one step.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            // Setting volume
            AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

            // Update the global device volume rather than the mix volume.
            manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            int volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float percent = ((float)volume / (float)maxVolume) * 100.0f;

            SeekBar volumeBar = (SeekBar)findViewById(R.id.Controls_VolumeBar);
            volumeBar.setProgress((int)percent);

            // Save the current volume setting
            SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), Context.MODE_PRIVATE);
            prefs.edit().putInt("device_volume", (int)percent).apply();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int resultId = item.getItemId();
        if (resultId == android.R.id.home)
        {
            closeActivity();
            return true;
        }
        else if (resultId == R.id.Menu_AddMix)
        {
            showAddMixDialog(currentScene);
            return true;
        }
        else if (resultId == R.id.Menu_Alert)
        {
            // There is no return here, so the result comes from the superclass handler below.
            resolveMissingSounds();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Passing false cancels the auto-hide timer without starting a new one while the activity
        // is paused.
        updateActivity(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        updateActivity(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        AudioPlayer player = AudioPlayer.getInstance(this);
        // Registration here is paired with removal in onStop, so scene callbacks such as
        // onVolumeChanged arrive only while the activity is started.
        player.addSceneListener(this);
        refreshView();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        AudioPlayer player = AudioPlayer.getInstance(this);
        player.removeSceneListener(this);
        // Player state is saved each time the activity stops.
        player.saveState();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        updateActivity(true);

        return super.onTouchEvent(event);
    }

    @Override
    public void refreshView()
    {
        // Pulls all shown state from the player and audio manager: tints, play/pause icon, volume
        // bar percent and pad contents, then asks for the options menu to be rebuilt.
        super.refreshView();
        updateTintColors();

        AudioPlayer player = AudioPlayer.getInstance(this);
        if (player.isPlaying())
        {
            ImageButton btn = (ImageButton)findViewById(R.id.Controls_PlayPauseButton);
            btn.setImageResource(R.drawable.media_pause);
        }
        else {
            ImageButton btn = (ImageButton)findViewById(R.id.Controls_PlayPauseButton);
            btn.setImageResource(R.drawable.media_play);
        }

        AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Same percent mapping as onKeyDown, for example 10 of 15 gives 66.67, shown as 66.
        float percent = ((float)volume / (float)maxVolume) * 100.0f;

        // Update the current volume
        SeekBar volumeBar = (SeekBar)findViewById(R.id.Controls_VolumeBar);
        volumeBar.setProgress((int) percent);

        MixPadView mixView = (MixPadView)findViewById(R.id.MixPad);
        if (mixView != null)
        {
            mixView.refresh();
            mixView.postInvalidate();
        }

        supportInvalidateOptionsMenu();
    }

    private void closeActivity() {
        finish();
    }

    /**
     * The fade-out starts only when the toolbar is VISIBLE; fillAfter keeps the faded end state,
     * and ToolbarHideListener receives the toolbar for when the animation ends.
     */
    final void hideToolbar() {
        if (!this.enabled)
            return;

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE) {
            Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            fadeOut.setFillAfter(true);
            fadeOut.setAnimationListener(new ToolbarHideListener(this, toolbar));
            toolbar.startAnimation(fadeOut);
        }
    }

    /**
     * Same pattern as hideToolbar, for the help text.
     */
    final void hideHelpText() {
        if (!this.enabled)
            return;

        TextView helpText = (TextView)findViewById(R.id.helpText);
        if (helpText != null && helpText.getVisibility() == View.VISIBLE) {
            Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            fadeOut.setFillAfter(true);
            fadeOut.setAnimationListener(new HelpHideListener(this, helpText));
            helpText.startAnimation(fadeOut);
        }
    }

    /**
     * The playlist is cleared and the pad shows the player's resulting scene; playback is checked
     * after setScene, which may itself start it, and a playing player is paused and played again.
     */
    final void clearMixes()
    {
        AudioPlayer player = AudioPlayer.getInstance(this);
        player.clearPlaylist();
        setScene(player.getCurrentScene(), false);

        // Restart if playing
        if (player.isPlaying()) {
            player.pause();
            player.play();
        }
    }

    /**
     * Same flow as clearMixes, but removing all mixes from the player instead of clearing the
     * playlist.
     */
    final void removeMixes()
    {
        AudioPlayer player = AudioPlayer.getInstance(this);
        player.removeAllMixes();
        setScene(player.getCurrentScene(), false);

        // Restart if playing
        if (player.isPlaying()) {
            player.pause();
            player.play();
        }
    }

    /**
     * A scene with at least one sound gets the two editing hints on separate lines; a null or
     * empty scene gets the empty-mix hint.
     */
    private void updateHelpText() {
        TextView helpText = (TextView)findViewById(R.id.helpText);
        if (helpText != null) {
            if (currentScene != null && currentScene.getSoundCount() > 0) {
                helpText.setText(String.format("%1$s\n%2$s", getString(R.string.mix_help_edit_1), getString(R.string.mix_help_edit_2)));
            } else {
                helpText.setText(getString(R.string.mix_help_empty));
            }
        }
    }

    /**
     * Acts only when the toolbar is GONE, while hideToolbar acts only when it is VISIBLE, so an
     * INVISIBLE toolbar is touched by neither.
     */
    final void showToolbar() {
        if (!this.enabled)
            return;

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getVisibility() == View.GONE) {
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            fadeIn.setFillAfter(true);
            fadeIn.setAnimationListener(new ToolbarShowListener(this, toolbar));
            toolbar.startAnimation(fadeIn);
        }
    }

    /**
     * Acts only when the help text is INVISIBLE, not GONE.
     */
    final void showHelpText() {
        if (!this.enabled)
            return;

        TextView helpText = (TextView)findViewById(R.id.helpText);
        if (helpText != null && helpText.getVisibility() == View.INVISIBLE) {
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            fadeIn.setFillAfter(true);
            fadeIn.setAnimationListener(new HelpShowListener(this, helpText));
            helpText.startAnimation(fadeIn);
        }
    }

    final void finishIfNoScene() {
        // A null scene or one with zero sounds closes the screen.
        if (currentScene == null || currentScene.getSoundCount() <= 0) {
            finish();
        }
    }

    final void editSound(final SoundInfo sound)
    {
        // Make sure we have a valid sound to work with
        if (sound == null)
            return;

        // Cancel the auto-hide timer while the dialog is shown
        cancelAutoHide();

        // Check whether the sound is available locally
        if (SceneUtils.isSoundMissing(this, sound)) {
            // If available in imports, prompt user for import. Otherwise, inform them it's not available.
            String expectedName = WhiteNoiseShare.toFileName(new SoundScene(sound), ".wna");
            File copyFile = null;
            for (File file : WhiteNoiseShare.getImportedFiles(this)) {
                if (file.getAbsolutePath().endsWith(expectedName)) {
                    copyFile = file;
                    break;
                }
            }

            if (copyFile != null) {
                // A matching file found among imports is offered for import through its file URI.
                this.askImport(expectedName, String.format(getString(R.string.error_mix_missing_sound_downloaded_message), expectedName), Uri.fromFile(copyFile), false);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.error_import_warning_title);
                builder.setMessage(R.string.error_mix_missing_sound_message);
                // Both listeners receive the missing sound; the neutral button only closes the
                // dialog.
                builder.setPositiveButton(R.string.error_mix_missing_sound_positive, new MissingSoundPositiveListener(this, sound));
                builder.setNegativeButton(R.string.error_mix_missing_sound_negative, new MissingSoundNegativeListener(this, sound));
                builder.setNeutralButton(R.string.cancel, null);
                builder.create().show();
            }
            // A missing sound never opens the settings editor.
            return;
        }
        // Show the sound editor for the specified sound
        final MixPadView mixView = (MixPadView)findViewById(R.id.MixPad);
        final SoundSettingsDialog dialog = new SoundSettingsDialog(this);
        dialog.setContentView(R.layout.activity_mix_settings);
        dialog.setSound(sound);
        // The settings listener gets the pad view so changes can reach it; mixView can be null if
        // the layout lacks the pad.
        dialog.setOnSettingsChangedListener(new SoundSettingsListener(this, mixView));
        dialog.setOnDismissListener(new SoundSettingsDismissListener(this));
        dialog.setOnCancelListener(new SoundSettingsCancelListener(this));
        dialog.show();
    }

    public void updateTintColors()
    {
        // Any exception during tinting is logged instead of thrown, including a failed cast of a
        // media button to ThemedImageButton.
        try {
            AudioPlayer player = AudioPlayer.getInstance(this);
            SoundScene scene = player.getCurrentScene();
            // With no current scene the method returns early and the buttons keep their previous
            // tints.
            if (scene == null)
                return;

            int sceneColor = SceneUtils.getSceneColor(this, scene);
            // Action buttons get a MULTIPLY colour filter in the scene colour, while media buttons
            // get the same colour through setTintColor.
            PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;

            // Main action buttons
            ImageButton btn = (ImageButton)findViewById(R.id.ActionButton_Add);
            if (btn != null)
                btn.setColorFilter(sceneColor, mode);

            btn = (ImageButton)findViewById(R.id.ActionButton_WebInfo);
            if (btn != null)
                btn.setColorFilter(sceneColor, mode);

            btn = (ImageButton)findViewById(R.id.ActionButton_Catalog);
            if (btn != null)
                btn.setColorFilter(sceneColor, mode);

            btn = (ImageButton)findViewById(R.id.ActionButton_Timers);
            if (btn != null)
                btn.setColorFilter(sceneColor, mode);

            btn = (ImageButton)findViewById(R.id.ActionButton_Sleep);
            if (btn != null)
                btn.setColorFilter(sceneColor, mode);

            // Media bar buttons
            ThemedImageButton themedButton = (ThemedImageButton)findViewById(R.id.Controls_PrevButton);
            if (themedButton != null)
                themedButton.setTintColor(sceneColor);

            themedButton = (ThemedImageButton)findViewById(R.id.Controls_NextButton);
            if (themedButton != null)
                themedButton.setTintColor(sceneColor);

            themedButton = (ThemedImageButton)findViewById(R.id.Controls_PlayPauseButton);
            if (themedButton != null)
                themedButton.setTintColor(sceneColor);
        } catch (Exception ex) {
            Log.e(TAG, "Exception on setting tint color: " + ex.getMessage());
        }
    }

    @Override
    public void onVolumeChanged(float mixVolume) {
        MixPadView mixView = (MixPadView)findViewById(R.id.MixPad);
        if (mixView != null)
        {
            mixView.refresh();
            mixView.postInvalidate();
        }
    }

    private void updateActivity(boolean showControls) {
        if (!this.enabled)
            return;

        cancelAutoHide();
        // runOnUiThread runs the task at once when called on the UI thread and posts it otherwise,
        // so this is also usable from other threads.
        runOnUiThread(new RefreshViewTask(this));
        // Only showControls true restarts the ten second countdown; false leaves no timer running.
        if (showControls)
            scheduleAutoHide();
    }

    private SoundScene restoreScene(Bundle extras) {
        // Null is returned for null extras, a missing "soundScene" key or a null path; otherwise
        // the player loads the scene from that path.
        if (extras == null)
            return null;

        if (extras.containsKey("soundScene")) {
            String path = extras.getString("soundScene");
            if (path != null) {
                AudioPlayer player = AudioPlayer.getInstance(this);
                return player.loadScene(path);
            }
        }

        return null;
    }

    final void setScene(SoundScene newScene, boolean autoPlay) {
        this.currentScene = newScene;
        final AudioPlayer player = AudioPlayer.getInstance(this);
        final MixPadView padView = (MixPadView)findViewById(R.id.MixPad);
        // The pad is updated first, even when newScene is null; the layout must contain the MixPad
        // view.
        padView.setScene(newScene);

        // Set other details and play if needed
        if (newScene != null && newScene.isMixable()) {
            boolean warpToEnd = false;
            // Switching happens when the scene differs from the player's or nothing is playing.
            if (!newScene.equals(player.getCurrentScene()) || !player.isPlaying()) {
                int index = player.getCategoryIndex(newScene, "mixes");
                // A scene found in the "mixes" category becomes the active mix: the category is
                // removed, the index is set and playback starts, and warpToEnd then skips the
                // autoPlay restart below.
                if (index >= 0) {
                    player.removeCategory("mixes");
                    player.setMixIndex(index);
                    player.play();
                    warpToEnd = true;
                }
            }

            // A scene with sounds that was not switched above is restarted when autoPlay is set: a
            // playing player is paused and then played.
            if (autoPlay && !warpToEnd) {
                if (newScene.getSoundCount() > 0) {
                    if (player.isPlaying())
                        player.pause();
                    player.play();
                }
            }
        }
        else {
            // A null or non-mixable scene always pauses playback.
            player.pause();
        }

        updateHelpText();
    }

    private void showAddMixDialog(SoundScene scene)
    {
        // Make sure we can add more sounds first
        if (currentScene != null)
        {
            AudioPlayer player = AudioPlayer.getInstance(this);
            // The limit is read from currentScene, not from the scene argument: with a maximum of
            // 8 and 8 sounds already present, an error dialog appears and the add dialog does not.
            if (currentScene.getSoundCount() >= player.getMaxMixSounds()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.error_mix_error));
                builder.setMessage(String.format(getString(R.string.error_mix_max_sounds), player.getMaxMixSounds()));
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
                return;
            }
        }

        // Cancel the auto-hide timer while the dialog is shown
        cancelAutoHide();

        // Otherwise show the sound list to add more sounds to the mix
        final AddMixDialog dialog = new AddMixDialog(this);
        dialog.setAddListener(new AddSoundListener(this, dialog));
        dialog.setOnDismissListener(new AddDialogDismissListener(this));
        dialog.setOnCancelListener(new AddDialogCancelListener(this));
        // The dialog receives the current count (0 when there is no scene) and the player's
        // maximum.
        dialog.setLimits(currentScene != null ? currentScene.getSoundCount() : 0, AudioPlayer.getInstance(this).getMaxMixSounds());
        dialog.show();
    }

    private void removeSound(SoundInfo sound)
    {
        if (currentScene == null)
            return;

        // Removal is saved to disk, unused resources are released and player state is saved before
        // anything is deleted.
        currentScene.removeSound(sound);

        // Save the scene and release unused resources
        SceneUtils.saveScene(this, currentScene);
        ResourceReleaser.release();

        AudioPlayer player = AudioPlayer.getInstance(this);
        player.saveState();

        // If the scene has no sounds left, delete it
        if (currentScene.getSounds().size() <= 0) {
            player.deleteScene(currentScene);
            currentScene = null;
        }

        setScene(currentScene, true);
        refreshView();
    }

    final void hideControlBar() {
        // Intentionally empty
    }

    final void showControlBar() {
        // Intentionally empty
    }
}
