/*
 * Hosts the timer screens: a list fragment over MainDefs.timerEvents and, on demand, an add/edit
 * fragment shown in the same container. While the activity is visible, a service-connected message
 * makes the ATController unschedule every timer event. onStop saves the events, schedules the
 * enabled ones again and finishes the activity. It also kills audio when mKillAudio is still set
 * and the screen is on; returning to the main screen or a matching scheduler update clears that
 * flag. A screen on/off receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.zenvira.whitenoise.lite;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.actionbarsherlock.view.MenuItem;
import com.zenvira.library.Event;
import com.zenvira.library.ScreenLockHelper;

public class TimerActivity extends BaseFragmentActivity {

	public static final String TAG = "TimerActivity";
	public static final int REQ_ADDTIMER = 0;

	private TimerListFragment mTimerListFragment;
	private ScreenLockHelper mScreenLockHelper;
	private ATController mController;
	private boolean mCreatedTimer;
	private boolean mKillAudio = true;

	/**
	 * Each message names its event in a "message_intent" string. Messages without data or without
	 * that key are ignored.
	 */
	private Handler mServiceHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			Bundle data = m.getData();
			if (data == null) { return; }
			if (!data.containsKey("message_intent")) { return; }

			String msgIntent = data.getString("message_intent");

			// Timers are taken off the scheduler while the user can edit them; onStop schedules
			// the enabled ones again.
			if (msgIntent.equals("com.zenvira.whitenoise.lite.SERVICE_CONNECTED")) {
				// Unschedule all the timer events
				for (Event event : MainDefs.timerEvents) {
					mController.unscheduleEvent(event);
				}
			} else if (msgIntent.equals("com.zenvira.whitenoise.lite.UNBIND_SERVICE")) {
				setResult(Activity.RESULT_OK);
				finish();
			} else if (msgIntent.equals("com.zenvira.whitenoise.lite.EVENTSCHEDULER_UPDATE")) {
				Event event = (Event)data.get("event");
				// An update with eventState 1 for an event whose eventAction is 3 clears
				// mKillAudio, so onStop leaves audio running.
				if (data.getInt("eventState") == 1) {
					if (event.getBundle().getInt("eventAction") == 3) {
						mKillAudio = false;
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timerview_main);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Timers");

		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		mScreenLockHelper = new ScreenLockHelper();
		registerReceiver(mScreenLockHelper, screenFilter);

		// Loaded before the list fragment is added, since that fragment reads MainDefs.timerEvents
		// when it refreshes.
		MainDefs.loadEvents(this);

		mTimerListFragment = new TimerListFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.add(R.id.Timer_FragmentContainer, mTimerListFragment);
		ft.commit();
	}

	public void onStart()  {
		super.onStart();

		// Recalculate the events that are not set to be scheduled
		for (Event event : MainDefs.timerEvents) {
			if (event.shouldAddToScheduler() == false) {
				event.recalculate();
			}
		}

		// Reset on each start, so only a later returnToMainActivity or scheduler update keeps
		// audio playing past onStop.
		mKillAudio = true;
		mController = ATController.getInstance(this, mServiceHandler);
		mController.init();
	}

	public void onResume() {
		super.onResume();

		// onStop sets the controller to null after killing audio, so it is fetched again here in
		// that case.
		if (mController == null) {
			mController = ATController.getInstance(this, mServiceHandler);
		}

		// Binds the controller to this activity's handler and initialises it again after the
		// cleanup done in onPause.
		mController.setHandler(mServiceHandler);
		mController.init();
	}

	public void onPause() {
		super.onPause();
		mController.cleanup();
	}

	public void onStop() {
		super.onStop();
		// Events are saved before scheduling, so changes made in the list and add/edit fragments
		// are stored.
		MainDefs.saveEvents(this);

		// Reschedule
		for (Event event: MainDefs.timerEvents) {
			if (event.shouldAddToScheduler()) {
				mController.scheduleEvent(event);
			}
		}

		// Audio is stopped only when the activity stops with the screen on, so a screen lock
		// leaves playback running.
		if (mKillAudio == true && mScreenLockHelper.isScreenOn(this) == true) {
			mController.killaudio();
			mController = null;
		}

		// The activity finishes on every stop, so the next visit starts again from onCreate.
		finish();
	}

	public void onDestroy() {
		unregisterReceiver(mScreenLockHelper);
		super.onDestroy();
	}

	public void onActivityResult(int reqCode, int resultCode, Intent intent) {
		super.onActivityResult(reqCode, resultCode, intent);
	}

	// Send the user back to the main sounds selection view
	public void returnToMainActivity() {
		// Cleared so that the onStop following finish does not kill audio.
		mKillAudio = false;

		Intent intent = new Intent(this, WhiteNoise.class);
		// The award extra is added once per created timer, and the flag is then reset.
		if (mCreatedTimer == true) {
			intent.putExtra("kiip_award_id", "create_timer");
			mCreatedTimer = false;
		}
		setResult(2);
		finish();
		startActivity(intent);
	}

	// Called when the action bar back button is pressed
	private void returnToPreviousView()  {
		// First check to see if we're in the timer add view, if so, return to the timer view first
		TimerAddFragment fragment = (TimerAddFragment)getSupportFragmentManager().findFragmentByTag("TimerAddFragment");
		// Uses the fragment's tag to close an open add/edit form first; with no form open, it goes
		// back to the main screen.
		if (fragment != null) {
			hideTimerAddView();
		} else {
			returnToMainActivity();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				returnToPreviousView();
				handled = true;
				break;
		}

		return handled;
	}

	public void notifyTimerCreated() {
		mCreatedTimer = true;
	}

	/**
	 * A null event opens the form for a new timer; otherwise the form edits the given event.
	 */
	public void showTimerAddViewWithEvent(Event event) {
		if (event == null) {
			getSupportActionBar().setTitle("Add Timer");
		} else {
			getSupportActionBar().setTitle("Edit Timer");
		}

		TimerAddFragment timerFragment = new TimerAddFragment();
		timerFragment.setEvent(event);

		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction fTrans = fManager.beginTransaction();

		fTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
		// The list is hidden rather than removed, so hideTimerAddView can show the same instance
		// again. The tag is how back handling finds the form.
		fTrans.hide(mTimerListFragment);
		fTrans.add(R.id.Timer_FragmentContainer, timerFragment, "TimerAddFragment");
		fTrans.commit();
	}

	public void hideTimerAddView() {
		getSupportActionBar().setTitle("Timers");

		TimerAddFragment fragment = (TimerAddFragment)getSupportFragmentManager().findFragmentByTag("TimerAddFragment");
		if (fragment != null) {
			FragmentManager fManager = getSupportFragmentManager();
			FragmentTransaction fTrans = fManager.beginTransaction();
			fTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fTrans.remove(fragment);
			// Showing the list calls its onHiddenChanged, which rebuilds the adapter from the
			// possibly edited events.
			fTrans.show(mTimerListFragment);
			fTrans.commit();
		}
	}

	/**
	 * Null after onStop has killed audio.
	 */
	public ATController getController() {
		return mController;
	}

	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean handled = true;

		switch (keyCode) {
			// Back is always consumed here: it closes an open add/edit form, or else returns to
			// the main screen.
			case KeyEvent.KEYCODE_BACK:
				TimerAddFragment fragment = (TimerAddFragment)getSupportFragmentManager().findFragmentByTag("TimerAddFragment");
				if (fragment != null) {
					hideTimerAddView();
				} else {
					returnToMainActivity();
				}
				break;
			default:
				handled = super.onKeyDown(keyCode, keyEvent);
				break;
		}

		return handled;
	}
}
