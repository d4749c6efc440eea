/*
 * Hosts one editing fragment chosen by the editMode extra: 0 playlist, 1 mix settings, 2 create or
 * edit a mix, 3 create or edit a timer. The scene from the soundScene id and the Event from the
 * event extra are handed to the chosen fragment. The action bar title reflects the mode and
 * whether an existing object is being edited. Home sets result 2 and finishes.
 */
package com.zenvira.whitenoisebase.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zenvira.library.Event;
import com.zenvira.whitenoise.R;
import com.zenvira.whitenoise.library.BaseActivity;
import com.zenvira.whitenoise.library.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class EditActivity extends BaseActivity {

    /**
     * Looked up through the engine from the soundScene extra's id; stays null when that extra is
     * absent.
     */
    private SoundScene soundScene = null;
    private Event event = null;
    /**
     * Defaults to 0, so an intent without editMode opens the playlist editor.
     */
    private int editMode = 0;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the options menu after a configuration change.
        supportInvalidateOptionsMenu();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editscene_activity);

        Intent startIntent = getIntent();
        if (startIntent.hasExtra("soundScene")) {
            String scene = startIntent.getStringExtra("soundScene");
            soundScene = WhiteNoiseEngine.getInstance(this).getSceneById(scene);
        }

        if (startIntent.hasExtra("editMode")) {
            editMode = startIntent.getIntExtra("editMode", 0);
        }

        if (startIntent.hasExtra("event")) {
            event = startIntent.getParcelableExtra("event");
        }

        String actionBarTitle = "";
        FragmentTransaction trans = getSupportFragmentManager().a();

        // An editMode outside 0 to 3 adds no fragment and leaves the title empty.
        if (editMode == 0) {
            actionBarTitle = "Edit Playlist";
            PlaylistCreateFragment mcfrag = new PlaylistCreateFragment();
            trans.a(R.id.FragmentContainer, mcfrag, "PlaylistCreateFragment");
        } else if (editMode == 1) {
            actionBarTitle = "Mix Settings";
            MixSettingsFragment mcfrag = new MixSettingsFragment();
            mcfrag.setSoundScene(soundScene);
            trans.a(R.id.FragmentContainer, mcfrag, "MixSettingsFragment");
        } else if (editMode == 2) {
            // The title depends only on whether soundScene is null. MixSettingsFragment in mode 1
            // receives the scene without such a check.
            actionBarTitle = soundScene != null ? "Edit Mix" : "Create Mix";
            MixCreateFragment mcfrag = new MixCreateFragment();
            mcfrag.setSoundScene(soundScene);
            trans.a(R.id.FragmentContainer, mcfrag, "MixCreateFragment");
        } else if (editMode == 3) {
            // A null event, meaning no event extra, is shown as Create Timer.
            actionBarTitle = event != null ? "Edit Timer" : "Create Timer";
            TimerAddFragment tafrag = new TimerAddFragment();
            tafrag.setEvent(event);
            trans.a(R.id.FragmentContainer, tafrag, "TimerAddFragment");
        }

        trans.b();

        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.a(true);
            ab.a(actionBarTitle);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home sets result code 2 before finishing. The method returns false for every item, home
        // included.
        if (id == android.R.id.home) {
            setResult(2);
            finish();
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
