/*
 * Hosts the noise, beat and tone generator screens behind three tabs and keeps the last chosen tab
 * in settings under "genSelectedTab". Changing tab, leaving by the up button or back, and sending
 * the app to the background all stop playback. Saving from the menu has the current fragment start
 * generation without playback, and onGenerated closes the screen when that finishes with status 0
 * and an output. While open, the activity sets "disable_remote_controls" to true and restores the
 * earlier value in onDestroy.
 */
package com.zenvira.whitenoise.generator;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.library.Log;
import com.zenvira.library.utils.EdgeUtils;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.R;

public class GeneratorInAppActivity extends GeneratorCoreActivity implements TabLayout.OnTabSelectedListener {

    private AppSettings preferences;

    /**
     * The fragment last shown by selectTab; saving acts on it, and nothing is saved while it is
     * null.
     */
    private GeneratorCoreFragment currentTab;

    /**
     * Holds the setting's value from before onCreate overwrote it, so onDestroy can put it back.
     */
    private boolean disableRemoteControls = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_generator, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            exitActivity();
            return true;
        } else if (itemId == R.id.Menu_Save) {
            // Passes play as false, so a run that succeeds with an output ends in onGenerated
            // finishing the activity.
            saveGeneratorState(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void exitActivity() {
        stopPlaybackIfPlaying();
        finish();
    }

    private void saveGeneratorState(boolean play) {
        if (currentTab != null) {
            GeneratorService generator = GeneratorService.getInstance(this);
           currentTab.startGeneration(generator, play, true);
        }
        refreshView();
    }

    /**
     * Tokens match the tags set in setupTabs, ignoring case; an unknown token is logged and the
     * current fragment is kept.
     */
    private void selectTab(String token) {
        if (token == null) {
            return;
        }

        GeneratorCoreFragment tab = null;
        if (token.equalsIgnoreCase("NoiseTab")) {
            tab = NoiseGeneratorFragment.newInstance(true, false);
            // When the tab isn't already selected, select() reports back through onTabSelected,
            // which calls selectTab again; the position check in highlightTab stops that second
            // call from selecting again.
            highlightTab(0);
        } else if (token.equalsIgnoreCase("BeatTab")) {
            tab = BeatGeneratorFragment.newInstance(true, true);
            highlightTab(1);
        } else if (token.equalsIgnoreCase("ToneTab")) {
            tab = ToneGeneratorFragment.newInstance(true, true);
            highlightTab(2);
        } else {
            Log.e("GeneratorInAppActivity", "Unknown tab selected: " + token);
        }

        if (tab != null) {
            this.currentTab = tab;
            showGeneratorFragment(tab);
        }
    }

    private void setupTabs() {
        TabLayout tabGroup = findViewById(R.id.tabGroup);
        if (tabGroup != null) {
            tabGroup.addTab(tabGroup.newTab().setText(R.string.generator_title_noise).setTag("NoiseTab"));
            tabGroup.addTab(tabGroup.newTab().setText(R.string.generator_title_beat).setTag("BeatTab"));
            tabGroup.addTab(tabGroup.newTab().setText(R.string.generator_title_tone).setTag("ToneTab"));
            // Added after the tabs, so the automatic selection of the first added tab does not
            // reach onTabSelected.
            tabGroup.addOnTabSelectedListener(this);
        }
    }

    private void stopPlaybackIfPlaying() {
        GeneratorService generator = GeneratorService.getInstance(this);
        if (generator.isPlaying()) {
            generator.stopSound(true);
        }

        refreshView();
    }

    private void highlightTab(int index) {
        TabLayout tabGroup = findViewById(R.id.tabGroup);
        if (tabGroup != null) {
            if (tabGroup.getSelectedTabPosition() != index) {
                TabLayout.Tab tab = tabGroup.getTabAt(index);
                if (tab != null) {
                    tab.select();
                }
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The cast relies on every tab having a String tag, as setupTabs sets; an untagged tab is
        // ignored.
        String token = (String) tab.getTag();
        if (token == null) {
            return;
        }

        if (token.equalsIgnoreCase("NoiseTab")) {
            selectTab("NoiseTab");
            preferences.setStringForKey("genSelectedTab", "NoiseTab");
        } else if (token.equalsIgnoreCase("BeatTab")) {
            selectTab("BeatTab");
            preferences.setStringForKey("genSelectedTab", "BeatTab");
        } else if (token.equalsIgnoreCase("ToneTab")) {
            selectTab("ToneTab");
            preferences.setStringForKey("genSelectedTab", "ToneTab");
        } else {
            Log.e("GeneratorInAppActivity", "Unknown tab selected: " + token);
        }

        // Runs for unknown tokens too, so any tab change leaves nothing playing.
        stopPlaybackIfPlaying();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onBeforeGenerate(GeneratorService generator, GeneratorConfig config) {
        super.onBeforeGenerate(generator, config);
        refreshView();
    }

    @Override
    public void onGenerated(GeneratorService generator, GeneratorConfig config) {
        super.onGenerated(generator, config);
        int status = config.getStatus();
        // With status 0, an output present and no playback requested, the screen closes after
        // generating.
        if (status == 0 && config.getOutput() != null) {
            // A run started with playback keeps the screen open so the media bar can control it.
            boolean playing = config.shouldPlay();
            if (!playing) {
                finish();
            }
        }
    }

    @Override
    public void onAppEnteredBackground() {
        super.onAppEnteredBackground();
        GeneratorService generator = GeneratorService.getInstance(this);
        if (generator.isPlaying()) {
            generator.stopSound(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.generator_inapp_activity);
        super.onCreate(savedInstanceState);
        EdgeUtils.enableEdgeToEdge(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            EdgeUtils.setSafePadding(toolbar, 7);
        }

        // The toolbar and the generator root each get their own padding value from the edge
        // helper.
        EdgeUtils.setSafePadding(findViewById(R.id.generatorRoot), 13);
        
        preferences = AppSettings.getInstance(this);

        // Tabs must exist before selectTab so highlightTab can find the saved position; a missing
        // setting falls back to the noise tab.
        setupTabs();
        String tabName = preferences.getStringForKey("genSelectedTab", "NoiseTab");
        selectTab(tabName);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.generator_title);
        }

        setupMediaBar();

        TextView timerLabel = findViewById(R.id.timerLabel);
        if (timerLabel != null) {
            timerLabel.setVisibility(View.GONE);
        }

        GeneratorService generator = GeneratorService.getInstance(this);
        // Registered here and removed in onDestroy, so generation events reach onBeforeGenerate
        // and onGenerated only while the activity exists.
        generator.setReplaceCurrent(false);
        generator.addListener(this);
        
        AppSettings appSettings = AppSettings.sharedInstance(this);
        disableRemoteControls = appSettings.getBooleanForKey("disable_remote_controls", false);
        // Read before writing so the earlier value is not lost; onDestroy writes it back.
        appSettings.setBooleanForKey("disable_remote_controls", true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GeneratorService.getInstance(this).removeListener(this);

        AppSettings.sharedInstance(this).setBooleanForKey("disable_remote_controls", disableRemoteControls);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, locking the screen to portrait in either direction.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

}
