/*
 * Shows the details screen for one sound. It lays out the activity, reads a sound id and a delete
 * flag from the launching intent, and places a BeldeTorFragment built from them into the details
 * container. The home item in the action bar ends the activity.
 */
package com.zenvira.core.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import lib.common.core.res.ResId;
import lib.common.core.res.ResLayout;
import lib.common.core.res.ResString;

import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseActivity;

/**
 * Hosts BeldeTorFragment for the sound named by the "sound_id" extra. The up arrow closes the
 * screen.
 */
public class BeldeTorActivity extends WhiteNoiseLicenseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResLayout.sound_details_activity);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.b(ResString.sound_details);
            actionBar.d(true);
        }

        Intent intent = getIntent();
        // A missing "sound_id" extra gives an empty string instead of null, so the fragment is not
        // built from an absent extra.
        String soundId = intent.hasExtra("sound_id") ? intent.getStringExtra("sound_id") : "";
        boolean showDelete = intent.getBooleanExtra("show.delete", false);

        FragmentTransaction transaction = getSupportFragmentManager().a();
        // The "show.delete" flag is passed through unchanged, false when the extra is absent.
        BeldeTorFragment fragment = BeldeTorFragment.newInstance(soundId, false, showDelete);
        transaction.b(ResId.detailsFragmentContainer, fragment, "BeldeTorDialog");
        transaction.b();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Only the home item is consumed here; every other item goes to the superclass.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
