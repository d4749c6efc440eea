/*
 * Relays broadcasts to a Handler. The unbind, refresh and scheduler-update actions each become a
 * Message whose data bundle names the action under "message_intent". Scheduler updates also copy
 * the optional event, eventState and eventBundle extras. Any other action, including the two
 * service connection constants, produces no message.
 */
package com.zenvira.whitenoise.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ClientReceiver extends BroadcastReceiver 
{   
    public static final String SERVICE_CONNECTED       = "com.zenvira.whitenoise.lite.SERVICE_CONNECTED";
    public static final String SERVICE_DISCONNECTED       = "com.zenvira.whitenoise.lite.SERVICE_DISCONNECTED";
    public static final String REFRESH_VIEW          = "com.zenvira.whitenoise.lite.REFRESH_VIEW";
    public static final String UNBIND_SERVICE        = "com.zenvira.whitenoise.lite.UNBIND_SERVICE"; 
    public static final String EVENTSCHEDULER_UPDATE = "com.zenvira.whitenoise.lite.EVENTSCHEDULER_UPDATE";

    private static final String LOG_TAG = "Lite.WhiteNoiseClientReceiver";
    
    /**
     * Target of every relayed message; it must be non-null, because each message is obtained for
     * it and sent to it.
     */
    private Handler mHandler;
    
    public ClientReceiver(Handler handler)
    {
    	super();
    	mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	intent.getExtras();
    	if (intent.getAction().equals(UNBIND_SERVICE))
    	{
        	Message msg = Message.obtain(mHandler);
    		Bundle b = new Bundle();
    		b.putString("message_intent", UNBIND_SERVICE);
    		msg.setData(b);
    		mHandler.sendMessage(msg);
    	}else if (intent.getAction().equals(REFRESH_VIEW))
    	{
    		Message msg = Message.obtain(mHandler);
    		Bundle b = new Bundle();
    		b.putString("message_intent", REFRESH_VIEW);
    		msg.setData(b);
    		mHandler.sendMessage(msg);
    	}else if (intent.getAction().equals(EVENTSCHEDULER_UPDATE)){
        	Message msg = Message.obtain(mHandler);
    		Bundle b = new Bundle();
    		b.putString("message_intent", EVENTSCHEDULER_UPDATE);
    		// Each extra is copied only if present, so the handler has to check for a key before
    		// reading it.
    		if (intent.getExtras().containsKey("event"))
    		{
    			b.putParcelable("event", intent.getExtras().getParcelable("event"));
    		}
    		if (intent.getExtras().containsKey("eventState"))
    		{
    			b.putInt("eventState", intent.getExtras().getInt("eventState"));
    		}
    		if (intent.getExtras().containsKey("eventBundle"))
    		{
    			b.putBundle("eventBundle", intent.getExtras().getBundle("eventBundle"));
    		}
    		
    		msg.setData(b);
    		mHandler.sendMessage(msg);    		
        }
    }
   
    
    
}
