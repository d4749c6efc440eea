/*
 * Hosts a paged recorder flow in a LockedViewPager with sound, photo, map and details pages; the
 * map page is dropped when Utils.isGoogle() is false. When launched with a soundId whose scene has
 * stored sounds, it runs in edit mode. In that mode the sound page is left out by shifting every
 * page index down by one, the scene's first sound data is merged into the metadata, and its photo
 * and audio are copied to the working files recording_temp.jpg and recording.wnd in the data
 * directory. The adapter, navigation, menu and back handling all compare the pager position
 * against the static page indexes minus that shift. Backing out of the first page deletes the
 * working files and finishes with result code 2.
 */
package com.zenvira.whitenoise.recorder;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dd.plist.NSDictionary;
import com.zenvira.library.Log;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.LockedViewPager;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;

import java.util.HashMap;
import java.util.List;

import app.recorder.MapFragment;
import app.recorder.RecordingFragment;
import app.recorder.RecorderDetailsFragment;

public class RecorderActivity extends CoreActivity {

    /**
     * These fields are static and rewritten in each onCreate, so every instance shares the layout
     * of the most recently created one; a value of -1 marks a dropped page.
     */
    public static int soundPageIndex = 0;
    public static int photoPageIndex = 1;
    public static int mapPageIndex = 2;
    public static int detailsPageIndex = 3;
    public static int pageCount = 4;

    private NSDictionary metadata;

    private LockedViewPager pager = null;

    /**
     * True only when an existing scene with at least one sound is being edited. It is set in
     * onCreate before the adapter is created and is read by every page calculation.
     */
    private boolean editing = false;
    private SoundScene scene = null;
    private boolean resumed = false;

    public static native String nativeLoop(String input, String output);

    private class RecorderPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keeps one fragment per position so getItem returns the same instance each time.
         * onPageSelected relies on this to reach the MapFragment that is actually on screen rather
         * than a fresh one.
         */
        private HashMap fragmentCache;

