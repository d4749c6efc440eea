package com.zenvira.library;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;

//
// Presents a dialog to the user every so often asking them to rate the app, and takes them to the
// market page of the app when they click on the rate button.
//

public class Appirater {
	/**
	 * You can set this to a market url if you would like the Appirater code to take
	 * the user to it instead of the default market://details link of this package
	 * (i.e. http://market.android.com/details?id=com.example.app)
	 */
	public static String MARKET_URL = "";
	
	/**
	* The amount of uses before Appirater will prompt the user to rate your app.
	*/
	private static final int USES_UNTIL_PROMPT = 4;
	
	/**
	 * The minimum number of significant events before Appirater will prompt the user.
	 * 
	 * NOTE: With -1 any significant event count meets the condition. 
	 */
	private static final int SIG_EVENTS_UNTIL_PROMPT = -1;
	
	/**
	 * The number of days since the first use before Appirater will prompt the user. 
	 */
	private static final int DAYS_UNTIL_PROMPT = 3;
	
	/**
	 * If remind later is clicked this is the number of days to remind the user again.
	 */
	private static final int TIME_BEFORE_REMINDING = 7;
	
	private static final boolean DEBUG = false;
	
	/**
	 * Listener used to allow host overriding of rating dialog display. If set, it is
	 * called instead of showing the built-in rating dialog.
	 */
	public interface AppRaterListener {
		
		/**
		 * This will be raised whenever the rating conditions are met and a rating prompt
		 * should be displayed by the host.
		 */
		public void displayRateView();
		
	}
	
	// Singleton instance
	private static Appirater _sharedRater = null;
	
	private Context mContext;
    private AppRaterListener mListener;
	
	// The prompt dialog
	private Dialog mRateDialog;
	
	// Our current settings
	private Date mFirstUseDate;
	private int mUseCount;
	private Date mReminderRequestDate;
	private int mSignificantEventCount;
	private int mCurrentVersion;
	private boolean mRatedCurrentVersion;
	private boolean mDeclinedToRate;
	
	private static final String APPIRATER_FIRST_USE_DATE = "APPIRATER_FIRST_USE_DATE";
	private static final String APPIRATER_REMINDER_REQUEST_DATE = "APPIRATER_REMINDER_REQUEST_DATE";
	private static final String APPIRATER_USE_COUNT = "APPIRATER_USE_COUNT";
	private static final String APPIRATER_SIG_EVENT_COUNT = "APPIRATER_SIG_EVENT_COUNT";
	private static final String APPIRATER_CURRENT_VERSION = "APPIRATER_CURRENT_VERSION";
	private static final String APPIRATER_RATED_CURRENT_VERSION = "APPIRATER_RATED_CURRENT_VERSION";
	private static final String APPIRATER_DECLINED_TO_RATE = "APPIRATER_DECLINED_TO_RATE";
	
	/**
	 * Returns the shared instance. An existing instance gets the new context
	 * and reloads its settings. 
	 * 
	 * @return Singleton instance of Appirater
	 */
	public static Appirater sharedRater(Context ctx) {
		if (_sharedRater == null)
			_sharedRater = new Appirater(ctx);
		else
		{
			_sharedRater.setContext(ctx);
			// Reloading on reuse picks up counts written by any other instance sharing the same
			// preferences file.
			_sharedRater.loadSettings();
		}
		
		return _sharedRater;
	}
	
	public Appirater(Context ctx) 
	{
		mContext = ctx;
		loadSettings();
	}
	
	private void setContext(Context ctx)
	{
		mContext = ctx;
	}
	
	/**
	 * Sets the listener used to override the display of the rating prompt. 
	 * 
	 * @param listener An implementation of the AppRaterListener to control the rating display
	 */
    public void setAppRaterListener(AppRaterListener listener) {
		mListener = listener;
    }
	
