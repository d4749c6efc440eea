/*
 * Hosts a two-tab screen, one tab a countdown and one a clock alarm, that reads and changes state
 * held by a shared controller obtained with this activity's handler. A single click listener
 * starts or stops whichever tab is showing, and refreshView then redraws the shared button and
 * label from the controller's flags. Dialogs choose the alarm sound and the action taken when the
 * countdown ends, and each choice is stored under the "WhiteNoiseLite" preferences so onCreate can
 * restore the button labels. Broadcasts received between onStart and onStop reach the same
 * handler, which finishes the screen, redraws it or updates the countdown text.
 */
package com.zenvira.whitenoise.lite;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenvira.library.SoundInfo;
import com.zenvira.library.SoundParser;
import com.zenvira.library.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class TimerViewActivity extends TabActivity implements
		TabHost.OnTabChangeListener {

	private static final String LOG_TAG = "TimerViewActivity";
	private static final String TAB_TIMER = "Timer";
	private static final String TAB_ALARM = "Alarm";

	/**
	 * Created and registered in onStart and unregistered in onStop, so it only delivers while the
	 * screen is visible; it forwards to mHandler.
	 */
	private ClientReceiver mReceiver;
	/**
	 * Parsed once in onCreate from the raw sounds resource; indexes into it are the stored alarm
	 * sound when alarmType is 1.
	 */
	private ArrayList<SoundInfo> soundInfo;
	/**
	 * At most one preview plays at a time; it is released on replacement, on completion or in
	 * onDestroy.
	 */
	private MediaPlayer mPreviewPlayer;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.timerview);

		// Tab order fixes the index stored as lastTab: 0 is the timer, 1 the alarm.
		TabHost host = getTabHost();
		Resources res = getResources();
		// Timer tab
		TabHost.TabSpec spec = host
				.newTabSpec(TAB_TIMER)
				.setIndicator(TAB_TIMER, res.getDrawable(R.drawable.icon_time))
				.setContent(R.id.TabTimerView);
		host.addTab(spec);

		// Alarm tab
		spec = host
				.newTabSpec(TAB_ALARM)
				.setIndicator(TAB_ALARM,
						res.getDrawable(R.drawable.icon_alarm))
				.setContent(R.id.TabAlarmView);
		host.addTab(spec);

		// Create Our Controller
		mController = ATController.getInstance(this, mHandler);

		// Set Tab Change Listener
		host.setOnTabChangedListener(this);

		// One listener serves both buttons, told apart by their view tags; after any branch it
		// ends with refreshView so the button text and label follow the new controller state.
		OnClickListener buttonListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				String tag = (String) v.getTag();

				String currentTabTag = getTabHost().getCurrentTabTag();

				if (tag.equals("BUTTON_STARTSTOP")) {

					if (currentTabTag.equals(TAB_TIMER)) {

						// The same button toggles: when the timer runs, pressing clears both
						// flags; otherwise it reads the picker and arms a new countdown.
						if (mController.isTimerEnabled()) {
							// Cancel Timers and Reset
							mController.setTimerEnabled(false);
							mController.setTimerSet(false);
						} else {
							// Set Timer
							TimePicker timePicker = (TimePicker) findViewById(R.id.Dialog_CountDown_TimePicker);
							int hours = timePicker.getCurrentHour();
							int minutes = timePicker.getCurrentMinute();

							// A zero duration is raised to one minute, so 0:00 starts a 0:01
							// countdown instead of an empty one.
							if (hours == 0 && minutes == 0)
								minutes = 1;

							mController.setTimer(hours, minutes);
							mController.setTimerEnabled(true);
							mController.setTimerSet(true);
						}
					} else if (currentTabTag.equals(TAB_ALARM)) {

						// AlarmManager.cancel removes a pending alarm whose intent is equal, so
						// the action and AlarmReceiver target here must match the ones the alarm
						// was scheduled with.
						if (mController.isAlarmEnabled()) {

							// Cancel Alarm
							Intent alarmIntent = new Intent(
									getApplicationContext(),
									AlarmReceiver.class);
							alarmIntent
									.setAction("com.zenvira.whitenoise.lite.ALARMED_SNOOZE");

							PendingIntent operation = PendingIntent
									.getBroadcast(getApplicationContext(), 0,
											alarmIntent,
											PendingIntent.FLAG_UPDATE_CURRENT);
							AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
							mgr.cancel(operation);

							mController.setAlarmEnabled(false);
							mController.setAlarmSet(false);
						} else {

							// Setup Alarm, Cancel previous Alarms before setting new one
							Intent alarmIntent = new Intent(
									getApplicationContext(),
									AlarmReceiver.class);
							alarmIntent
									.setAction("com.zenvira.whitenoise.lite.ALARMED_SNOOZE");

							PendingIntent operation = PendingIntent
									.getBroadcast(getApplicationContext(), 0,
											alarmIntent,
											PendingIntent.FLAG_UPDATE_CURRENT);
							AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
							mgr.cancel(operation);

							TimePicker timePicker = (TimePicker) findViewById(R.id.Dialog_Alarm_TimePicker);
							int hours = timePicker.getCurrentHour();
							int minutes = timePicker.getCurrentMinute();
							mController.setAlarm(hours, minutes);
							mController.setAlarmEnabled(true);
							mController.setAlarmSet(true);
						}
					}

				} else if (tag.equals("BUTTON_CANCEL")) {
					// RESULT_OK tells the caller the screen closed normally, unlike the
					// RESULT_CANCELED sent when the service unbinds.
					setResult(Activity.RESULT_OK);
					finish();
				}

				refreshView();
			}
		};

		Button timerButton = (Button) findViewById(R.id.TimerView_StartStopButton);
		timerButton.setOnClickListener(buttonListener);

		Button cancelButton = (Button) findViewById(R.id.TimerView_CancelButton);
		cancelButton.setOnClickListener(buttonListener);

		// Sound choice starts at the category dialog, which leads to one of the two lists or to no
		// sound.
		Button playSoundButton = (Button) findViewById(R.id.Dialog_Alarm_SoundButton);
		playSoundButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CATEGORYLIST);
			}
		});

		Button timerActionButton = (Button) findViewById(R.id.Dialog_Timer_TimerActionButton);
		timerActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_ACTIONLIST);
			}
		});

		soundInfo = SoundParser.parse(this, R.raw.sounds);

		// Init Alarm Sound Preference
		SharedPreferences prefs = getSharedPreferences("WhiteNoiseLite",
				MODE_PRIVATE);
		// alarmType chooses how the stored alarm sound index is read: 0 indexes alarmsArray, 1
		// indexes soundInfo, 2 means no sound; any other value leaves the button text unchanged.
		int alarmtype = prefs.getInt("alarmType", 0);
		if (alarmtype == 0) {
			String[] alarms = res.getStringArray(R.array.alarmsArray);
			playSoundButton.setText(alarms[mController.getAlarmSound()]);
		} else if (alarmtype == 1) {
			playSoundButton
					.setText(soundInfo.get(mController.getAlarmSound()).label);
		} else if (alarmtype == 2) {
			playSoundButton.setText("No Sound");
		}

		// timerAction 0 means stop the sound and 1 means exit when the countdown ends; the same
		// values are written by the action dialog.
		int timeraction = prefs.getInt("timerAction", 0);
		if (timeraction == 0) {
			timerActionButton.setText("Stop Sound");
		} else if (timeraction == 1) {
			timerActionButton.setText("Exit App");
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Paired with unregisterReceiver in onStop, so each visible period registers exactly one
		// receiver.
		mReceiver = new ClientReceiver(mHandler);
		IntentFilter f = new IntentFilter();
		f.addAction("com.zenvira.whitenoise.lite.UNBIND_SERVICE");
		f.addAction("com.zenvira.whitenoise.lite.SERVICE_CONNECTED");
		f.addAction("com.zenvira.whitenoise.lite.TIMER_REFRESH");
		registerReceiver(mReceiver, f);

		SharedPreferences prefs = getSharedPreferences("WhiteNoiseLite",
				MODE_PRIVATE);
		// Restores the tab last chosen in onTabChanged, defaulting to the timer tab.
		int lastTab = prefs.getInt("lastTab", 0);
		getTabHost().setCurrentTab(lastTab);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The controller is refetched if missing, then init runs each resume to balance cleanup in
		// onPause.
		if (mController == null)
			mController = ATController.getInstance(this, mHandler);

		mController.init();

		TimePicker timerPicker = (TimePicker) findViewById(R.id.Dialog_CountDown_TimePicker);
		// The timer picker is always 24-hour so its hour field reads as a duration of 0 to 23
		// hours rather than a clock time.
		timerPicker.setIs24HourView(true);
		timerPicker.setCurrentHour(mController.getTimerHour());
		timerPicker.setCurrentMinute(mController.getTimerMinute());
		// Each picker change is pushed to the controller at once, so the stored time survives
		// leaving the screen even if Start is never pressed.
		timerPicker
				.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay,
							int minute) {
						mController.setTimer(hourOfDay, minute);
					}
				});

		TimePicker alarmPicker = (TimePicker) findViewById(R.id.Dialog_Alarm_TimePicker);
		alarmPicker.setCurrentHour(mController.getAlarmHour());
		alarmPicker.setCurrentMinute(mController.getAlarmMinute());
		// Unlike the timer, the alarm picker follows the device's 12/24-hour setting because it
		// shows a clock time.
		boolean is24Hour = Utils.is24HourTime(this);
		alarmPicker.setIs24HourView(is24Hour);
		alarmPicker
				.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay,
							int minute) {
						mController.setAlarm(hourOfDay, minute);
					}
				});
	}

	@Override
	public void onPause() {
		// Cleanup runs before super.onPause, matching init in onResume.
		mController.cleanup();
		super.onPause();
	}

	@Override
	public void onStop() {
		unregisterReceiver(mReceiver);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (mPreviewPlayer != null) {
			mPreviewPlayer.release();
			mPreviewPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onTabChanged(String tabId) {
		refreshView();

		// The index, not the tag, is stored because onStart restores with setCurrentTab.
		int last_tab = getTabHost().getCurrentTab();

		SharedPreferences prefs = getSharedPreferences("WhiteNoiseLite",
				MODE_PRIVATE);
		prefs.edit().putInt("lastTab", last_tab).commit();
	}

	/**
	 * Rebuilds the start/stop button and the single label view shared by both tabs: when the
	 * current tab's item is active, the picker table is hidden and the label shows the remaining
	 * time or alarm time; otherwise the table returns and the label is emptied.
	 */
	private void refreshView() {
		Button b = (Button) findViewById(R.id.TimerView_StartStopButton);

		String currentTabTag = getTabHost().getCurrentTabTag();

		if (currentTabTag.equals(TAB_TIMER)) {
			if (mController.isTimerEnabled()) {
				b.setText("Stop");
				b.setBackgroundResource(R.drawable.button_stop_selector);
				getTabHost().getTabContentView()
						.findViewById(R.id.Timerview_TimerLabel)
						.setVisibility(TextView.VISIBLE);
				getTabHost().getTabContentView()
						.findViewById(R.id.TabTimerView)
						.setVisibility(TableLayout.GONE);

				TextView tv = (TextView) getTabHost().getTabContentView()
						.findViewById(R.id.Timerview_TimerLabel);
				// The cast assumes the controller is the ATController obtained in onCreate or
				// onResume.
				String timerStr = ((ATController) mController).getTimerString();
				tv.setText(timerStr);

			} else {
				b.setText("Start");
				b.setBackgroundResource(R.drawable.button_start_selector);
				getTabHost().getTabContentView()
						.findViewById(R.id.Timerview_TimerLabel)
						.setVisibility(TextView.GONE);
				getTabHost().getTabContentView()
						.findViewById(R.id.TabTimerView)
						.setVisibility(TableLayout.VISIBLE);
				TextView tv = (TextView) getTabHost().getTabContentView()
						.findViewById(R.id.Timerview_TimerLabel);
				tv.setText("");
			}
		} else if (currentTabTag.equals(TAB_ALARM)) {
			if (mController.isAlarmEnabled()) {
				b.setText("Stop");
				b.setBackgroundResource(R.drawable.button_stop_selector);
				getTabHost().getTabContentView()
						.findViewById(R.id.Timerview_TimerLabel)
						.setVisibility(TextView.VISIBLE);
				getTabHost().getTabContentView()
						.findViewById(R.id.TabAlarmView)
						.setVisibility(TableLayout.GONE);

				// The alarm time is shown by setting today's date to the stored hour and minute,
				// so only the hour and minute of the result matter.
				Time time = new Time();

				Calendar curTime = Calendar.getInstance();
				int hrs = mController.getAlarmHour();
				int min = mController.getAlarmMinute();

				curTime.set(Calendar.HOUR_OF_DAY, hrs);
				curTime.set(Calendar.MINUTE, min);

				long milli = curTime.getTimeInMillis();

				TextView tv = (TextView) getTabHost().getTabContentView()
						.findViewById(R.id.Timerview_TimerLabel);
				time.set(milli);

				boolean is24Hour = Utils.is24HourTime(this);

				// With hrs 19 and min 5 this gives "19:05" in 24-hour mode, or a 12-hour time with
				// a pm marker otherwise.
				String timeString = (is24Hour) ? time.format("%H:%M") : time
						.format("%l:%M %P");
				tv.setText(timeString);

			} else {
				b.setText("Start");
				b.setBackgroundResource(R.drawable.button_start_selector);
				getTabHost().getTabContentView()
						.findViewById(R.id.Timerview_TimerLabel)
						.setVisibility(TextView.GONE);
				getTabHost().getTabContentView()
						.findViewById(R.id.TabAlarmView)
						.setVisibility(TableLayout.VISIBLE);
				TextView tv = (TextView) getTabHost().getTabContentView()
						.findViewById(R.id.Timerview_TimerLabel);
				tv.setText("");
			}
		}
	}

	// Dialog Stuff
	// --------------------------------------------------------------------

	private static final int DIALOG_SOUNDLIST = 0;
	/**
	 * Dialog ids passed to showDialog; the activity caches each built dialog until removeDialog
	 * drops it.
	 */
	private static final int DIALOG_CATEGORYLIST = 1;
	private static final int DIALOG_ALARMLIST = 2;
	private static final int DIALOG_ACTIONLIST = 3;

	/**
	 * Called once per id until removeDialog, so each list dialog calls removeDialog on Close to be
	 * rebuilt with fresh state next time.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {

		case DIALOG_SOUNDLIST:
			// Labels are copied in soundInfo order so the clicked position is the same index
			// stored as the alarm sound.
			CharSequence[] sounds = new CharSequence[soundInfo.size()];
			for (int i = 0; i < soundInfo.size(); i++) {
				sounds[i] = soundInfo.get(i).label;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Choose Sound");
			builder.setPositiveButton("Close",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							removeDialog(DIALOG_SOUNDLIST);
						}
					});
			builder.setSingleChoiceItems(sounds, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							mController.setAlarmSound(which);
							Button b = (Button) findViewById(R.id.Dialog_Alarm_SoundButton);
							b.setText(soundInfo.get(which).label);

							SharedPreferences prefs = getApplicationContext()
									.getSharedPreferences(
											"WhiteNoiseLite",
											MODE_PRIVATE);
							// Stored as type 1 so onCreate reads the saved index against soundInfo
							// rather than alarmsArray.
							prefs.edit().putInt("alarmType", 1).commit();
						}
					});

			dlg = builder.create();
			break;

		case DIALOG_CATEGORYLIST:
			// Positions map to alarmType: 0 opens the alarm list, 1 the standard list, 2 stores no
			// sound directly.
			CharSequence[] cats = { "Alarm Sounds", "Standard Sounds",
					"No Sound" };

			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("Choose Option");
			b.setSingleChoiceItems(cats, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case 0:
								// The chooser is dismissed and removed before the next list opens,
								// so it opens unchecked when shown again.
								dialog.dismiss();
								removeDialog(DIALOG_CATEGORYLIST);
								showDialog(DIALOG_ALARMLIST);
								break;
							case 1:
								dialog.dismiss();
								removeDialog(DIALOG_CATEGORYLIST);
								showDialog(DIALOG_SOUNDLIST);
								break;
							case 2:
								dialog.dismiss();
								Button b = (Button) findViewById(R.id.Dialog_Alarm_SoundButton);
								b.setText("No Sound");

								SharedPreferences prefs = getApplicationContext()
										.getSharedPreferences(
												"WhiteNoiseLite",
												MODE_PRIVATE);
								prefs.edit().putInt("alarmType", 2).commit();
								break;
							}
						}
					});

			dlg = b.create();
			break;

		case DIALOG_ALARMLIST:

			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Choose Sound");
			ab.setPositiveButton("Close",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							removeDialog(DIALOG_ALARMLIST);
						}
					});

			ab.setSingleChoiceItems(R.array.alarmsArray, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							mController.setAlarmSound(which);
							String[] alarms = getApplicationContext()
									.getResources().getStringArray(
											R.array.alarmsArray);
							Button b = (Button) findViewById(R.id.Dialog_Alarm_SoundButton);
							b.setText(alarms[which]);

							// Releasing the old preview first stops overlapping playback when the
							// user taps several entries quickly.
							if (mPreviewPlayer != null)
								mPreviewPlayer.release();
							mPreviewPlayer = MediaPlayer.create(
									getApplicationContext(),
									MainDefs.alarmSoundInfo[which].sound);
							// The completion handler releases its own player and clears the field
							// only if no newer preview has replaced it, so a newer player is never
							// lost.
							mPreviewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer player) {
									player.release();
									if (mPreviewPlayer == player)
										mPreviewPlayer = null;
								}
							});
							mPreviewPlayer.start();

							SharedPreferences prefs = getApplicationContext()
									.getSharedPreferences(
											"WhiteNoiseLite",
											MODE_PRIVATE);
							// Type 0 ties the saved index to alarmsArray, matching the labels read
							// in onCreate.
							prefs.edit().putInt("alarmType", 0).commit();
						}
					});

			dlg = ab.create();
			break;
		case DIALOG_ACTIONLIST:

			AlertDialog.Builder aab = new AlertDialog.Builder(this);
			aab.setTitle("Choose Action");
			aab.setPositiveButton("Close",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							removeDialog(DIALOG_ACTIONLIST);
						}
					});
			final CharSequence[] actions = { "Stop Sound", "Exit App" };

			SharedPreferences prefs = getSharedPreferences(
					"WhiteNoiseLite", MODE_PRIVATE);
			// The current action is read when the dialog is built, so its checked item matches the
			// stored value; removeDialog on Close forces a reread next time.
			int timeraction = prefs.getInt("timerAction", 0);

			aab.setSingleChoiceItems(actions,
					(timeraction == 0) ? 0 : 1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							Button b = (Button) findViewById(R.id.Dialog_Timer_TimerActionButton);
							b.setText(actions[which]);

							SharedPreferences prefs = getApplicationContext()
									.getSharedPreferences(
											"WhiteNoiseLite",
											MODE_PRIVATE);
							// Position 0 stores 0 and any other position stores 1, the only two
							// values onCreate labels.
							prefs.edit()
									.putInt("timerAction",
											(which == 0) ? 0 : 1).commit();
						}
					});

			dlg = aab.create();
			break;
		}
		return dlg;
	}

	// Service Stuff
	// ------------------------------------------------------------------

	private Controller mController;
	/**
	 * Runs on the main thread; each message carries the broadcast action under message_intent and,
	 * for countdown ticks, the text under timer_label.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();

			if (data != null) {
				String msgIntent = data.getString("message_intent");

				// UNBIND_SERVICE closes the screen with RESULT_CANCELED; SERVICE_CONNECTED redraws
				// from the now-available controller state.
				if (msgIntent.equals("com.zenvira.whitenoise.lite.UNBIND_SERVICE")) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				} else if (msgIntent.equals("com.zenvira.whitenoise.lite.SERVICE_CONNECTED")) {
					refreshView();

					Spinner spinner = (Spinner) findViewById(R.id.Dialog_Alarm_AlarmSpinner);
					spinner.setSelection(mController.getAlarmSound());
				} else if (msgIntent.equals("com.zenvira.whitenoise.lite.TIMER_REFRESH")) {
					// Ticks are shown only on the timer tab, because the same label shows the
					// alarm time when the alarm tab is open.
					if (data.containsKey("timer_label")) {
						if (getTabHost().getCurrentTabTag()
								.equals(TAB_TIMER)) {
							String text = data.getString("timer_label");

							TextView tv = (TextView) getTabHost()
									.getTabContentView().findViewById(
											R.id.Timerview_TimerLabel);
							tv.setText(text);
						}
					}
				}
			}
		}
	};

}
