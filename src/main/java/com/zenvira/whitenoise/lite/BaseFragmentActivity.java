/*
 * Base activity that shows Kiip reward popups and reports analytics. onCreate attaches a headless
 * KiipFragmentCompat whose show and dismiss listeners send EasyTracker events. onStart opens a
 * Kiip session and EasyTracker tracking, and onStop closes both. Rewards from the session start or
 * from awardUser go through onPoptart, which adds a click tracker and shows the popup through the
 * fragment.
 */
package com.zenvira.whitenoise.lite;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.zenvira.library.helpers.FacebookHelper;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Notification;
import me.kiip.sdk.Poptart;

public class BaseFragmentActivity extends SherlockFragmentActivity {
	public static final String TAG = "BaseActivity";
	
	/**
	 * The award ids below are the moment names passed to awardUser; AlarmActivity sends
	 * KIIP_ALARM_AWARD_ID to WhiteNoise.
	 */
	public static final String KIIP_AWARDS_ACTION = "com.zenvira.whitenoise.lite.KIIP_AWARDS_ACTION";
	public static final String KIIP_STOPSOUND_AWARD_ID = "stop_sound";
	public static final String KIIP_ALARM_AWARD_ID = "alarm_dismiss";
	public static final String KIIP_TIMER_AWARD_ID = "create_timer";
	public static final String KIIP_FAVORITES_AWARD_ID = "add_favorites";
	public static final String KIIP_IMPORT_AWARD_ID = "import_sound";
	public static final String KIIP_MIX_AWARD_ID = "create_mix";
	
	private static final String KIIP_TAG = "kiip_fragment_tag";
	private KiipFragmentCompat mKiipFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Looking up by tag first lets a recreated activity reuse the existing fragment instead of
		// adding a second one.
		mKiipFragment = (KiipFragmentCompat) getSupportFragmentManager()
                .findFragmentByTag(KIIP_TAG);
        if (mKiipFragment == null) {
            mKiipFragment = new KiipFragmentCompat();
            getSupportFragmentManager().beginTransaction()
                    .add(mKiipFragment, KIIP_TAG)
                    .commit();
        }
        
        mKiipFragment.setOnShowListener(new Poptart.OnShowListener() {
            @Override
            public void onShow(Poptart poptart) {
                Log.d(TAG, "Kiip award displayed");
                EasyTracker.getTracker().sendEvent("award_action", "kiip_award_displayed", "", 0L);
            }
        });
        
        mKiipFragment.setOnDismissListener(new Poptart.OnDismissListener() {
            @Override
            public void onDismiss(Poptart poptart) {
                Log.d(TAG, "Kiip award dismissed");
                EasyTracker.getTracker().sendEvent("award_action", "kiip_award_dismissed", "", 0L);
            }
        });
       
	}
	 
	@Override
	protected void onStart() {
		super.onStart();
		
		try {
			// A reward returned when the session starts is shown at once. Kiip failures are only
			// logged, so onStart continues to analytics.
			Kiip.getInstance().startSession(new Kiip.Callback() {
				@Override
				public void onFailed(Kiip manager, Exception exception) {
					Log.e(TAG, "Error starting kiip serssion: " + exception.getMessage());
				}

				@Override
				public void onFinished(Kiip manager, Poptart reward) {
					if(reward != null) {
						onPoptart(reward);
					}
				}
	         });
		}
		catch (Exception e) {
			Log.e(TAG, "Exception starting kiip session: " + e.getMessage());
		}
		
		// Tracking starts here and stops in onStop; the exception parser is installed on each
		// start.
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getTracker().setExceptionParser(new CombinedExceptionParser());
	 }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The Facebook install report is sent on every resume.
		FacebookHelper.reportAppInstall(this, MainDefs.FACEBOOK_APPID);
	}
	 
	@Override
	protected void onStop() {
		super.onStop();
		
		try {
			// The session is ended with empty callbacks, so its result is ignored; only a thrown
			// exception is logged.
			Kiip.getInstance().endSession(new Kiip.Callback() {
		         @Override
		         public void onFailed(Kiip manager, Exception exception) {
		         }

		         @Override
		         public void onFinished(Kiip manager, Poptart reward) {
		         }
			});
		}
		catch(Exception e) {
			Log.e(TAG, "Exception ending kiip session: " + e.getMessage());
		}
		
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Relies on mKiipFragment from onCreate. The click tracker is attached only when the reward
	 * has a notification, and show failures are logged.
	 */
	public void onPoptart(Poptart poptart) {
		 Notification notif = poptart.getNotification();
		if(notif != null) {
	        notif.setOnClickListener(new Notification.OnClickListener() {
	          @Override
	          public void onClick(Notification notification) {
	        	  Log.d(TAG, "Kiip notification clicked.");
	        	  EasyTracker.getTracker().sendEvent("award_action", "kiip_award_clicked", "", 0L);
	          }
	        });
		}
        
        try {
        	mKiipFragment.showPoptart(poptart);
        }
        catch(Exception e) {
        	Log.e(TAG, "Exception showing award: " + e.getMessage());
        }
	}
	
	/**
	 * A null id returns early. Otherwise the award is logged to analytics and saved as a Kiip
	 * moment; a returned reward is shown through onPoptart, and a null reward is only logged.
	 */
	public void awardUser(String awardId) {
		if(awardId == null || awardId.length() < 0) {
			return;
		}

		Log.d(TAG, "Awarding user with: " + awardId);
		
		EasyTracker.getTracker().sendEvent("award_action", "kiip_award", awardId, 0L);
		
		try {
			Kiip.getInstance().saveMoment(awardId, new Kiip.Callback() {
					@Override
		            public void onFinished(Kiip manager, Poptart reward) {
						if(reward != null) {
							onPoptart(reward);
						}
						else {
							Log.d(TAG, "Finished moment, but reward is null.");
						}
		            }
	
		            @Override
		            public void onFailed(Kiip manager, Exception exception) {
		            	Log.e(TAG, "Failed to deliver award: " + exception.getMessage());
		            }
		    });
		}
		catch(Exception e) {
			Log.e(TAG, "Exception saving moment: " + e.getMessage());
		}
	 }
}
