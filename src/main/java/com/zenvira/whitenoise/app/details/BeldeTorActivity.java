/*
 * Looks up one sound record from the IDs in the launching intent and shows its details in a
 * BeldeTorDialog fragment inside this screen's layout. onCreate reads the id, type and delete
 * flag, then asks the shared WhiteNoiseDBAsync for a scene (type 0) or a group (any other type).
 * The query's callback hands the first result to showDetailsDialog. The action bar Up button
 * closes the screen, and activity results go to both the superclass and StorageUtils.
 */
package com.zenvira.whitenoise.app.details;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.zenvira.library.utils.StorageUtils;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseActivity;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.lite.R;

import java.util.List;

import app.beldetor.BeldeTorDialog;

public class BeldeTorActivity extends WhiteNoiseLicenseActivity {

    /**
     * Entry point used by the database callbacks in onCreate; it forwards to the given activity's
     * showDetailsDialog.
     */
    static void openDetailsDialog(BeldeTorActivity activity, WNSoundsData sound, boolean showDelete) {
        activity.showDetailsDialog(sound, showDelete);
    }

    private void showDetailsDialog(WNSoundsData details, boolean allowDelete) {
        // Null arrives when the lookup returned an empty list, so no dialog is added and the
        // container stays empty.
        if (details == null) {
            return;
        }

        // Show item details
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        BeldeTorDialog dialog = BeldeTorDialog.newInstanceWithOptions(details, allowDelete, false);
        // Replacing rather than adding means a second call swaps out the existing dialog instead
        // of stacking another one in the container.
        fragmentTransaction.replace(R.id.sound_details_container, dialog, "BeldeTorDialog");
        // Unlike commit(), this does not throw if the result arrives after onSaveInstanceState,
        // but the transaction can then be lost if the activity is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Every result is also passed to StorageUtils, whatever its requestCode.
        StorageUtils.onActivityResult(this, requestCode, resultCode, result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain R.id.sound_details_container, which showDetailsDialog fills.
        setContentView(R.layout.activity_sound_details);

        // Configure action bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_sound_details);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Load details
        Intent intent = getIntent();
        String soundId = intent.getStringExtra("sound_id");
        if (soundId == null) {
            // A missing extra becomes an empty string, so the database query never receives null.
            soundId = "";
        }
        // When the extra is absent the type defaults to 0, which selects the scene lookup below.
        final int soundType = intent.getIntExtra("sound_type", 0);
        final boolean showDelete = intent.getBooleanExtra("show_delete", false);

        WhiteNoiseDBAsync db = WhiteNoiseDBAsync.sharedInstance();
        if (soundType == 0) {
            db.getScenes(
                    soundId, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                        @Override
                        public void onCompleted(List results) {
                            // Only the first row is used, and it is cast to SoundScene; an empty
                            // list yields null.
                            SoundScene scene = results.size() > 0 ? (SoundScene) results.get(0) : null;
                            BeldeTorActivity.openDetailsDialog(BeldeTorActivity.this, scene, showDelete);
                        }
                    }
            );
        } else {
            // Any nonzero type, for example 1 or -1, is treated as a group.
            db.getGroups(
                    soundId, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                        @Override
                        public void onCompleted(List results) {
                            SceneGroup group = results.size() > 0 ? (SceneGroup) results.get(0) : null;
                            BeldeTorActivity.openDetailsDialog(BeldeTorActivity.this, group, showDelete);
                        }
                    }
            );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up simply finishes this activity and returns to whatever is beneath it on the
                // back stack.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