	/**
	 * Call this method whenever an app has been launched, e.g. in your main Activity's onCreate()
	 * method.
	 * 
	 * NOTE: This will increment the app's total uses for every active session. 
	 * 
	 * @param canPromptForRating true or false if Appirater should be allowed to decide whether or not to display a prompt
	 */
	public void appLaunched(boolean canPromptForRating)
   	{
		incrementAndRate(canPromptForRating);
	}
    
    /**
     * Call this method whenever an app has been re-activated, e.g. inside your activity's onResume() method. 
     * NOTE: This will increment the app's total uses for every active session. 
     * 
     * @param canPromptForRating true or false if Appirater should be allowed to decide whether or not to display a prompt
     */
    public void appEnteredForeground(boolean canPromptForRating) {
		incrementAndRate(canPromptForRating);
    }
	
	/**
	 * Call this method whenever the user does a significant event. This increases the total significant
	 * event count and, if allowed, prompts the user to rate when the rating conditions are met.
	 * 
	 * @param canPromptForRating true or false if Appirater should be allowed to decide whether or not to display a prompt
	 */
	public void userDidSignificantEvent(boolean canPromptForRating)
	{
		incrementSignificantEventAndRate(canPromptForRating);
	}
	
	private void incrementAndRate(boolean canPromptForRating)
	{
		incrementUseCount();
		// Counting happens even when prompting is disallowed. The network check comes last, so the
		// service lookup is skipped when the other conditions fail.
		if (canPromptForRating && ratingConditionsHaveBeenMet() && connectedToNetwork())
			showRatingAlert();
	}
	
	private void incrementSignificantEventAndRate(boolean canPromptForRating)
	{
		incrementSignificantEventCount();
		if (canPromptForRating && ratingConditionsHaveBeenMet() && connectedToNetwork())
			showRatingAlert();
	}
	
	/**
	 * @return true or false if the system is connected to a network
	 */
	private boolean connectedToNetwork() 
	{
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		return netInfo != null && netInfo.isConnected();
	}
	
