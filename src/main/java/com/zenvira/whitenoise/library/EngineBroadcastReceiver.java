/*
 * Forwards broadcasts to one listener, using either the caller's IntentFilter or a default set of
 * engine and purchase actions. startListening and stopListening register and unregister this
 * receiver through b_2.a(context), using the filter fixed at construction. Intents with no action
 * are dropped before they reach the listener.
 */
package com.zenvira.whitenoise.library;

import a.o.a.b_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class EngineBroadcastReceiver extends BroadcastReceiver
{
	public static final String TAG = "EngineBroadcastReceiver";
	
	public static interface EngineBroadcastListener
	{
		public void onReceiveEngineBroadcast(Context context, Intent intent);
	}
	
	private EngineBroadcastListener mListener;
	private IntentFilter mFilters;
	
	protected EngineBroadcastReceiver(EngineBroadcastListener listener, IntentFilter filters) {
		super();
		
		mListener = listener;
		mFilters = filters;
		
		// A null filter means the default actions, so a receiver always has a filter to register
		// with.
		if(mFilters == null)
		{
			mFilters = getDefaultFilters();
		}
	}
	
	/**
	 * Builds a new filter on each call, so a caller can add actions to the result without changing
	 * other receivers.
	 */
	public static IntentFilter getDefaultFilters()
	{
		IntentFilter filters = new IntentFilter();
		
		filters.addAction("INIT_COMPLETE");
		filters.addAction("INIT_UPDATE");
		filters.addAction("REFRESH_VIEWS");
		filters.addAction("EVENT_SCHEDULER_UPDATE");
		filters.addAction("BEGIN_AUDIO_INTERRUPTION");
		filters.addAction("END_AUDIO_INTERRUPTION");
		filters.addAction("CATEGORY_CHANGE");
		filters.addAction("ERROR_AUDIO_FAIL");
		filters.addAction("ERROR_MISSING_SOUNDS");
		filters.addAction("EXIT_APP");
		filters.addAction("ALARM_START");
        filters.addAction("ALARM_STOP");
        filters.addAction("com.zenvira.library.PURCHASES_UPDATED");
		
		return filters;
	}
	
	public static EngineBroadcastReceiver newReceiver(EngineBroadcastListener listener)
	{
		return newReceiver(listener, null);
	}
	
	public static EngineBroadcastReceiver newReceiver(EngineBroadcastListener listener, IntentFilter filters)
	{
		return new EngineBroadcastReceiver(listener, filters);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction() == null)
			return;
		
		// With a null listener, broadcasts are received and silently ignored.
		if(mListener != null)
		{
			mListener.onReceiveEngineBroadcast(context, intent);
		}
	}
	
	public void startListening(Context context)
	{
		b_2.a(context).a(this, mFilters);
	}

	/**
	 * Undoes the registration made in startListening; it should be called on the same receiver
	 * instance.
	 */
	public void stopListening(Context context)
	{
		b_2.a(context).a(this);
	}
}
