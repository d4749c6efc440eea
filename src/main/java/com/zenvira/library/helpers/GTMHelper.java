/*
 * Wraps a single TagManager to load one Tag Manager container asynchronously and read typed values
 * from it. openContainer starts the load, and its callback stores the ContainerHolder and then
 * notifies the optional OpenListener. Until that succeeds, every getter returns the caller's
 * default. Once a container is held, the getters return its values and ignore the defaults.
 */
package com.zenvira.library.helpers;

import android.content.Context;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.zenvira.library.Log;

public class GTMHelper {

		public static final String TAG = "GTMHelper";
	    private static GTMHelper gtmHelper = null;
	    
	    private TagManager tagManager;
	    private Context appContext;
	    ContainerHolder containerHolder;
	    
	   	public static interface OpenListener {
	   		public void onContainerOpened();
	   	};
	    OpenListener openListener;
	    
	    private int getDefaultIdentifier() {
	    	return appContext.getResources().getIdentifier("gtm_default_container", "raw", appContext.getPackageName());
	    }
	    
	    public void setOpenListener(OpenListener listener) {
	    	this.openListener = listener;
	    }
	    
	    private GTMHelper(Context context) {
	    	// Stores the application context rather than the context passed in, since the
	    	// singleton outlives any one caller.
	    	this.appContext = context.getApplicationContext();
	    	this.tagManager = TagManager.getInstance(this.appContext);
	    	this.tagManager.setVerboseLoggingEnabled(true);
	    }
	    
	    public static GTMHelper sharedInstance(Context context) {
	        if (gtmHelper == null) {
	        	gtmHelper = new GTMHelper(context);
	        }
	        
	        return gtmHelper;
	    }
	    
	    public void openContainer(final String containerId, int assetId) {
	    	if (containerAvailable()) {
	    		Log.d(TAG, "Container already open...skipping");
	    		return;
	    	}
	    	
	    	// An assetId of 0 means use the default: the raw resource named gtm_default_container
	    	// is looked up. getIdentifier returns 0 when that resource is absent, and then -1 is
	    	// passed on.
	    	if (assetId == 0) {
	    		assetId = getDefaultIdentifier();
	    		if (assetId == 0) {
	    			Log.e(TAG, "WARNING: No default container resource id provided.");
	    			assetId = -1;
	    		}
	    	}
	    	
			this.tagManager.loadContainerPreferNonDefault(containerId, assetId).setResultCallback(new ResultCallback<ContainerHolder>(){
				@Override
	            public void onResult(ContainerHolder result) {
					// Only a successful result is kept; a failure leaves containerHolder
					// unchanged, so the getters keep returning defaults.
					if (result.getStatus().isSuccess()) {
						Log.d(TAG, "Successfully loaded container with id " + containerId);
						containerHolder = result;
	                    
						if (openListener != null) {
							openListener.onContainerOpened();
						}
					}
					else {
						Log.d(TAG, "Failed to load container with id " + containerId);
					}
				}
			});
	    }
	    
	    public boolean containerAvailable() {
	    	// Both the holder and its container must be present before any getter reads from it.
	    	return this.containerHolder != null && this.containerHolder.getContainer() != null;
	    }
	    
	    private Container getContainer() {
	    	return containerAvailable() ? this.containerHolder.getContainer() : null;
	    }
	    
	    public int intForKey(String key, int defaultValue) {
	    	// The long is narrowed by a cast, so values outside int range wrap, e.g. 4294967297
	    	// becomes 1.
	    	return containerAvailable() ? (int) getContainer().getLong(key) : defaultValue;
	    }
	    
	    public long longForKey(String key, long defaultValue) {
	    	return containerAvailable() ? getContainer().getLong(key) : defaultValue;
	    }
	    
	    public double doubleForKey(String key, double defaultValue) {
	    	return containerAvailable() ? getContainer().getDouble(key) : defaultValue;
	    }
	    
	    public boolean boolForKey(String key, boolean defaultValue) {
	    	return containerAvailable() ? getContainer().getBoolean(key) : defaultValue;
	    }
	    
	    public String stringForKey(String key, String defaultValue) {
	    	return containerAvailable() ? getContainer().getString(key) : defaultValue;
	    }
	    
	    public boolean isDefaultContainer() {
	    	// Reports false while no container is loaded.
	    	return containerAvailable() ? getContainer().isDefault() : false;
	    }
}
