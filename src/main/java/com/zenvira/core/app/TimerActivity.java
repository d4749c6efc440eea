/*
 * Shows the timer screen by placing a TimerFragment in its container on first creation, and opens
 * EditActivity to edit an event. Back sets result code 2 before normal key handling, and the home
 * button only finishes. The other lifecycle overrides only call the superclass.
 */
package com.zenvira.core.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.zenvira.core.R;
import com.zenvira.library.billing.LicenseActivity;
import com.zenvira.whitenoise.library.AudioPlayer;
import com.zenvira.whitenoise.library.Event;

public class TimerActivity extends LicenseActivity
{
    /**
     * Set only on first creation; after the activity is recreated the field stays null even though
     * the fragment manager restores the fragment.
     */
    private TimerFragment timerFragment = null;

    /**
     * A non-null event is saved through the player and then disabled on this object before it is
     * sent; a null event is still passed to the editor as a null extra.
     */
    public void openEventEditor(Event event) {
        if (event != null) {
            AudioPlayer player = AudioPlayer.getInstance(this);
            player.saveEvent(event);
            event.setEnabled(false);
        }

        Intent intent = new Intent(this, EditActivity.class);
        // The editor is started in edit mode 3 and gets the event under the "event" key.
        intent.putExtra("editMode", 3);
        intent.putExtra("event", event);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timerview_main);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.d(true);
            ab.a(getString(R.string.timer_title));
        }

        // The fragment is added only when there is no saved state, so recreation does not add a
        // second one.
        if (savedInstanceState == null) {
            timerFragment = new TimerFragment();
            FragmentTransaction transaction = getSupportFragmentManager().a();
            transaction.a(R.id.Timer_FragmentContainer, timerFragment);
            transaction.b();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The result is set before super handles back, so a caller waiting for a result
            // receives code 2.
            setResult(2);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int resultId = item.getItemId();

        if (resultId == android.R.id.home)
        {
            finish();
            return true;
        }

        // Items other than home return false without the superclass seeing them.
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
