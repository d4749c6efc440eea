/*
 * Binds the app to its playback service and, on unbind, either leaves it running as a started
 * service or stops it, depending on screen, call and engine state. bindService starts an
 * asynchronous bind. mServiceConnection stores the WNSInterface proxy when the connection arrives
 * and announces connects and disconnects through local broadcasts. setServiceName must be called
 * before bindService, and unbindFromService reuses the intent that bindService built.
 */
package com.zenvira.whitenoisebase.app;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.whitenoisebase.WhiteNoiseEngine;

public class ServiceController {

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them.
     */
    public static final String ACTION_SERVICE_CONNECTED = "com.zenvira.whitenoise.full.SERVICE_CONNECTED";
    public static final String ACTION_SERVICE_DISCONNECTED = "com.zenvira.whitenoise.full.SERVICE_DISCONNECTED";
    public static final String LOG_TAG = "ServiceController";

    private Context mContext;

    /**
     * Simple class name appended to the app's package name; null or empty selects
     * WhiteNoiseService.
     */
    private String mCustomService;
    private Intent mServiceIntent;
    /**
     * Null until onServiceConnected, and null again after unbinding or disconnection.
     */
    private WNSInterface mService;
    private boolean mBound;

    public ServiceController(Context ctx)
    {
        mContext = ctx.getApplicationContext();
    }

    public void setServiceName(String name) {
        mCustomService = name;
    }

    public void bindService()
    {
        String serviceName = "Default Service";
        if (mCustomService != null && mCustomService.length() > 0)
        {
            serviceName = mCustomService;
            mServiceIntent = new Intent();
            // For package a.b and name MyService, the target class is a.b.MyService.
            mServiceIntent.setClassName(mContext, mContext.getPackageName() + "." + mCustomService);
        }
        else {
            mServiceIntent = new Intent(mContext, WhiteNoiseService.class);
        }

        Log.d(LOG_TAG, "Binding to " + serviceName);
        // This only requests the bind; mService is set later, in onServiceConnected.
        mBound = mContext.bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Until the service has connected it only releases the binding. It relies on mServiceIntent set by
     * bindService.
     */
    public void unbindFromService(boolean userPresent, boolean screenOn)
    {
        boolean keepServiceAlive = false;
        if (mService != null) {

            try {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(mContext);

                SharedPreferences prefs = mContext.getSharedPreferences(Utils.getPrefsName(mContext), Context.MODE_PRIVATE);
                boolean ignoreEvents = prefs.getBoolean("ignore_events", false);
                boolean backgroundAllowed = engine.isBGAudioAllowed();
                boolean interrupted = engine.isAudioInterrupted();
                boolean ringing = isRinging();
                boolean hasEvents = engine.hasEvents();
                // Screen on: a ringing call with ignore_events set keeps the service. Otherwise,
                // with background audio allowed it stays while playing, interrupted or holding
                // events, and without it only while interrupted. Screen off: it stays only if the
                // user is present. For example, screen on, no call, background allowed, nothing
                // playing and no interruption or events means it is stopped.
                if (screenOn) {

                    if (ringing && ignoreEvents) {
                        keepServiceAlive = true;
                    } else {
                        if (backgroundAllowed) {
                            if (engine.isPlaying() || interrupted || hasEvents) {
                                keepServiceAlive = true;
                            } else {
                                keepServiceAlive = false;
                            }
                        } else {
                            if (interrupted) {
                                keepServiceAlive = true;
                            } else {
                                keepServiceAlive = false;
                            }
                        }
                    }
                } else {
                    if (userPresent) {
                        keepServiceAlive = true;
                    } else {
                        keepServiceAlive = false;
                    }
                }

                Log.d(LOG_TAG, "Unbind from service KeepAlive=" + keepServiceAlive + " UserPresent=" + userPresent + " ScreenOn=" + screenOn);
                if (keepServiceAlive) {
                    // Starting the service before unbinding gives it a started state, so it
                    // outlives the loss of its last binding; stopService in the other branch lets
                    // it end once it is unbound.
                    mContext.startService(mServiceIntent);
                    mContext.unbindService(mServiceConnection);
                    mBound = false;
                    mService = null;
                } else {
                    mContext.stopService(mServiceIntent);
                    mContext.unbindService(mServiceConnection);
                    mBound = false;
                    mService = null;
                }
            }
            catch (Exception ex)
            {
                Log.e(LOG_TAG, "Service is not registered.");
            }
        } else if (mBound) {
            mContext.unbindService(mServiceConnection);
            mBound = false;
        }
    }

    public void shutdownAndExit()
    {
        // Does nothing unless connected; errors from the remote call are logged.
        if (mService != null)
        {
            try {
                mService.shutdownAndExit();
            }
            catch (Exception ex)
            {
                Log.e(LOG_TAG, "Error on shut down and exit: " + ex.getMessage());
            }
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(LOG_TAG, "Service connected");
            // Wraps the binder in the AIDL proxy, so calls on mService go across the binder.
            mService = WNSInterface.Stub.asInterface(iBinder);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
            Intent intent = new Intent(ACTION_SERVICE_CONNECTED);
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(LOG_TAG, "Service disconnected");
            mService = null;
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
            Intent intent = new Intent(ACTION_SERVICE_DISCONNECTED);
            localBroadcastManager.sendBroadcast(intent);
            NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes this app's notification with id 1 when the connection is lost.
            nm.cancel(1);
        }
    };

    /**
     * True when the audio mode is ringtone or telephony reports a ringing call; any exception
     * gives false.
     */
    private boolean isRinging()
    {
        boolean value = false;

        try {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            int mode = am.getMode();
            if (mode == AudioManager.MODE_RINGTONE) {
                value = true;
            } else {
                int state = tm.getCallState();
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    value = true;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Error reading audio state: " + e.getMessage());
        }

        return value;
    }
}
