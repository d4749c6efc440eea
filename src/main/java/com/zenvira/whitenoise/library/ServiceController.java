/*
 * Process-wide singleton that manages the app's binding to the background sound service.
 * bindService asks the system to bind. When the connection arrives, the binder is wrapped as a
 * WNSInterface and a local broadcast announces it; a disconnect clears it and broadcasts again.
 * exitApp sends the exit call over that interface, and unbindFromService uses shouldShutdown to
 * decide whether to stop the service or leave it running as a started service.
 */
package com.zenvira.whitenoise.library;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.common.media.SimpleServiceUtils;

public class ServiceController
{
    public final static String LOG_TAG = "ServiceController";

    public static final String ACTION_SERVICE_CONNECTED = "com.zenvira.whitenoise.app.SERVICE_CONNECTED";
    public static final String ACTION_SERVICE_DISCONNECTED = "com.zenvira.whitenoise.app.SERVICE_DISCONNECTED";

    private static ServiceController mController;
    /**
     * Holds the application context so the singleton does not keep a caller's shorter-lived
     * context.
     */
    private final Context mContext;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    private WNSInterface mServiceInf;
    /**
     * Set when a bind is requested, before the connection arrives, and cleared on unbind;
     * isServiceConnected needs both this and mServiceInf.
     */
    private boolean mConnected = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            Log.d(LOG_TAG, "Service connected.");
            // asInterface returns the service object itself when it lives in this process,
            // otherwise a Proxy that marshals calls.
            mServiceInf = WNSInterface.Stub.asInterface(service);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_SERVICE_CONNECTED));
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            Log.d(LOG_TAG, "Service disconnected.");
            // Only the interface is cleared and mConnected stays true, but isServiceConnected
            // turns false, so a later bindService binds again.
            mServiceInf = null;
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_SERVICE_DISCONNECTED));
        }
    };

    private ServiceController(Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("Context must not be null.");
        }

        mContext = context.getApplicationContext();
    }

    /**
     * Reports a ringing phone from either the audio mode or the telephony call state. The call
     * state is read only when READ_PHONE_STATE is granted; otherwise state stays 0,
     * CALL_STATE_IDLE, and only the audio mode counts. Any exception makes it report false.
     */
    private boolean isRinging()
    {
        int state = 0;
        int mode = 0;

        try
        {
            if (PermissionUtils.hasPermission(mContext, Manifest.permission.READ_PHONE_STATE))
            {
                TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null)
                {
                    state = telephonyManager.getCallState();
                }
            }

            AudioManager manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            if (manager != null)
            {
                mode = manager.getMode();
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Error reading audio state: " + e.getMessage());
            return false;
        }

        return (mode == AudioManager.MODE_RINGTONE ||
                state == TelephonyManager.CALL_STATE_RINGING);
    }

    /**
     * Synchronized so concurrent first calls create one instance; the context matters only on the
     * first call, and later arguments are ignored.
     */
    public synchronized static ServiceController sharedInstance(Context context)
    {
        if (mController == null)
        {
            mController = new ServiceController(context);
        }

        return mController;
    }

    /**
     * Does nothing while already connected; mConnected is set right after the bind request, ahead
     * of the connection callback.
     */
    public void bindService()
    {
        if (isServiceConnected())
        {
            Log.d(LOG_TAG, "Service already bound.");
            return;
        }

        SimpleServiceUtils.bindService(mContext, mServiceConnection);
        mConnected = true;
    }

    public void exitApp()
    {
        // Without a live interface the exit request is dropped; remote failures are logged, not
        // rethrown.
        if (isServiceConnected())
        {
            try {

                mServiceInf.exit();
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "Error on shut down and exit: " + e.getMessage());
            }
        }
    }

    public boolean isServiceConnected()
    {
        return (mServiceInf != null && mConnected);
    }

    /**
     * Checks run in order and the first match wins. Background restriction forces a shutdown. A
     * ringing phone with ignore_events on, or a locked screen, keeps the service. Otherwise the
     * service stays only while playback is interrupted or, if background audio is allowed, while
     * it is playing. Example: background audio allowed, not playing and not interrupted gives
     * shouldStayAlive false, so it returns true.
     */
    public boolean shouldShutdown(boolean screenLocked)
    {
        if (Utils.isBackgroundRestricted(mContext))
        {
            Log.d(LOG_TAG, "Forcing service shutdown: The app is background restricted.");
            return true;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(mContext);
        AppSettings settings = AppSettings.sharedInstance(mContext);
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(mContext);

        boolean shouldIgnoreEvents = settings.getBooleanForKey("ignore_events", false);
        boolean shouldStayAlive = false;
        boolean isPhoneRinging = isRinging();

        if (isPhoneRinging && shouldIgnoreEvents)
        {
            return false;
        }

        if (screenLocked)
        {
            return false;
        }

        boolean playbackInterrupted = session.isPlaybackInterrupted();
        boolean bgAudioAllowed = engine.isBGAudioAllowed();

        // Stay alive while playing in the background or while playback is interrupted.
        if (bgAudioAllowed)
        {
            shouldStayAlive = (engine.isPlaying() || playbackInterrupted);
        }
        else
        {
            shouldStayAlive = playbackInterrupted;
        }

        return !shouldStayAlive;
    }

    /**
     * Drops the binding, and either stops the service or first starts it so it keeps running once
     * this client unbinds.
     */
    public void unbindFromService(boolean screenLocked)
    {
        // Skips when no bind is outstanding.
        if (!mConnected)
        {
            return;
        }

        try
        {
            boolean shutdown = shouldShutdown(screenLocked);
            Log.d(LOG_TAG, "Unbind from service (shutdown=" + shutdown + " screenLocked=" + screenLocked + ")");
            if (shutdown == true)
            {
                SimpleServiceUtils.unbindService(mContext, mServiceConnection);
                SimpleServiceUtils.stopService(mContext);
                mConnected = false;
            }
            else
            {
                // startService runs before unbindService because a service that is only bound is
                // destroyed when its last client unbinds; starting it first keeps it alive.
                SimpleServiceUtils.startService(mContext, true);
                SimpleServiceUtils.unbindService(mContext, mServiceConnection);
                mConnected = false;
            }
        }
        catch (Exception e)
        {
            // If unbinding throws, mConnected is left unchanged.
            Log.e(LOG_TAG, "Service is not registered: " + e.getMessage());
        }
    }

}
