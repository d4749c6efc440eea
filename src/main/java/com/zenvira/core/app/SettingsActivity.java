/*
 * Shows the app settings screen: onCreate sets the layout and the action bar title and up button,
 * then places one SettingsFragment in the container. Leaving by back or by the home button sets
 * result code 2 through closeWithResult before the activity finishes.
 */
package com.zenvira.core.app;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.zenvira.core.R;
import com.zenvira.library.billing.LicenseActivity;
import com.zenvira.whitenoise.app.settings.SettingsFragment;

public class SettingsActivity extends LicenseActivity
{
    private void closeWithResult()
    {
        // The result is set before finish, so the caller receives code 2.
        setResult(2);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // closeWithResult runs before super, so the result is already set when back handling
        // proceeds.
        closeWithResult();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout);

        // Get the ActionBar here to configure the way it behaves.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.settings);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.add(R.id.fragmentContainer, fragment);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            closeWithResult();
            return true;
        }

        // Items other than home return false without calling the superclass.
        return false;
    }
}