        public RecorderPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentCache = new HashMap();
        }

        private Fragment createFragment(int number)
        {
            if (fragmentCache.containsKey(number))
            {
                return (Fragment)fragmentCache.get(number);
            }

            Fragment f = null;

            // Positions count from zero after the edit shift. Example in edit mode with the map
            // page: position 0 is photo (1 - 1), 1 is map and 2 is details, while soundPageIndex -
            // 1 = -1 matches nothing.
            int offset = editing ? 1 : 0;

            if (number == soundPageIndex - offset)
            {
                f = new RecordingFragment();
            }
            else if (number == photoPageIndex - offset)
            {
                f = new PhotoFragment();
            }
            else if (number == mapPageIndex - offset)
            {
                f = new MapFragment();
            }
            else if (number == detailsPageIndex - offset)
            {
                f = new RecorderDetailsFragment();
            }

            // A position that matches no page stores and returns null.
            fragmentCache.put(number, f);

            return f;
        }

        @Override
        public int getCount() {

            // Edit mode drops the sound page, so 4 pages become 3, or 3 become 2 when the map page
            // is also dropped.
            if (editing) return pageCount - 1;
            return pageCount;
        }

        @Override
        public Fragment getItem(int number) {

            return createFragment(number);
        }
    }

    /**
     * Collects device and app details for a new recording. If the package lookup fails, the
     * version stays an empty string and the other keys are still written.
     */
    private NSDictionary buildMetadata()
    {
        NSDictionary metadata = new NSDictionary();

        String appVersion = "";
        try
        {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            appVersion = info.versionName;
        }
        catch (Exception e)
        {
            Log.e("RecorderActivity", "Error fetching package info: " + e.getMessage());
        }

        metadata.put("deviceid", Utils.getDeviceId(this));
        metadata.put("recordingVersion", appVersion);
        metadata.put("recordingDevice", android.os.Build.MODEL);
        metadata.put("recorderOSVersion", android.os.Build.VERSION.RELEASE);
        metadata.put("recordingDate", Utils.getCreationDate());
        metadata.put("source", "recorder");

        return metadata;
    }

    private void broadcastAction(String action)
    {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /*************************************************
     *
     * Public Methods
     *
     **************************************************/

    public NSDictionary getMetadata()
    {
        // Built lazily in case it is requested before onCreate has set it.
        if (metadata == null)
        {
            metadata = buildMetadata();
        }

        return metadata;
    }

    public SoundScene getScene()
    {
        return scene;
    }

    public void goNextPage()
    {
        Log.d("RecorderActivity", "goNextPage (recording exists = " + Utils.fileExists(Utils.getDataDirWithFile(this, "recording.wnd")) + ")");

        int i = pager.getCurrentItem();
        int off = 0;
        if (editing) off = 1;

        // Stops at the details page, which is always the last one. Otherwise it advances one page
        // with animation and refreshes the menu, whose contents depend on the current page.
        if (i != detailsPageIndex - off)
        {
            pager.setCurrentItem(i + 1, true);
            supportInvalidateOptionsMenu();
        }
    }

    public void goBack()
    {
        onBack(null);
    }

    public boolean isEditMode()
    {
        return editing;
    }

    public boolean isSoundPlaying()
    {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        return engine.isPlaying();
    }

    public void deleteTempPhotos()
    {
        Log.d("RecorderActivity", "Removing temporary photo files.");
        // Removes both the final and the temporary photo file; edit mode writes its copy to
        // recording_temp.jpg.
        String photoFile = Utils.getDataDirWithFile(this, "recording.jpg");
        String photoTempFile = Utils.getDataDirWithFile(this, "recording_temp.jpg");
        Utils.fileRemove(photoFile);
        Utils.fileRemove(photoTempFile);
    }

    public void deleteTempSounds()
    {
        Log.d("RecorderActivity", "Removing temporary sound files.");
        String wavFile = Utils.getDataDirWithFile(this, "recording.wav");
        String wndFile = Utils.getDataDirWithFile(this, "recording.wnd");
        Utils.fileRemove(wavFile);
        Utils.fileRemove(wndFile);
    }

    /**
     * Stops any earlier recording playback first, then asks the engine to play the sound whose
     * filename is recording. Always returns true.
     */
    public boolean playRecording()
    {
        stopRecordingPlayback();

        SoundInfo info = new SoundInfo();
        info.name = "Recording";
        info.description = "Recording";
        info.filename = "recording";

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        engine.playSoundInfo(info, false);
        return true;
    }

    public void stopRecordingPlayback()
    {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        WNSoundsData sound = engine.getPlayingScene();
        if (sound != null)
        {
            // Only playback of the recording is stopped; any other sound the engine is playing
            // keeps going.
            if (sound.filename.equalsIgnoreCase("recording"))
            {
                engine.stopSound();
            }
        }
    }

    public void onBack(View view)
    {
        Log.d("RecorderActivity", "onBack (recording exists = " + Utils.fileExists(Utils.getDataDirWithFile(this, "recording.wnd")) + ")");

        int i = pager.getCurrentItem();
        int off = editing ? 1 : 0;

        // In edit mode the first page is photo (1 - 1 = 0), so pressing back there closes the
        // recorder; without edit mode the first page is sound at 0. Closing removes the working
        // sound and photo files and finishes with result code 2. On any other page, back steps one
        // page earlier.
        if (editing)
        {
            if (i == photoPageIndex - off)
            {
                Log.d("RecorderActivity", "Closing recorder.");
                deleteTempSounds();
                deleteTempPhotos();
                setResult(2);
                finish();
            }
            else
            {
                Log.d("RecorderActivity", "Going back a page.");
                pager.setCurrentItem(i - 1, true);
            }
        }
        else if (i == soundPageIndex - off)
        {
            Log.d("RecorderActivity", "Closing recorder.");
            stopRecordingPlayback();
            deleteTempSounds();
            deleteTempPhotos();
            setResult(2);
            finish();
        }
        else
        {
            Log.d("RecorderActivity", "Going back a page.");
            pager.setCurrentItem(i - 1, true);
        }

        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed()
    {
        onBack(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The page indexes below are reset before super.onCreate and before the adapter exists, so
        // a recorder opened after an earlier one starts from the defaults again.
        Log.d("RecorderActivity", "OnCreate");

        // Default
        soundPageIndex = 0;
        photoPageIndex = 1;
        mapPageIndex = 2;
        detailsPageIndex = 3;
        pageCount = 4;

        // When Utils.isGoogle() is false, the map page is dropped. mapPageIndex -1 never matches
        // a position, details moves to index 2, and there are three pages.
        if (!Utils.isGoogle())
        {
            soundPageIndex = 0;
            photoPageIndex = 1;
            mapPageIndex = -1;
            detailsPageIndex = 2;
            pageCount = 3;
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.recorder_activity);

        EdgeUtils.enableEdgeToEdge(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            EdgeUtils.setSafePadding(toolbar, 7);
        }

        View root = findViewById(R.id.recorderRoot);
        EdgeUtils.setSafePadding(root, 13);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.recorder));
        }

        // Fresh metadata is built for this launch. In edit mode the stored sound's keys are
        // written over it, replacing matching keys, and null values are skipped.
        metadata = buildMetadata();

        Intent intent = getIntent();
        // Without a soundId extra, or when the lookup returns null, scene stays null and editing
        // stays false.
        if (intent.hasExtra("soundId"))
        {
            String sid = intent.getStringExtra("soundId");
            WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
            scene = db.getScene(sid);
        }

        // A scene with no sounds is treated as not found: scene goes back to null and the recorder
        // runs as a new recording.
        if (scene != null)
        {
            WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
            List<SoundInfo> sounds = db.getSounds(scene);
            if (sounds.size() > 0)
            {
                editing = true;
                WNSoundsData soundsData = sounds.get(0);
                String[] keys = soundsData.dataKeys();
                for (String key : keys)
                {
                    Object value = soundsData.getDataObject(key);
                    if (value != null)
                    {
                        metadata.put(key, value);
                    }
                }

                String photoPath = SoundInfoUtils.findImageForScene(this, scene);
                String soundPath = SoundInfoUtils.findAudioFileWithName(this, scene.filename);

                String photoTemp = Utils.getDataDirWithFile(this, "recording_temp.jpg");
                String soundTemp = Utils.getDataDirWithFile(this, "recording.wnd");

                // Copy failures are only logged, so edit mode continues even if a working file
                // ends up missing.
                try
                {
                    Utils.copyFile(photoPath, photoTemp);
                }
                catch (Exception e)
                {
                    Log.e("RecorderActivity", "Failed to copy sound photo! " + e.getMessage());
                }

                try
                {
                    Utils.copyFile(soundPath, soundTemp);
                }
                catch (Exception e)
                {
                    Log.e("RecorderActivity", "Failed to copy sound audio file! " + e.getMessage());
                }
            }
            else
            {
                scene = null;
            }
        }

        pager = findViewById(R.id.ViewPager);

        FragmentManager fragmentManager = getSupportFragmentManager();
        RecorderPagerAdapter adapter = new RecorderPagerAdapter(fragmentManager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

                // Only the map page is told it became visible; other pages get no call.
                FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter)pager.getAdapter();
                Fragment f = adapter.getItem(position);
                if (f != null && f instanceof  MapFragment)
                {
                    MapFragment mapFragment = (MapFragment)f;
                    mapFragment.onFragmentVisible();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        int i = pager.getCurrentItem();
        int off = 0;
        if (editing) off = 1;

        // No options menu on the details or map pages. When mapPageIndex is -1, mapPageIndex -
        // off is negative and never matches.
        if (i == detailsPageIndex - off) return false;
        if (i == mapPageIndex - off) return false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_recorder, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d("RecorderActivity", "RecorderActivity Destroyed");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onBack(null);
            return true;
        }
        else if (id == R.id.Menu_Reset)
        {
            int i = pager.getCurrentItem();
            int off = 0;
            if (editing) off = 1;

            // Reset is sent only on the photo and sound pages, as a local broadcast that stays
            // inside this app; on other pages it does nothing.
            if (i == photoPageIndex - off)
            {
                broadcastAction("com.zenvira.recorder.RESET_PHOTO");
            }
            else if (i == soundPageIndex - off)
            {
                broadcastAction("com.zenvira.recorder.RESET_SOUND");
            }

            return false;
        }
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Locks the recorder to portrait, allowing either way up, each time it resumes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d("RecorderActivity", "RecorderActivity started. Recording exists= " + Utils.fileExists(Utils.getDataDirWithFile(this, "recording.wnd")) + " Editing= " + editing);

        // Only logs when the engine's native library is not loaded; the activity keeps running.
        if (!WhiteNoiseEngine.isNativeLibLoaded())
        {
            Log.e("RecorderActivity", "Native library test cannot be performed");
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.d("RecorderActivity", "RecorderActivity stopped. Recording exists= " + Utils.fileExists(Utils.getDataDirWithFile(this, "recording.wnd")) + " Editing= " + editing);

        // Leaving the screen stops recording playback but keeps the working files for when the
        // user returns.
        stopRecordingPlayback();
    }
}
