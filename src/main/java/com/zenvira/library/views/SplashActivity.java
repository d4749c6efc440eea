/*
 * Two flags gate the hand-off: mAppReady is set from outside through setAppReady, and mStarted
 * follows the lifecycle. Whichever becomes true second calls openHome. If setAppReady(true)
 * arrives before onStart, onStart opens the home screen; if it arrives after, setAppReady does.
 */
package com.zenvira.library.views;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvira.library.Log;
import com.zenvira.library.R;

/**
 * Launcher screen shown while the app starts up. Once the app is marked ready and the screen is
 * started, it opens the app's MainActivity (passing on the launch extras) and closes itself.
 */
public class SplashActivity extends AppCompatActivity {

    public static final String TAG = "SplashActivity";

    private boolean mAppReady = false;
    private boolean mStarted = false;
    private TextView mProgressText;

    public boolean isAppReady() {
        return mAppReady;
    }

    public void setAppReady(boolean ready) {
        mAppReady = ready;
        if (mAppReady && mStarted) {
            openHome();
        }
    }

    public void setProgressText(String text) {
        // Null until onCreate has run, so earlier progress updates are dropped.
        if (mProgressText != null) {
            mProgressText.setText(text);
        }
    }

    private void openHome() {
        Intent intent = new Intent();
        // The target is resolved by name at run time from the package name, so this class needs no
        // compile-time link to the app's MainActivity.
        intent.setClassName(this, getPackageName() + ".MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            intent.putExtras(launchIntent);
        }
        Log.d(TAG, "Opening home screen.");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        mProgressText = findViewById(R.id.splash_progress_text);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps the newest launch intent, so openHome forwards its extras and not the first ones.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
        if (mAppReady) {
            openHome();
        }
    }

    @Override
    protected void onStop() {
        // Cleared so that a ready signal arriving while stopped waits for the next onStart.
        mStarted = false;
        super.onStop();
    }
}
