/*
 * Hosts the import fragment under an action bar with up navigation, and routes both the home
 * button and the back key to returnToMain. On each start it checks the launching intent for an
 * import. When an import completes, it returns to the main screen if WhiteNoiseShare reports no
 * imports left, and otherwise asks the fragment to reload.
 */
package com.zenvira.core.app;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.zenvira.core.R;
import com.zenvira.library.billing.LicenseActivity;
import com.zenvira.whitenoise.library.WhiteNoiseShare;

import java.util.List;

import app.catalog.ImportFragment;

public class ImportFragmentActivity extends LicenseActivity {

    private ImportFragment fragment;

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(getString(R.string.import_sounds));
            bar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.import_root);

        // The lookup can return null, which is why onImportComplete checks the field before use.
        fragment = (ImportFragment)getSupportFragmentManager().findFragmentById(R.id.ImportFragment);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onStart() {
        super.onStart();
        // Runs on every start, not only the first, with the intent that launched the activity.
        checkIntentForImport(getIntent());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemid = item.getItemId();
        if (itemid == android.R.id.home) {
            returnToMain();
            return true;
        }

        return false;
    }

    @Override
    public void onStop() {

        super.onStop();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed here so it never reaches the default finish-only handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToMain();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onImportComplete(WhiteNoiseShare.ImportConfig importRecord) {
        super.onImportComplete(importRecord);

        if (!WhiteNoiseShare.hasImportsAvailable(this)) {
            returnToMain();
        }
        else {

            if (fragment != null) {
                fragment.reloadImports();
            }
        }
    }

    @Override
    public void onImportBatchComplete(List<WhiteNoiseShare.ImportConfig> importRecords) {
        super.onImportBatchComplete(importRecords);
    }

    private void returnToMain() {
        // Result code 2 is set before finish so the calling activity receives it.
        setResult(2);
        finish();
        Intent intent = new Intent();
        // The target class name is built from the package name, e.g. a package "x.y" gives
        // "x.y.MainActivity".
        intent.setClassName(getPackageName(), getPackageName() + ".MainActivity");
        // CLEAR_TOP brings an existing MainActivity in the task forward and clears the activities
        // above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
