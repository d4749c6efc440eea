package com.zenvira.core.app;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zenvira.core.R;
import com.zenvira.library.billing.LicenseActivity;

/**
 * Hosts SettingsFragment. Leaving through back or home sets result code 2 for the caller.
 */
public class SettingsActivity extends LicenseActivity
{
    private void closeWithResult()
    {
        // Result 2 is set before finish so the calling activity's onActivityResult receives it.
        setResult(2);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        closeWithResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout);

        // Get the ActionBar here to configure the way it behaves.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.b(R.string.settings);
            ab.d(true);
        }

        SettingsFragment fragment = new SettingsFragment();
        android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(R.id.fragmentContainer, fragment);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int resultId = item.getItemId();
        if (resultId == android.R.id.home) {
            closeWithResult();
            return true;
        }

        // Other items return false, leaving them unhandled here.
        return false;
    }
}
