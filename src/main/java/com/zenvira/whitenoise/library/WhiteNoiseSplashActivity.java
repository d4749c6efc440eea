/*
 * Splash screen that waits for the sound engine to finish starting. onStart registers for engine
 * broadcasts and sets the ready state from engine.isInitialized(). INIT_UPDATE messages update the
 * progress text, and INIT_COMPLETE marks the app ready. onStop unregisters the receiver.
 */
package com.zenvira.whitenoise.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.zenvira.library.Log;
import com.zenvira.library.views.SplashActivity;
import com.zenvira.whitenoise.library.events.EngineBroadcastReceiver;

@SuppressLint("CustomSplashScreen")
public class WhiteNoiseSplashActivity extends SplashActivity implements EngineBroadcastReceiver.EngineBroadcastListener
{
    /**
     * Set only between onStart and onStop, and null otherwise.
     */
    private EngineBroadcastReceiver _engineReceiver;

    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action == null || action.length() == 0)
        {
            return;
        }

        if ("INIT_COMPLETE".equals(action))
        {
            Log.i("SplashActivity", "Splash received INIT_COMPLETE. Launching MainActivity...");
            setAppReady(true);
        }
        else if ("INIT_UPDATE".equals(action))
        {
            String message = intent.getStringExtra("init_message");
            if (message == null || message.length() == 0)
            {
                // Falls back to a built-in warming-up text when the broadcast carries no message.
                message = getString(R.string.init_warming_up);
            }

            setProgressText(message);
        }
    }

    @Override
    protected void onStart()
    {
        // Monitor for init messages.
        _engineReceiver = EngineBroadcastReceiver.newReceiver(this);
        // Listening starts before the initialized check, so a completion between the two is either
        // seen by the check or delivered as INIT_COMPLETE.
        _engineReceiver.startListening(this);

        // Set state of app.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        setAppReady(engine.isInitialized());
        Log.i("SplashActivity", "Starting Splash with App Ready: " + isAppReady());

        super.onStart();
    }

    @Override
    protected void onStop()
    {
        if (_engineReceiver != null)
        {
            _engineReceiver.stopListening(this);
            // Cleared so a later onStop does not unregister twice.
            _engineReceiver = null;
        }

        super.onStop();
    }
}
