package com.amazon.device.ads;

import java.util.HashMap;

/**
 * 
 * An interface describing the API an object must implement in order to act as an adapter
 * between {@link com.amazon.device.ads.AdLayout AdLayout} / {@link com.amazon.device.ads.InterstitialAd InterstitialAd}
 * and {@link com.amazon.device.ads.AdController AdController}.  In particular, it defines the methods
 * {@link com.amazon.device.ads.AdLayout AdLayout} / {@link com.amazon.device.ads.InterstitialAd InterstitialAd} 
 * can use to call {@link com.amazon.device.ads.AdController AdController} to make ad requests and set requested 
 * and current state based on ad request results.  It also defines the methods
 * {@link com.amazon.device.ads.AdController AdController} can use to invoke callbacks.
 *
 */
interface IAdBridge {
	// Methods for AdLayout -> AdController communication
	/**
	 * Creates an ad request based on the targeting options specified.
	 * 
	 * @param adTargetingOptions Targeting options with which the request to the ad server will be formed.
	 */
	public void loadAd(AdTargetingOptions adTargetingOptions);
	
	/**
	 * Destroys the underlying ad controlled by the AdController and ceases listening for the
	 * WebView to load.
	 */
	public void destroy();
	
	/** 
	 * Returns the current state of the expansion.
	 * 
	 * @return true if the ad is expanded.
	 */
	public boolean isAdExpanded();
	
	/**
	 * Returns if an ad load request is currently in progress.
	 * 
	 * @return true if ad load request is in progress
	 */
	public boolean isAdLoading();
	
	/**
	 * Returns the desired timeout specified for the AdController's internal AdLoader.
	 * 
	 * @return Timeout value, in milliseconds
	 */
	public int getTimeout();
	
	/**
	 * Sets the timeout for the AdController's internal AdLoader.
	 * 
	 * @param timeout Timeout value to set, in milliseconds
	 */
	public void setTimeout(int timeout);
	
	/**
	 * Sends a command to the WebView managed by this AdController's associated AdWebViewClient.
	 * The AdWebViewClient will forward it to the MRAID JavaScript.
	 * 
	 * @param command MRAID JavaScript command, without function parentheses.  e.g. "ground.close"
	 * 
	 * @return true if the command was successfully forwarded.
	 */
	public boolean sendCommand(String command, HashMap<String, String> args);
	
	/**
	 * Sets the listener for ad load events on this AdController's associated AdLoader.
	 * 
	 * @param adListener Listener for the AdLoader's ad load events.
	 */
	public void setListener(AdListener adListener);
	
	/**
	 * Lets the AdController know what the height and width of the webview's container is.
	 * The height and width set are not in device independent pixels.
	 * 
	 * @param height The height in pixels of the container for the browser.
	 * @param width The width in pixels of the container for the browser.
	 */
	public void setWindowDimensions(int height, int width);
	
	/**
	 * Size and orientation come back as Strings, not typed values, so their format is set by the
	 * implementing class and its callers must agree on it.
	 */
	public String getMaxSize();
	
	public String getOrientation();
	
	/**
	 * Height and width are read separately, but setWindowDimensions takes height before width, so
	 * keep that argument order when passing these values back in.
	 */
	public int getWindowHeight();
	
	public int getWindowWidth();
	
	/**
	 * Two scaling densities are exposed side by side: one held by the bridge and one taken from
	 * AdRegistration. Callers choose which one scales the ad, so do not assume they are equal.
	 */
	public float getScalingDensity();
	
	/**
	 * Kept separate from getScalingDensity so the registered value can be used even when the
	 * bridge holds a different one.
	 */
	public float getScalingDensityFromAdRegistration();
	
	// Methods for AdController -> AdLayout communication
	
	/**
	 * Called when AdController's AdLoader has received an ad response.
	 */
	public void handleResponse();
	
	/**
	 * Gets the ContextWrapper, which wraps the {@link android.app.Activity Activity}
	 * form which the AdBridge subclass was created. 
	 * 
	 * @return The ContextWrapper wrapping the {@link android.app.Activity Activity}.
	 */
	public ContextWrapper getContextWrapper();
	
	/**
	 * Returns the AdLayout associated with this bridge.
	 * 
	 * @return The AdLayout
	 */
	public AdLayout getAdLayout();
	
	/**
	 * Helper method for determining if AdController can resize the WebView to fill its
	 * AdLayout's space.
	 * 
	 * @return The AdLayout's space, if ad size supports it 
	 */
	public AdLayout.AdSize getLayoutAdSize();
	
	// Methods for AdWebViewClient -> AdController communication
	/**
	 * Called from AdWebViewClient when a click-through occurs.
	 * 
	 * @param url The click-through URL
	 */
	public void specialUrlClicked(String url);
	
	/**
	 * Notifies AdController that an ad has been loaded.
	 */
	public void adLoaded(AdProperties adProperties);
	
	/**
	 * Notifies AdController that an ad has expanded.
	 */
	public void adExpanded();
	
	/**
	 * Notifies AdController that an ad has closed from an expanded state.
	 */
	public void adClosedExpansion();
	
	/**
	 * Notifies AdController that a request has failed.
	 */
	public void adFailed(AdError error);
	
	/**
	 * Notifies AdController that it is about to be replaced.
	 */
	public void prepareToGoAway();
	
}
