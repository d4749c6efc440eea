/*
 * Measures how long one sound scene plays and adds that time, in whole minutes, to per-scene and
 * overall totals in the "stats" preferences. startTrackingScene first closes any running session
 * through stopTrackingScene, then records the start time. stopTrackingScene records the stop time
 * and calls postTimeIfNeeded, which also reports the session to GAHelper under a name built from
 * the active list and the scene's sounds. getPlayTime returns the live or last session in seconds,
 * while the other getters read the stored minute totals.
 */
package com.zenvira.whitenoisebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvira.library.GAHelper;
import com.zenvira.library.Log;

import java.util.Arrays;
import java.util.Calendar;

public class PlayTimeTracker
{
    public static final String TAG = "PlayTimeTracker";

    private Context appContext;
    private SharedPreferences statsPrefs;

    /**
     * Stays set after a stop, because postTimeIfNeeded reads it while posting.
     */
    private SoundScene trackingScene;
    private boolean isTracking;
    private long startMillis;
    private long stopMillis;

    public PlayTimeTracker(Context ctx)
    {
        appContext = ctx.getApplicationContext();
        statsPrefs = appContext.getSharedPreferences("stats", Context.MODE_PRIVATE);

        // isTracking starts false, so a stop before any start posts nothing.
        startMillis = 0;
        stopMillis = 0;
    }

    public void startTrackingScene(SoundScene scene)
    {
        // Posts the previous scene's time before the scene is replaced; without this, switching
        // scenes would drop that session.
        stopTrackingScene();

        isTracking = true;
        trackingScene = scene;

        // Start tracking time
        Calendar cal = Calendar.getInstance();
        startMillis = cal.getTimeInMillis();
        stopMillis = 0;
    }

    public void stopTrackingScene()
    {
        // If we are tracking, log time
        if (isTracking)
        {
            isTracking = false;
            Calendar cal = Calendar.getInstance();
            stopMillis = cal.getTimeInMillis();
            postTimeIfNeeded();
        }
    }

    public int getPlayTime() {
        int playTime;

        if (isTracking)
        {
            Calendar cal = Calendar.getInstance();
            long nowMillis = cal.getTimeInMillis();
            // Seconds since the start, so a session started 90,500 ms ago gives 90.
            playTime = (int)(nowMillis - startMillis)/1000;
        }
        else
        {
            // Before any session both values are 0, giving 0. After a stop, this stays the
            // finished session's length until the next start.
            playTime = (int) (stopMillis - startMillis)/1000;
        }

        return playTime;
    }

    public int getPlayTime(SoundScene scene)
    {
        int timePlayed = 0;
        if (scene != null)
        {
            String filename = scene.getFilename();
            // Totals are stored per scene under its filename, in minutes.
            timePlayed = statsPrefs.getInt(filename, 0);
        }
        return timePlayed;
    }

    public int getTotalPlayTime()
    {
        int timePlayed = statsPrefs.getInt("total_play_time", 0);
        return timePlayed;
    }

    public void resetTotalPlayTime()
    {
        statsPrefs.edit().putInt("total_play_time", 0).commit();
    }

    private void postTimeIfNeeded() {
        // Log time minutes played to preferences
        int playTime = getPlayTime();
        // Only whole minutes are stored: 150 s adds 2 and loses 30 s, and a session under 60 s
        // records nothing.
        int playTimeMinutes = playTime / 60;
        long playTimeMillis = playTime * 1000;
        if (playTimeMinutes >= 1 && trackingScene != null)
        {
            String filename = trackingScene.getFilename();
            int totalSoundTime = statsPrefs.getInt(filename, 0);
            totalSoundTime += playTimeMinutes;
            statsPrefs.edit().putInt(filename, totalSoundTime).commit();

            int totalEngineTime = statsPrefs.getInt("total_play_time", 0);
            totalEngineTime += playTimeMinutes;
            statsPrefs.edit().putInt("total_play_time", totalEngineTime).commit();

            Log.d(TAG, "Played "+filename+" for "+playTimeMinutes+" minute(s). Total time: "+totalSoundTime+" minute(s). Engine Time: "+totalEngineTime+" minute(s).");

            // GAHelper receives the minutes as the value and milliseconds derived from the whole
            // seconds.
            String fullName = createTrackingNameForScene(trackingScene);
            if (fullName != null)
            {
                GAHelper.sendTimingMetric(fullName, playTimeMinutes, "playSound", fullName, playTimeMillis);
            }
        }
    }

    /**
     * Builds a dotted name that starts with a label for the engine's active list, or unknown when
     * no list matches. Each sound then adds its resource entry name, or its label lowercased with
     * spaces turned into underscores. For a mix whose sorted sounds are resource rain and file
     * Ocean Waves, the name is mix.rain.ocean_waves.
     */
    private String createTrackingNameForScene(SoundScene scene)
    {
        if (scene == null) {
            return null;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(appContext);
        String list = "unknown";
        if (engine.getActiveList().equalsIgnoreCase("favorites")) {
            list = "favorite";
        } else if (engine.getActiveList().equalsIgnoreCase("mixes")) {
            list = "mix";
        } else if (engine.getActiveList().equalsIgnoreCase("sounds")) {
            list = "sound";
        }   else if (engine.getActiveList().equalsIgnoreCase(WhiteNoiseEngine.SOUNDLIST_PLAYLIST)) {
            list = "playlist";
        }

        String name = list;
        SoundInfo[] sounds = trackingScene.getAllSounds();
        // Sorting keeps the name from depending on the order in which the scene returns its
        // sounds.
        Arrays.sort(sounds);
        for (int i = 0; i < sounds.length; i++)
        {
            SoundInfo sound = sounds[i];
            if (sound.isResource()) {
                String resName = appContext.getResources().getResourceEntryName(sound.sound);
                name += "." + resName;
            } else {
                String fileName = sound.label;
                fileName = fileName.toLowerCase().replace(" ", "_");
                name += "." + fileName;
            }
        }

        return name;
    }

}
