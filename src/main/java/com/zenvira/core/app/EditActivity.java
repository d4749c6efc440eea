/*
 * Hosts one editing screen, chosen by the editMode extra: 0 is the playlist editor, 1 mix
 * settings, 2 creating or editing a mix, and 3 adding or editing a timer. onCreate reads an
 * optional scene id and event from the intent, builds the matching fragment with them and sets the
 * action bar title. The remaining lifecycle overrides only call the superclass.
 */
package com.zenvira.core.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.zenvira.core.R;
import com.zenvira.library.billing.LicenseActivity;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.AudioPlayer;
import com.zenvira.whitenoise.library.Event;

public class EditActivity extends LicenseActivity
{

    private int editMode = 0;
    private SoundScene scene;
    /**
     * Parcelable from the "event" extra; null means a new timer is being added.
     */
    private Event event;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the options menu after a configuration change.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editscene_activity);

        Intent intent = getIntent();
        if (intent.hasExtra("soundScene"))
        {
            // Without a soundScene extra the scene stays null, so the mix fragments receive null
            // and mode 2 titles the screen for creating a mix.
            String sceneName = intent.getStringExtra("soundScene");

            AudioPlayer player = AudioPlayer.getInstance(this);

            // Look up the scene to edit.
            scene = player.getScene(sceneName);
        }

        // Look for edit mode. (defaults to Edit Playlist)
        if (intent.hasExtra("editMode"))
        {
            editMode = intent.getIntExtra("editMode", 0);
        }

        if (intent.hasExtra("event"))
        {
            event = intent.getParcelableExtra("event");
        }

        String title = "";

        android.support.v4.app.FragmentTransaction ft;
        ft = getSupportFragmentManager().a();

        // Each mode builds one fragment. Any value outside 0 to 3 builds none and leaves the title
        // empty.
        if (editMode == 0)
        {
            title = getString(R.string.edit_playlist);
            PlaylistCreateFragment fragment = new PlaylistCreateFragment();

            ft.a(R.id.FragmentContainer, fragment, "PlaylistCreateFragment");
        }
        else if (editMode == 1)
        {
            title = getString(R.string.mix_settings);

            MixSettingsFragment fragment = new MixSettingsFragment();
            fragment.setScene(scene);

            ft.a(R.id.FragmentContainer, fragment, "MixSettingsFragment");
        }
        else if (editMode == 2)
        {
            // A scene selects the edit title and no scene the create title; mode 3 does the same
            // based on the event.
            if (scene != null)
            {
                title = getString(R.string.edit_mix);
            }
            else
            {
                title = getString(R.string.create_mix);
            }

            MixCreateFragment fragment = new MixCreateFragment();
            fragment.setScene(scene);

            ft.a(R.id.FragmentContainer, fragment, "MixCreateFragment");
        }
        else if (editMode == 3)
        {
            if (event != null)
            {
                title = getString(R.string.edit_timer);
            }
            else
            {
                title = getString(R.string.add_timer);
            }

            TimerAddFragment fragment = new TimerAddFragment();
            fragment.setEvent(event);

            ft.a(R.id.FragmentContainer, fragment, "TimerAddFragment");
        }

        ft.a();

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.d(true);
            ab.a(title);

        }

    }





    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        switch (itemId)
        {
            case android.R.id.home:
                // Home sets result code 2 before finishing. The method returns false in every
                // case, even after handling home.
                setResult(2);
                finish();
                break;
        }
        return false;
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

}