	private void showRatingAlert() 
	{
		// Keeps a second dialog from stacking when a launch and a foreground call both qualify.
		// The listener path keeps no such state. The host gets displayRateView on every qualifying
		// call until recordRated or recordDeclinedRate is called.
		if (mRateDialog != null && mRateDialog.isShowing()) return;
		
		if (mListener != null)
		{
			//If a listener is set, it displays the rate view instead of the dialog
			mListener.displayRateView();
		}
		else
		{
			mRateDialog = new Dialog(mContext);
			Resources res = mContext.getResources();
			
			// Shown in the title, message and rate button if the package lookup fails.
			CharSequence appname = "unknown";
			try 
			{
				appname = mContext.getPackageManager().getApplicationLabel(
						        mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0));	
			} 
			catch (PackageManager.NameNotFoundException e) {}
			
			mRateDialog.setTitle(String.format(res.getString(R.string.APPIRATER_MESSAGE_TITLE), appname));
	        
	        mRateDialog.setContentView(R.layout.appirater);
	        
	        TextView messageArea = mRateDialog.findViewById(R.id.appirater_message_area);
	        messageArea.setText(String.format(res.getString(R.string.APPIRATER_MESSAGE), appname));
	        
	        Button rateButton = mRateDialog.findViewById(R.id.appirater_rate_button);
	        rateButton.setText(String.format(res.getString(R.string.APPIRATER_RATE_BUTTON), appname));
	        Button remindLaterButton = mRateDialog.findViewById(R.id.appirater_rate_later_button);
	        Button cancelButton = mRateDialog.findViewById(R.id.appirater_cancel_button);
	        
	        rateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					 Uri marketUri = Uri.parse(String.format("market://details?id=%s", mContext.getPackageName()));
					 if (MARKET_URL.length() > 0)
						 marketUri = Uri.parse(MARKET_URL);
					 
					 Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
					 mContext.startActivity(marketIntent);
					 
					 mRatedCurrentVersion = true;
					 saveSettings();
					 
					 mRateDialog.dismiss();
					 mRateDialog = null;
				}
	        });
	        
	        remindLaterButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only the reminder date changes and the counts stay. The prompt can return as
					// soon as TIME_BEFORE_REMINDING days pass.
					mReminderRequestDate = new Date();
					saveSettings();
					if (mRateDialog != null)
					{
						mRateDialog.dismiss();
						mRateDialog = null;
					}
				}
	        });
	        
	        cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mDeclinedToRate = true;
					saveSettings();
					if (mRateDialog != null)
					{
						mRateDialog.dismiss();
						mRateDialog = null;
					}
				}
	        });
	        
	        mRateDialog.show();
		}
	}
	
	/**
	 * Checks all the rating conditions to see if we need to show the dialog.
	 * 
	 * @return True or false if we need to show the rating dialog or not. 
	 */
	private boolean ratingConditionsHaveBeenMet()
	{		
		boolean result = false;
		
		Date now = new Date();
		
		if (mFirstUseDate == null) {
			return false;
		}
		
		long timeSinceFirstLaunch = now.getTime() - mFirstUseDate.getTime();
		// Computed in int before widening to long: 86,400,000 ms per day times 3 gives
		// 259,200,000. The product stays under the int limit only up to 24 days (2,073,600,000),
		// so a larger DAYS_UNTIL_PROMPT would wrap.
		long timeUntilRate = 1000 * 60 * 60 * 24 * DAYS_UNTIL_PROMPT;
		
		if(timeSinceFirstLaunch < timeUntilRate) {
			return false;
		}
		
		// With SIG_EVENTS_UNTIL_PROMPT at -1, the second test can never fail, since the count
		// starts at 0 and only grows.
		if(mUseCount < USES_UNTIL_PROMPT || mSignificantEventCount < SIG_EVENTS_UNTIL_PROMPT) {
			return false;
		}
		
		// Declining or rating holds for this versionCode. Only a version change in
		// incrementUseCount or incrementSignificantEventCount clears them.
		if(mDeclinedToRate == true || mRatedCurrentVersion == true) {
			return false;
		}
		
		// Remind later only defers the prompt. The other conditions above must still hold once the
		// reminder window passes.
		if(mReminderRequestDate != null) {
			long timeSinceReminderRequest = now.getTime() - mReminderRequestDate.getTime();
			// Same int arithmetic as above: 7 days is 604,800,000 ms. A TIME_BEFORE_REMINDING
			// above 24 would wrap.
			long timeUntilReminder = 1000 * 60 * 60 * 24 * TIME_BEFORE_REMINDING;
			
			if(timeSinceReminderRequest < timeUntilReminder) {
				return false;
			}
		}
		
		result = true;
		
		return result;
	} 
	
	/**
	 * Increments and saves the use count for a single application running session. If the
	 * app version changed, the trackers are reset instead. 
	 */
	private void incrementUseCount()
	{
		int version = -1;
		try 
		{
			version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) {}
		
		// A new instance starts at 0, and loadSettings keeps 0 when nothing is stored. On a first
		// run with a nonzero versionCode, the mismatch branch below runs and starts the count at
		// 1.
		if (mCurrentVersion == -1)
			mCurrentVersion = version; //Set current version if not yet set
	
		if(mCurrentVersion == version) {
			if (mFirstUseDate == null)
				mFirstUseDate = new Date(); // Set the first use date if not yet set
			
			mUseCount++;
		}
		else {			
			// If app version doesn't match, reset trackers
			mCurrentVersion = version;
			// This launch counts as the first use of the new versionCode.
			mFirstUseDate = new Date();
			mUseCount = 1;
			mSignificantEventCount = 0;
			mRatedCurrentVersion = false;
			mDeclinedToRate = false;
			mReminderRequestDate = null;
		}
		
		// Save the preference data
		saveSettings();
	}
	
	private void incrementSignificantEventCount()
	{
		int version = -1;
		try 
		{
			version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) {}
		
		if (mCurrentVersion == -1)
			mCurrentVersion = version; //Set current version if not yet set
	
		if(mCurrentVersion == version) {
			if (mFirstUseDate == null)
				mFirstUseDate = new Date();
			
			mSignificantEventCount++;
		}
		else {			
			// If app version doesn't match, reset trackers
			mCurrentVersion = version;
			// A version change seen on this path leaves the first-use date null.
			// ratingConditionsHaveBeenMet then returns false until a launch or foreground call
			// sets the date.
			mFirstUseDate = null;
			mUseCount = 0;
			mSignificantEventCount = 1;
			mRatedCurrentVersion = false;
			mDeclinedToRate = false;
			mReminderRequestDate = null;
		}
		
		// Save the preference data
		saveSettings();
	}
	
	private void loadSettings()
	{
		Resources res = mContext.getResources();
		SharedPreferences settings = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE); 
		
		// Only the first-use key is tested because saveSettings writes every key together. Once it
		// exists, the others do too. A stored -1 stands for a null date.
		if (settings.contains(APPIRATER_FIRST_USE_DATE)) {			
			long firstUseDate = settings.getLong(APPIRATER_FIRST_USE_DATE, -1);
			if (-1 != firstUseDate)
				mFirstUseDate = new Date(firstUseDate);
			
			long reminderRequestDate = settings.getLong(APPIRATER_REMINDER_REQUEST_DATE, -1);
			if (-1 != reminderRequestDate)
				mReminderRequestDate = new Date(reminderRequestDate);
			
			mUseCount = settings.getInt(APPIRATER_USE_COUNT, 0);
			mSignificantEventCount = settings.getInt(APPIRATER_SIG_EVENT_COUNT, 0);
			mCurrentVersion = settings.getInt(APPIRATER_CURRENT_VERSION, 0);
			mRatedCurrentVersion = settings.getBoolean(APPIRATER_RATED_CURRENT_VERSION, false);
			mDeclinedToRate = settings.getBoolean(APPIRATER_DECLINED_TO_RATE, false);
		}
	}
	
	private void saveSettings()
	{
		Resources res = mContext.getResources();
		SharedPreferences settings = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE); 
    	SharedPreferences.Editor editor = settings.edit();
		
		// -1 is the value loadSettings reads back as no date.
		long firstUseDate = -1;
		if (mFirstUseDate != null) firstUseDate = mFirstUseDate.getTime();
		editor.putLong(APPIRATER_FIRST_USE_DATE, firstUseDate);
		
		long reminderRequestDate = -1;
		if (mReminderRequestDate != null) reminderRequestDate = mReminderRequestDate.getTime();
		editor.putLong(APPIRATER_REMINDER_REQUEST_DATE, reminderRequestDate);
		
		editor.putInt(APPIRATER_USE_COUNT, mUseCount);
		editor.putInt(APPIRATER_SIG_EVENT_COUNT, mSignificantEventCount);
		editor.putInt(APPIRATER_CURRENT_VERSION, mCurrentVersion);
		editor.putBoolean(APPIRATER_RATED_CURRENT_VERSION, mRatedCurrentVersion);
		editor.putBoolean(APPIRATER_DECLINED_TO_RATE, mDeclinedToRate);
		
		// commit blocks until the values are written.
		editor.commit();
	}
	
	/***
	 * Allows you to manually mark the current app as 'rated'. This is useful if the host
	 * uses their own rating prompt or rating view instead of using the prompt raised by
	 * Appirater.
	 */
	public void recordRated() {
		mRatedCurrentVersion = true;
		saveSettings();
	}
	
	/**
	 * Allows you to record that the user has declined to rate. Useful if the host uses their
	 * own prompt to ask the user to rate instead of using the one raised by Appirater after
	 * the conditions are met.
	 */
	public void recordDeclinedRate() {
		mDeclinedToRate = true;
		saveSettings();
	}
	
}
