/*
 * Runs the settings screen backed by an app-specific preferences file: it fills list summaries
 * from stored values, mirrors string list choices into integer keys and applies changes to the
 * shared AudioController as they happen. Receivers are paired with the lifecycle: the screen-lock
 * helper is registered in onCreate and released in onDestroy, while the user-present and exit
 * receivers are registered in onStart and released in onStop. onStop also finishes the activity,
 * so it closes whenever it leaves the screen. Volume keys adjust the music stream directly and
 * store the new level. The dump methods build one-line or multi-line text about preferences, audio
 * routing, scenes and free storage.
 */
package com.zenvira.whitenoisebase.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.zenvira.library.AppDefs;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.library.helpers.FacebookHelper;
import com.zenvira.library.helpers.GAHelper;
import com.zenvira.library.helpers.ScreenLockHelper;
import com.zenvira.whitenoise.R;
import com.zenvira.whitenoise.library.AudioController;
import com.zenvira.whitenoise.library.SoundScene;

import java.io.File;
import java.util.Map;
import java.util.Set;

public class MainPreferenceActivity extends PreferenceActivity implements
                                                               SharedPreferences.OnSharedPreferenceChangeListener {
    private UserPresentReceiver userPresentReceiver;
    private ExitReceiver exitReceiver;
    private AudioManager audioManager;
    private ScreenLockHelper screenLockHelper;

    private com.zenvira.whitenoise.library.EventHelper ignoreHelper;

    /**
     * Produces "key=value " pairs for every stored preference, each followed by a space, so the
     * result ends with a trailing space.
     */
    final String dumpPreferences() {
        StringBuilder stringBuilder = new StringBuilder();
        SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), 0);
        Map<String, ?> prefMap = prefs.getAll();
        Set<String> keyList = prefMap.keySet();

        for (String key : keyList) {
            stringBuilder.append(key + "=" + prefMap.get(key) + " ");
        }

        return stringBuilder.toString();
    }

    /**
     * The stored string is used directly as an index into thread_labels, and the label replaces
     * the "[n]" marker in the summary text.
     */
    private void updateThreadedPlaybackSummary(SharedPreferences prefs) {
        String[] labels = getResources().getStringArray(R.array.thread_labels);
        String value = prefs.getString("threadedPlayback2", "0");
        int index = Integer.parseInt(value);
        String threadLabel = labels[index];

        String prefStr = getString(R.string.threaded_playback_summary);
        String newStr = prefStr.replace("[n]", threadLabel);

        Preference pref = findPreference("threadedPlayback2");
        pref.setSummary(newStr);
    }

    /**
     * Reports the four routing flags from AudioManager as space-separated "Name=true/false" pairs.
     */
    final String dumpAudioState() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        String speaker = "Speaker=" + am.isSpeakerphoneOn() + " ";
        String btsco = "BluetoothSco=" + am.isBluetoothScoOn() + " ";
        String btA2dp = "BluetoothA2dp=" + am.isBluetoothA2dpOn() + " ";
        String headset = "WiredHeadset=" + am.isWiredHeadsetOn();

        return speaker + btsco + btA2dp + headset;
    }

    /**
     * Lists each scene as "title (uid)" per line, first under "Single Scenes:" for the "sounds"
     * group, then under "Mix Scenes:" for "mixes".
     */
    final String dumpSceneList() {
        StringBuilder stringBuilder = new StringBuilder();
        AudioController audioController = AudioController.sharedInstance(this);
        SoundScene[] sounds = audioController.getScenes("sounds");
        SoundScene[] mixes = audioController.getScenes("mixes");
        SoundScene scene;

        stringBuilder.append("Single Scenes:\n");
        for (int i = 0; i < sounds.length; i++) {
            scene = sounds[i];
            stringBuilder.append(scene.getTitle() + " (" + scene.getUid() + ")\n");
        }
        stringBuilder.append("Mix Scenes:\n");
        for (int i = 0; i < mixes.length; i++) {
            scene = mixes[i];
            stringBuilder.append(scene.getTitle() + " (" + scene.getUid() + ")\n");
        }

        return stringBuilder.toString();
    }

    /**
     * Free space is available blocks times block size; for example 1000 blocks of 4096 bytes gives
     * 4,096,000 bytes, which Formatter turns into a readable size.
     */
    final String dumpStorageInfo() {
        File p1, p2;

        p1 = Environment.getDataDirectory();
        p2 = Environment.getExternalStorageDirectory();

        StatFs stat1 = new StatFs(p1.getPath());
        StatFs stat2 = new StatFs(p2.getPath());
        long blockSize = stat1.getBlockSize();
        long availableBlocks = stat1.getAvailableBlocks();
        long blockSize2 = stat2.getBlockSize();
        long availableBlocks2 = stat2.getAvailableBlocks();
        availableBlocks = availableBlocks * blockSize;
        availableBlocks2 = availableBlocks2 * blockSize2;

        String str1 = "Internal= " + Formatter.formatFileSize(this, availableBlocks);
        String str2 = "External= " + Formatter.formatFileSize(this, availableBlocks2);

        return str1 + " " + str2;
    }

    /**
     * Reopens this screen with its own intent; overridePendingTransition(0, 0) after both finish
     * and startActivity suppresses the close and open animations.
     */
    final void restartActivity() {
        Intent i = getIntent();
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    /**
     * Result code 2 is also set when back is pressed, so home and back report the same result to
     * the caller.
     */
    private void finishWithResult() {
        setResult(2);
        finish();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FacebookHelper helper = FacebookHelper.sharedHelper();
        if (helper.handleOnActivityResult(this, requestCode, resultCode, data)) {

        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set preferences to be saved in app specific file.
        String prefsName = Utils.getPrefsName(this);
        PreferenceManager pm = getPreferenceManager();
        pm.setSharedPreferencesName(prefsName);

        // The preferences XML is looked up by name at runtime.
        int xmlId = getResources().getIdentifier("preferences", "xml", this.getPackageName());
        addPreferencesFromResource(xmlId);

        ignoreHelper = new com.zenvira.whitenoise.library.EventHelper(this);

        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // Registering here routes every change made on this screen to onSharedPreferenceChanged
        // until onDestroy unregisters it.
        prefs.registerOnSharedPreferenceChangeListener(this);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenLockHelper = new ScreenLockHelper();
        registerReceiver(screenLockHelper, intentFilter);

        // Get the clock type and update the summary with the current value selected.
        String clockTypeStr = prefs.getString("clockType_str", "0");
        String[] clockTypeLabels = getResources().getStringArray(R.array.clock_labels);
        // Clamped into the label range, so with three labels a stored 7 shows labels[2] and a
        // negative value shows labels[0].
        int clockIndex = Integer.parseInt(clockTypeStr);
        if (clockIndex >= clockTypeLabels.length)
            clockIndex = clockTypeLabels.length - 1;
        else if (clockIndex < 0)
            clockIndex = 0;

        String clockType = clockTypeLabels[clockIndex];
        ListPreference preference = (ListPreference) findPreference("clockType_str");
        String prefStr = getResources().getString(R.string.preference_clocktype_summary);
        String newStr = prefStr.replace("[n]", clockType);
        preference.setSummary(newStr);

        // Update the buffer size summary.
        String bufSize = prefs.getString("bufferSize_str3", "2");
        String[] bufSizeLabels = getResources().getStringArray(R.array.buffer_labels);
        int sizeIndex = Integer.parseInt(bufSize);
        // Buffer values start at 1, so the default "2" shows buffer_labels[1]; values past the end
        // show the last label.
        sizeIndex = sizeIndex - 1;
        if (sizeIndex >= bufSizeLabels.length)
            sizeIndex = bufSizeLabels.length - 1;
        String size = bufSizeLabels[sizeIndex];
        preference = (ListPreference) findPreference("bufferSize_str3");
        prefStr = getResources().getString(R.string.preference_buffer_size_summary);
        newStr = prefStr.replace("[n]", size);
        preference.setSummary(newStr);

        // Update the threaded playback summary.
        updateThreadedPlaybackSummary(prefs);

        // Update the snooze time summary
        Integer snoozeTime = Integer.parseInt(prefs.getString("alarm_snooze_time_str", "5"));
        preference = (ListPreference) findPreference("alarm_snooze_time_str");
        prefStr = getResources().getString(R.string.preference_alarm_snooze_time_summary);
        // A positive value such as 10 replaces "[n]"; 0 or less replaces the whole "[n] Minutes"
        // phrase with "None".
        if (snoozeTime > 0)
            newStr = prefStr.replace("[n]", snoozeTime.toString());
        else
            newStr = prefStr.replace("[n] Minutes", "None");

        preference.setSummary(newStr);

        Preference pref;
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            pref = findPreference("build_version");
            pref.setSummary(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MainPreferenceActivity", "Unable to retrieve package information.");
        }

        PreferenceClickListener clickListener = new PreferenceClickListener(this);
        pref = findPreference("view_help");
        pref.setOnPreferenceClickListener(clickListener);
        pref = findPreference("send_feedback");
        pref.setOnPreferenceClickListener(clickListener);
        pref = findPreference("restore_defaults");
        pref.setOnPreferenceClickListener(clickListener);
        pref = findPreference("rate_app");
        pref.setOnPreferenceClickListener(clickListener);
        pref = findPreference("report_problem");
        pref.setOnPreferenceClickListener(clickListener);
        pref = findPreference("more_apps");
        pref.setOnPreferenceClickListener(clickListener);
        // upgradeApp may be absent from the XML, so it is the only preference checked for null
        // before use.
        pref = findPreference("upgradeApp");
        if (pref != null)
            pref.setOnPreferenceClickListener(clickListener);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void onDestroy() {
        ignoreHelper = null;
        unregisterReceiver(screenLockHelper);
        screenLockHelper = null;

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                this);
        super.onDestroy();
    }

    /**
     * Volume keys are consumed here: the music stream moves one step with the system volume UI,
     * and the resulting level is saved as device_volume.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc = true;
        float ratio;
        int value;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            ratio = (float) value / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100f;

            getPreferenceManager().getSharedPreferences().edit().putInt("device_volume", value).commit();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            ratio = (float) value / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100f;

            getPreferenceManager().getSharedPreferences().edit().putInt("device_volume", value).commit();
        } else {
            // Back sets result code 2 before the default handling closes the screen.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                setResult(2);
            }
            rc = super.onKeyDown(keyCode, event);
        }

        return rc;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                finishWithResult();
                break;
            }
            // Item 0 restores volume 100 and balance 50, then restarts the screen so it is rebuilt
            // from the reset values.
            case 1: {
                finish();
                break;
            }
            case 0: {
                SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                prefs.edit().putInt("sound_volume", 100).commit();
                prefs.edit().putInt("sound_balance", 50).commit();
                restartActivity();
                break;
            }

            default: {
                rc = false;
                break;
            }
        }
        return rc;
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();

        // ignoreHelper is created again if it was cleared, then resumed.
        if (ignoreHelper == null)
            ignoreHelper = new com.zenvira.whitenoise.library.EventHelper(this);
        ignoreHelper.resume();

        FacebookHelper.reportAppInstall(this, AppDefs.FACEBOOK_ID);
    }

    /**
     * Keys are matched case-insensitively and each branch applies one setting to the shared
     * AudioController or to the window.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        AudioController player = AudioController.sharedInstance(this);

        if (key.equalsIgnoreCase("sound_volume")) {
            player.updateVolume();
        } else if (key.equalsIgnoreCase("sound_balance")) {
            player.updateVolume();
        } else if (key.equalsIgnoreCase("sound_pitch")) {
            int value = prefs.getInt(key, 50);
            player.setPitch(value);
        } else if (key.equalsIgnoreCase("bufferSize_str3")) {
            String value = prefs.getString(key, "2");
            Integer numValue = Integer.parseInt(value);
            // The chosen string is copied to the integer key bufferSize3, and playback is stopped
            // and started again so a running stream picks up the new size.
            prefs.edit().putInt("bufferSize3", numValue).commit();
            if (player.isPlaying()) {
                player.stop();
                player.play();
            }

            ListPreference preference = (ListPreference) findPreference(key);
            String prefStr = getResources().getString(R.string.preference_buffer_size_summary);
            String[] bufSizeLabels = getResources().getStringArray(R.array.buffer_labels);
            // Same mapping as in onCreate: value 2 gives buffer_labels[1], with overlarge values
            // clamped to the last label.
            int sizeIndex = numValue;
            sizeIndex = sizeIndex - 1;
            if (sizeIndex >= bufSizeLabels.length)
                sizeIndex = bufSizeLabels.length - 1;
            String size = bufSizeLabels[sizeIndex];
            prefStr = prefStr.replace("[n]", size);
            preference.setSummary(prefStr);
        } else if (key.equalsIgnoreCase("clockType_str")) {
            String value = prefs.getString(key, "0");
            int typeIndex = Integer.parseInt(value);
            // The integer copy is stored under clockType before clamping, so it keeps the raw
            // parsed value while the summary uses the clamped label.
            prefs.edit().putInt("clockType", typeIndex).commit();

            ListPreference preference = (ListPreference) findPreference(key);
            String prefStr = getResources().getString(R.string.preference_clocktype_summary);
            String[] clockTypeLabels = getResources().getStringArray(R.array.clock_labels);
            if (typeIndex >= clockTypeLabels.length)
                typeIndex = clockTypeLabels.length - 1;
            else if (typeIndex < 0)
                typeIndex = 0;

            String clockType = clockTypeLabels[typeIndex];
            prefStr = prefStr.replace("[n]", clockType);
            preference.setSummary(prefStr);
        } else if (key.equalsIgnoreCase("screen_lock")) {
            boolean value = prefs.getBoolean(key, false);

            // When screen_lock is on, keep-screen-on is cleared and the screen may turn off; when
            // off, the flag is added.
            if (value) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else if (key.equalsIgnoreCase("ignore_events")) {
            boolean value = prefs.getBoolean(key, false);

            // A true value stops the event listener and a false one starts it again.
            if (value)
                ignoreHelper.stopListening();
            else
                ignoreHelper.startListening(true);
        } else if (key.equalsIgnoreCase("alarm_snooze_time_str")) {
            String value = prefs.getString(key, "5");
            Integer numValue = Integer.parseInt(value);
            // Stored as alarm_snooze_time, with the same "None" summary rule as in onCreate for 0
            // or less.
            prefs.edit().putInt("alarm_snooze_time", numValue).commit();

            ListPreference preference = (ListPreference) findPreference(key);
            String prefStr = getResources().getString(R.string.preference_alarm_snooze_time_summary);
            if (numValue > 0)
                prefStr = prefStr.replace("[n]", numValue.toString());
            else
                prefStr = prefStr.replace("[n] Minutes", "None");
            preference.setSummary(prefStr);
        } else if (key.equalsIgnoreCase("disable_social")) {
            prefs.getBoolean(key, false);
        } else if (key.equalsIgnoreCase("disable_remote_controls")) {
            // Defaults to true here, so a missing value unregisters remote controls.
            boolean value = prefs.getBoolean(key, true);

            if (!value)
                player.registerRemoteControls();
            else
                player.unregisterRemoteControls();
        } else if (key.equalsIgnoreCase("threadedPlayback2")) {
            // A running player is restarted so the new thread setting takes effect.
            updateThreadedPlaybackSummary(prefs);

            if (player.isPlaying()) {
                player.stop();
                player.play();
            }
        } else if (key.equalsIgnoreCase("decodeCaching")) {

        } else if (key.equalsIgnoreCase("auto_sleep")) {

        } else if (key.equalsIgnoreCase("sleep_auto_share")) {

        } else if (key.equalsIgnoreCase("background_audio")) {

        } else if (key.equalsIgnoreCase("mute_during_call")) {

        } else if (key.equalsIgnoreCase("alarm_snooze_play")) {

        } else if (key.equalsIgnoreCase("prevent_clock_burn")) {

        }
    }

    public void onStart() {
        super.onStart();
        // The user-present and exit receivers registered here are released in onStop, so the two
        // methods must stay paired.
        screenLockHelper.onStart(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        userPresentReceiver = new UserPresentReceiver(this);
        registerReceiver(userPresentReceiver, intentFilter);

        exitReceiver = new ExitReceiver(this);
        IntentFilter filter = new IntentFilter();
        // The exit broadcast is received through LocalBroadcastManager, so only broadcasts sent
        // inside this app reach it.
        filter.addAction("com.zenvira.whitenoise.base.EXIT_APP");
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver, filter);
        GAHelper.onActivityStart(this);
    }

    public void onStop() {
        super.onStop();

        // Gives the helper the current user-present and screen-on state, as tracked by
        // screenLockHelper, before the screen stops.
        if (ignoreHelper != null) {
            ignoreHelper.onActivityStop(screenLockHelper.isUserPresent(),
                    screenLockHelper.isScreenOn(this));
        }

        unregisterReceiver(userPresentReceiver);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);
        GAHelper.onActivityStop(this);

        // Close the preferences screen once it is no longer visible.
        finish();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Forwards the leave hint so screenLockHelper can take it into account when deciding
        // whether the user left the app.
        screenLockHelper.onUserLeaveHint(this);
    }
}
