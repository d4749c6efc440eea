/*
 * Edits one timer event's settings as a list of tappable rows and saves the result to the shared
 * WhiteNoiseEngine. The editing state lives in the fragment's own fields, which onStart seeds from
 * a passed-in Event. EventAddAdapter draws one row per property from those fields. A row tap,
 * wired in onResume, opens an EventDialogFragment whose arguments carry the current values, and
 * each dialog reports choices back through mDialogListener, which updates the fields and rebuilds
 * the list. The Save menu item runs onSave, which validates the choices, replaces any edited event
 * with a newly built and scheduled one, then finishes the activity.
 */
package com.zenvira.whitenoisebase.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvira.library.DurationPickerDialog;
import com.zenvira.library.Event;
import com.zenvira.library.Utils;
import com.zenvira.whitenoisebase.R;
import com.zenvira.whitenoisebase.SoundInfo;
import com.zenvira.whitenoisebase.SoundScene;
import com.zenvira.whitenoisebase.WhiteNoiseEngine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Call setEvent before onStart for an existing event's values to appear when the screen opens;
 * without it the field defaults describe a new event.
 */
public class TimerAddFragment extends SherlockListFragment {
    public static final String TAG = "TimerAddFragment";

    /**
     * Values of the "list_type" argument that tell DIALOG_SOUND which list to show; a Bundle
     * without that key reads back as 0, the alarms list, so every caller that opens a dialog of
     * that type sets it.
     */
    private static final int SOUND_LIST_ALARMS = 0;
    private static final int SOUND_LIST_SOUNDS = 1;
    private static final int SOUND_LIST_MIXES = 2;

    /**
     * Each key is both the row's visible title and the tag that getView and the click handler
     * compare case-insensitively, so changing a string changes the label and the dispatch
     * together.
     */
    private static final String EVENT_TYPE = "Type";
    private static final String EVENT_TIME = "Time";
    private static final String EVENT_SOUND = "Sound";
    private static final String EVENT_ACTION = "Event";
    private static final String EVENT_FADE = "Fade";
    private static final String EVENT_REPEAT = "Repeat";
    
    /**
     * Row order for actions that need a sound choice (3, 4, 5); refreshAdapter picks between this
     * array and the next.
     */
    private static final String[] EVENT_PROPERTIES = new String[]
    {
    	EVENT_TYPE, EVENT_TIME, EVENT_ACTION, EVENT_SOUND, EVENT_FADE, EVENT_REPEAT
    };
    
    private static final String[] EVENT_PROPERTIES_NOSOUND = new String[]
    {
    	EVENT_TYPE, EVENT_TIME, EVENT_ACTION, EVENT_FADE, EVENT_REPEAT
    };
    
    /**
     * A position in this array maps to seconds in the fade dialog's handler (0, 10, 30, 60, 300),
     * and getView maps those seconds back to the same labels, so the two must change together.
     */
    private static final String FADE_ITEMS[] = new String[]
    {
      "None", "10 Seconds", "30 Seconds", "1 Minute", "5 Minutes"  
    };

    /**
     * Index i stands for bit (1 << i) of the repeat mask, so Sunday is 1 and Saturday is 64.
     */
    private static final String[] REPEAT_ITEMS_WEEK = new String[]
    {
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    };
    
    /**
     * Shown instead of the weekday list for a countdown timer: index 0 stores mask 0 and index 1
     * stores 127, all seven bits.
     */
    private static final String[] REPEAT_ITEMS = new String[]
       {
           "Never", "Always"
       };
    
    /**
     * Index 1, Duration, is what changedTimerType treats as countdown mode.
     */
    private static final String[] TIMER_TYPE_ITEMS = new String[]
      {
          "Clock", "Duration"
      };
    
    private Event mEvent;

    private ListView mListView;
    // event actions: 1 stop sound, 2 exit app, 3 sound alarm, 4 play sound, 5 play mix, 6 play playlist
    private int mEventAction = 1;
    /**
     * Countdown length in seconds; 1200 is 20 minutes, the same 20*60 that is restored when
     * switching to Duration with no positive length.
     */
    private int mCountdown = 1200;
    /**
     * Time of day in 24-hour form, as passed to Calendar.HOUR_OF_DAY; 0:00 is treated as unset and
     * replaced by 8:00.
     */
    private int mHour = 0;
    private int mMinute = 0;
    /**
     * Fade length in seconds, one of the values the fade dialog produces.
     */
    private int mFadeTime = 30;
    /**
     * Weekday bitmask in clock mode (see REPEAT_ITEMS_WEEK); in countdown mode any positive value
     * shows as Always.
     */
    private int mRepeatSchedule = 0;
    private int mAlarmIndex = 0;
    /**
     * Type 0 picks a built-in alarm by mAlarmIndex into engine.getAlarms(); type 1 picks a sound
     * scene by mSoundId.
     */
    private int mAlarmType = 0;
    /**
     * Scene id for Play Sound and for a type-1 alarm; onStart falls back to this same fixed id
     * when a loaded id no longer resolves.
     */
    private String mSoundId = "A2A1F8E0-37E0-4401-88CA-D21530EC37AC";
    /**
     * Mix scene id for action 5; an empty value means no mix is chosen, and onSave rejects it.
     */
    private String mMixId = "";
    /**
     * True for a Duration timer; on load it is derived from a positive countdown.
     */
    private boolean mTimerCountdown = false;
    /**
     * Makes onStart read the event once per setEvent call; without it each restart would overwrite
     * choices made in the dialogs.
     */
    private boolean mEventLoaded = false;
    
    /**
     * Values of the "dialog_type" argument read by EventDialogFragment.onCreateDialog; any other
     * value yields an empty AlertDialog.
     */
    private static final int DIALOG_ACTION = 0;
    private static final int DIALOG_FADE = 1;
    private static final int DIALOG_REPEAT = 2;
    private static final int DIALOG_SOUND = 3;
    private static final int DIALOG_TIME = 4;
    private static final int DIALOG_TYPE = 5;
    private static final int DIALOG_ALARM_TYPE = 6;
    
    /**
     * Clearing mEventLoaded makes the next onStart copy this event's values into the fields.
     */
    public void setEvent(Event event)
    {
    	mEvent = event;
    	mEventLoaded = false;
    }
    
    /**
     * Builds a fresh adapter from the current fields rather than notifying the old one, so a
     * change of action can add or drop the Sound row; it does nothing while paused, because
     * onPause clears mListView.
     */
    public void refreshAdapter()
    {
    	if (mListView != null)
    	{
    		if (mEventAction == 3 || mEventAction == 4 || mEventAction == 5)
    		mListView.setAdapter(new EventAddAdapter(EVENT_PROPERTIES));
    		else
    		mListView.setAdapter(new EventAddAdapter(EVENT_PROPERTIES_NOSOUND));
    	}
    }
    
    /**
     * Each callback stores the reported value and redraws the list; the dialogs pass null for the
     * dialog argument, and none of these methods read it.
     */
    private EventDialogFragment.EventDialogListener mDialogListener = new EventDialogFragment.EventDialogListener()
    {
		@Override
		public void changedAction(DialogFragment dialog, int eventAction) 
		{
			mEventAction = eventAction;
			refreshAdapter();
		}

		@Override
		public void changedFadeTime(DialogFragment dialog, int fadeTime) 
		{
			mFadeTime = fadeTime;
			refreshAdapter();
		}

		@Override
		public void changedRepeat(DialogFragment dialog, int repeat) 
		{
			mRepeatSchedule = repeat;
			refreshAdapter();
		}

		@Override
		public void changedSoundId(DialogFragment dialog, String soundId) 
		{
			mSoundId = soundId;
			refreshAdapter();
		}
		
		@Override
		public void changedMixId(DialogFragment dialog, String mixId) 
		{
			mMixId = mixId;
			refreshAdapter();
		}

		@Override
		public void changedAlarmType(DialogFragment dialog, int alarmType) 
		{
			mAlarmType = alarmType;
			refreshAdapter();
		}

		@Override
		public void changedAlarmIndex(DialogFragment dialog, int alarmIndex) 
		{
			mAlarmIndex = alarmIndex;
			refreshAdapter();
		}

		@Override
		public void changedTimerType(DialogFragment dialog, int type) 
		{
			// type is the index in TIMER_TYPE_ITEMS, so 1 means Duration. Entering a mode fills in
			// a usable default: 20 minutes when no countdown is set, 8:00 when the clock time is
			// 0:00. The other mode's values are kept.
			mTimerCountdown = (type == 1);
			if (mTimerCountdown && mCountdown <= 0)
				mCountdown = 20 * 60;
			if (!mTimerCountdown && mHour == 0 && mMinute == 0)
			{
				mHour = 8;
				mMinute = 0;
			}
			refreshAdapter();
		}

		@Override
		public void changedTimerTime(DialogFragment dialog, int hour, int minute) 
		{
			mHour = hour;
			mMinute = minute;
			refreshAdapter();
		}

		@Override
		public void changedCountdownTime(DialogFragment dialog, int countdown) 
		{
			mCountdown = countdown;
			refreshAdapter();
		}
    	
    };
    
    /**
     * Adapter over a fixed array of row keys; each subtitle is computed from the outer fragment's
     * fields at draw time, so setting a new adapter is enough to show new values.
     */
    private class EventAddAdapter extends BaseAdapter
    {
    	private String[] mActiveList = new String[0];
    	public EventAddAdapter(String[] activeList)
    	{
    		super();
    		mActiveList = activeList;
    		// A null array becomes empty, so getCount returns 0 instead of throwing.
    		if (mActiveList == null)
    			mActiveList = new String[0];
    	}
    	
    	/**
    	 * The click handler reads this array to map a tapped position back to its row key.
    	 */
    	public String[] getActiveList()
    	{
    		return mActiveList;
    	}
    	
		@Override
		public int getCount() 
		{
			return mActiveList.length;
		}

		@Override
		public Object getItem(int position) 
		{
			return mActiveList[position];
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
	        // Rows are recycled, so every view below is reset on each call; the subtitle is
	        // cleared first so a key or value with no matching case shows blank rather than
	        // another row's text.
	        if(convertView == null) 
	        {
	            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.timerview_list_row, null);
	        }
	        
	        String eventKey = mActiveList[position];
	        
        	ImageView imageView = (ImageView) convertView.findViewById(R.id.TimerView_Row_EventImage); 
        	imageView.setImageResource(R.drawable.ic_action_down_arrow);
        	imageView.setVisibility(View.VISIBLE);
        	
        	CheckBox choiceBox = (CheckBox) convertView.findViewById(R.id.TimerView_Row_EventEnableCheckbox);
        	choiceBox.setVisibility(View.INVISIBLE);
        	
        	TextView titleText = (TextView) convertView.findViewById(R.id.TimerView_Row_EventText);
        	titleText.setText(eventKey);
        	
        	TextView descText = (TextView) convertView.findViewById(R.id.TimerView_Row_EventSubText);
        	descText.setText("");
        	
	        // Action codes match the comment on mEventAction; an unlisted code leaves the subtitle
	        // blank.
	        if (eventKey.equalsIgnoreCase(EVENT_ACTION))
	        {
	        	if (mEventAction == 4)
	        		descText.setText("Play Sound");
	        	else if (mEventAction == 2)
	        		descText.setText("Exit App");
	        	else if (mEventAction == 3)
	        		descText.setText("Sound Alarm");
	        	else if (mEventAction == 1)
	        		descText.setText("Stop Sound");
	        	else if (mEventAction == 5)
	        		descText.setText("Play Mix");
	        	else if (mEventAction == 6)
	        		descText.setText("Play Playlist");
	        }
	        else if (eventKey.equalsIgnoreCase(EVENT_FADE))
	        {
	        	// Only the five values the fade dialog produces have labels; any other number of
	        	// seconds shows blank.
	        	if (mFadeTime == 0)
	        		descText.setText("None");
	        	else if (mFadeTime == 10)
	        		descText.setText("10 Seconds");
	        	else if (mFadeTime == 30)
	        		descText.setText("30 Seconds");
	        	else if (mFadeTime == 60)
	        		descText.setText("1 Minute");
	        	else if (mFadeTime == 300)
	        		descText.setText("5 Minutes");
	        }
	        else if (eventKey.equalsIgnoreCase(EVENT_TYPE))
	        {
	        	if (mTimerCountdown)
	        		descText.setText("Duration");
	        	else
	        		descText.setText("Clock");
	        }
	        else if (eventKey.equalsIgnoreCase(EVENT_TIME)) 
	        {	
	        	if (mTimerCountdown)
	        	{
	        		// Splits seconds into whole hours and remaining minutes and drops leftover
	        		// seconds: 5400 gives 1 and 30, shown as "1 Hour 30 Minutes"; 3600 gives "1
	        		// Hour"; 45 gives "0 Minutes".
	        		int totalHours = mCountdown / 60 / 60;
	        		int totalMinutes = (mCountdown - (totalHours*60*60)) / 60;
	        		String hoursFormat = "Hours";
	        		String minutesFormat = "Minutes";
	        		if (totalHours == 1)
	        			hoursFormat = "Hour";
	        		if (totalMinutes == 1)
	        			minutesFormat = "Minute";
	        		
	        		String output = "";
	        		if (totalHours != 0 && totalMinutes != 0)
	        		{
	        			output = output + totalHours + " " + hoursFormat + " " + totalMinutes + " " + minutesFormat; 
	        		}
	        		else if (totalHours != 0)
	        		{
	        			output = output + totalHours + " " + hoursFormat;
	        		}
	        		else
	        		{
	        			output = output + totalMinutes + " " + minutesFormat;
	        		}
	        		descText.setText(output);
	        	}
	        	else
	        	{
		        	// Only hour and minute are set on the current calendar; the pattern prints
		        	// just the time, as 24-hour or with AM/PM depending on what Utils.is24HourTime
		        	// reports.
		        	boolean is24hour = Utils.is24HourTime(getActivity());
		        	Calendar cal = Calendar.getInstance();
		        	cal.set(Calendar.HOUR_OF_DAY, mHour);
		        	cal.set(Calendar.MINUTE, mMinute);
		        	
		        	String format = "";
		        	if (is24hour == true)
		        		format = "H:mm";
		        	else
		        		format = "h:mm a";
		        	
		        	SimpleDateFormat formatter = new SimpleDateFormat(format);
		        	String dateStr = formatter.format(cal.getTime());
		        	descText.setText(dateStr);
	        	}
	        }
	        else if (eventKey.equalsIgnoreCase(EVENT_REPEAT))
	        {
	        	if (mTimerCountdown)
	        	{
	        		// A countdown's repeat is a yes/no choice, and its dialog stores 0 or 127.
	        		if (mRepeatSchedule > 0)
		        		descText.setText("Always");
		        	else
		        		descText.setText("Never");
	        	}
	        	else
	        	{
	        		// Named masks are checked first: 127 is all seven bits, 65 is 1+64 (Sunday and
	        		// Saturday), and 62 is 2+4+8+16+32 (Monday to Friday).
	        		if (mRepeatSchedule == 0)
	        		{
	        			descText.setText("Never");
	        		}
	        		else if (mRepeatSchedule == 127)
	        		{
	        			descText.setText("Every day");
	        		}
	        		else if (mRepeatSchedule == 65)
	        		{
	        			descText.setText("Weekends");
	        		}
	        		else if (mRepeatSchedule == 62)
	        		{
	        			descText.setText("Weekdays");
	        		}
	        		else
	        		{
	        			// Any other mask lists its days in week order, each followed by a space;
	        			// 10 (2+8) shows "Mon Wed ".
	        			String output = "";
	        			if ((mRepeatSchedule & 1) != 0)
	        				output = output + "Sun ";
	        			if ((mRepeatSchedule & 2) != 0)
	        				output = output + "Mon ";
	        			if ((mRepeatSchedule & 4) != 0)
	        				output = output + "Tue ";
	        			if ((mRepeatSchedule & 8) != 0)
	        				output = output + "Wed ";
	        			if ((mRepeatSchedule & 16) != 0)
	        				output = output + "Thu ";
	        			if ((mRepeatSchedule & 32) != 0)
	        				output = output + "Fri ";
	        			if ((mRepeatSchedule & 64) != 0)
	        				output = output + "Sat ";
	        			descText.setText(output);
	        		}
	        	}
	        }
	        else if (eventKey.equalsIgnoreCase(EVENT_SOUND))
	        {
	        	// The subtitle depends on the action. Action 4 names the chosen scene, action 3
	        	// names either an alarm by index or a scene by id according to mAlarmType, and
	        	// action 5 names the mix. An id that no longer resolves leaves the subtitle blank.
	        	WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
	        	if (mEventAction == 4)
	        	{
	        		SoundScene sound = engine.findSoundSceneWithId(mSoundId);
	        		if (sound != null)
	        		{
	        			descText.setText(sound.getLabel());
	        		}
	        	}
	        	else if (mEventAction == 3)
	        	{
	        		if (mAlarmType == 0)
	        		{
	        			// mAlarmIndex is used directly as an index into the engine's alarm array.
	        			SoundInfo sound = engine.getAlarms()[mAlarmIndex];
	        			descText.setText(sound.label);
	        		}
	        		else if (mAlarmType == 1)
	        		{
	        			SoundScene sound = engine.findSoundSceneWithId(mSoundId);
		        		if (sound != null)
		        			descText.setText(sound.getLabel());
	        		}
	        	}
	        	else if (mEventAction == 5)
	        	{
	        		SoundScene mix = engine.findSoundSceneWithId(mMixId);
	        		if (mix != null)
	        			descText.setText(mix.getLabel());
	        		else
	        			descText.setText("");
	        	}
	        }

	        return convertView;		
		}
		
    }
    
    @Override
    public void onCreate(Bundle saveInstanceState)
    {
    	super.onCreate(saveInstanceState);
    	// Needed for onCreateOptionsMenu to be called, which adds the Save item.
    	setHasOptionsMenu(true);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
    	LinearLayout mainParent =  (LinearLayout) inflater.inflate(R.layout.timerview_add, container, false);
    	
    	// A new event starts with 8:00 as its clock time when none is set.
    	if (mHour == 0 && mMinute == 0)
    	{
    		mHour = 8;
    		mMinute = 0;
    	}
		
		return mainParent;
	} 
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        
        // Copies the stored values into the editing fields. The extras keys must match those
        // onSave writes, and the defaults (action 1, fade 30) apply to events saved without them.
        if (mEvent != null && !mEventLoaded)
        {
        	mEventLoaded = true;
        	mEventAction = mEvent.getBundle().getInt("eventAction", 1);
        	mFadeTime = mEvent.getBundle().getInt("eventFade", 30);
        	mRepeatSchedule = mEvent.getRepeatSchedule();
        	mHour = mEvent.getHour();
        	mMinute = mEvent.getMinute();
        	mCountdown = mEvent.getCountdown();
        	// The timer mode is not stored: a positive countdown means Duration, and anything else
        	// means Clock.
        	mTimerCountdown = (mCountdown > 0) ? true : false;
        	mAlarmType = mEvent.getBundle().getInt("eventAlarmType");
        	mRepeatSchedule = mEvent.getRepeatSchedule();
        	mAlarmIndex = mEvent.getBundle().getInt("eventAlarmIndex", 0);
        	
        	// Mix and sound ids are both stored under "eventSoundId", so the action decides which
        	// field receives the value. A mix that no longer exists becomes empty, so onSave asks
        	// for a new one; a missing sound falls back to the fixed id.
        	if (mEventAction == 5)
        	{
	        	mMixId = mEvent.getBundle().getString("eventSoundId");
	        	if (mMixId == null)
	        		mMixId = "";
	        	// validate mix still exists.
	        	SoundScene scene = engine.findSoundSceneWithId(mMixId);
	    		if (scene == null)
	    		{
	    			mMixId = "";
	    		}
        	}
        	else
        	{
        		mSoundId = mEvent.getBundle().getString("eventSoundId");
        		if (mSoundId == null)
        			mSoundId = "";
        		// validate sound still exists.
        		SoundScene scene = engine.findSoundSceneWithId(mSoundId);
        		if (scene == null)
        		{
        			mSoundId = "A2A1F8E0-37E0-4401-88CA-D21530EC37AC";
        		}
        	}
        }  
    }
    
    @Override
	public void onResume()
	{
		super.onResume();
		// The list view is fetched here and cleared in onPause, so refreshAdapter and the click
		// handler touch the list only while the fragment is resumed; refreshAdapter here also
		// shows values loaded in onStart.
		mListView = getListView();
		refreshAdapter();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
			{ 
				if (mListView != null)
				{
					// The position is mapped through the adapter's own key array because which
					// rows exist depends on the action.
					EventAddAdapter adapter = (EventAddAdapter) mListView.getAdapter();
					String[] eventArray =  adapter.getActiveList();
					String eventKey = eventArray[position];
					
					// Every dialog gets the full current state, since EventDialogFragment reads
					// its inputs only from arguments; a branch below may add or override keys
					// before setArguments.
					Bundle parameters = new Bundle();
					parameters.putInt("current_action", mEventAction);
					parameters.putBoolean("is_countdown", mTimerCountdown);
					parameters.putInt("current_countdown", mCountdown);
					parameters.putInt("current_hour", mHour);
					parameters.putInt("current_minute", mMinute);
					parameters.putInt("current_alarm_index", mAlarmIndex);
					parameters.putString("current_soundid", mSoundId);
					parameters.putInt("current_repeat", mRepeatSchedule);
					
					if (eventKey.equalsIgnoreCase(EVENT_ACTION))
					{
						EventDialogFragment dialog = new EventDialogFragment();
						
						parameters.putInt("dialog_type", DIALOG_ACTION);
						dialog.setArguments(parameters);
						
						dialog.setEventDialogListener(mDialogListener);
						dialog.show(getFragmentManager(), "EventDialogFragment");
					}
					else if (eventKey.equalsIgnoreCase(EVENT_FADE)) 
					{
						EventDialogFragment dialog = new EventDialogFragment();
						
						parameters.putInt("dialog_type", DIALOG_FADE);
						dialog.setArguments(parameters);
						
						dialog.setEventDialogListener(mDialogListener);
						dialog.show(getFragmentManager(), "EventDialogFragment");
					}
					else if (eventKey.equalsIgnoreCase(EVENT_REPEAT))
					{
						EventDialogFragment dialog = new EventDialogFragment();
						
						parameters.putInt("dialog_type", DIALOG_REPEAT);
						dialog.setArguments(parameters);
						
						dialog.setEventDialogListener(mDialogListener);
						dialog.show(getFragmentManager(), "EventDialogFragment");
					}
					else if (eventKey.equalsIgnoreCase(EVENT_TYPE))
					{
						EventDialogFragment dialog = new EventDialogFragment();
					
						parameters.putInt("dialog_type", DIALOG_TYPE);
						dialog.setArguments(parameters);
						
						dialog.setEventDialogListener(mDialogListener);
						dialog.show(getFragmentManager(), "EventDialogFragment");
					}
					else if (eventKey.equalsIgnoreCase(EVENT_TIME))
					{
						EventDialogFragment dialog = new EventDialogFragment();
						parameters.putInt("dialog_type", DIALOG_TIME);
						dialog.setArguments(parameters);
						
						dialog.setEventDialogListener(mDialogListener);
						dialog.show(getFragmentManager(), "EventDialogFragment");
					}
					else if (eventKey.equalsIgnoreCase(EVENT_SOUND))
					{
						EventDialogFragment dialog = new EventDialogFragment();
			        	
						// The sound row opens a different dialog per action. An alarm first gets a
						// Buzzers/Sounds choice. For Play Mix the mix id replaces current_soundid,
						// so the current mix is preselected.
						if (mEventAction == 3)
						{
							parameters.putInt("dialog_type", DIALOG_ALARM_TYPE);
						}
			        	else if (mEventAction == 4)
			        	{
			        		parameters.putInt("dialog_type", DIALOG_SOUND);
			        		parameters.putInt("list_type", SOUND_LIST_SOUNDS);
			        	}
			        	else if (mEventAction == 5)
			        	{
			        		parameters.putString("current_soundid", mMixId);
			        		parameters.putInt("dialog_type", DIALOG_SOUND);
			        		parameters.putInt("list_type", SOUND_LIST_MIXES);
			        	}
			        	dialog.setArguments(parameters);
						
 						dialog.setEventDialogListener(mDialogListener);
						dialog.show(getFragmentManager(), "EventDialogFragment");
					}
				}
			}
		});
	}
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	mListView = null;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	inflater.inflate(R.menu.timer_create, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	    boolean handled = false;
		int itemId = item.getItemId();
		
		// If validation fails, an alert is shown and the screen stays open; the item counts as
		// handled either way.
		if (itemId == R.id.Menu_Save)
		{
			if (onSave())
				returnToPreviousView();
			handled = true;
		}
		
		return handled;
    }
    
    /**
     * Returns true only when the event was saved. A mix, sound or alarm action without an id is
     * rejected with an alert. Otherwise, when editing, the old event is unscheduled and removed
     * before the new one is added, so an edit replaces the entry instead of adding a second one.
     */
    private boolean onSave()
    {
    	boolean ret = false;
    	
    	if (mEventAction == 5 && (mMixId == null || mMixId.length() <= 0))
    	{
    		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
    		ab.setMessage("Please select a mix.");
    		ab.setNeutralButton(android.R.string.ok, null);
    		
    		AlertDialog dialog = ab.create();
    		dialog.show();
    	}
    	else if(mEventAction == 4 && (mSoundId == null || mSoundId.length() <= 0))
    	{
    		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
    		ab.setMessage("Please select a sound.");
    		ab.setNeutralButton(android.R.string.ok, null);
    		
    		AlertDialog dialog = ab.create();
    		dialog.show();
    	}
    	else if(mEventAction == 3 && (mSoundId == null || mSoundId.length() <= 0))
    	{
    		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
    		ab.setMessage("Please select an alarm.");
    		ab.setNeutralButton(android.R.string.ok, null);
    		
    		AlertDialog dialog = ab.create();
    		dialog.show();
    	}
    	else
    	{
	    	if (mEvent != null)
	    	{
	    		WhiteNoiseEngine.sharedInstance(getActivity()).unscheduleEvent(mEvent);
	    		WhiteNoiseEngine.sharedInstance(getActivity()).removeEvent(mEvent);
	    	}
	    		
	    	// This text is stored in the Event and is worded apart from the list labels; action 1,
	    	// for example, gives "Sound Stops".
	    	String eventDescription = "";
	    	if (mEventAction == 1)
	    		eventDescription = "Sound Stops";
	    	else if (mEventAction == 3)
	    		eventDescription = "Sound Alarm";
	    	else if (mEventAction == 2)
	    		eventDescription = "Exit App";
	    	else if (mEventAction == 4)
	    		eventDescription = "Play Sound";
	    	else if (mEventAction == 5)
	    		eventDescription = "Play Mix";
	    	else if (mEventAction == 6)
	    		eventDescription = "Play Playlist";
	    	
	    	// Fades passed to the Event: an alarm gets 0 before and 3600 after, play actions use
	    	// mFadeTime for both, and stop and exit use it before only. With mFadeTime 30, Play
	    	// Sound gives 30/30 and Stop Sound gives 30/0.
	    	int preFadeTime = 0;
	    	int postFadeTime = 0;
	    	
	    	if (mEventAction == 3)
	    	{
	    		postFadeTime = 3600;
	    		preFadeTime = 0;
	    	}
	    	else if (mEventAction == 4 || mEventAction == 5 || mEventAction == 6)
	    	{
	    		preFadeTime = postFadeTime = mFadeTime;
	    	}
	    	else 
	    	{
	    		preFadeTime = mFadeTime;
	    		postFadeTime = 0;
	    	}
	    	
	    	Event newEvent = null;
	    	
	    	// Duration timers use the seconds constructor and never store 0, because a zero
	    	// countdown becomes 60 seconds; clock timers use hour and minute.
	    	if (mTimerCountdown)
	    	{
	    		if (mCountdown == 0)
	    			mCountdown = 60;
	    		newEvent = new Event(mCountdown, eventDescription, 1, preFadeTime, postFadeTime);
	    	}
	    	else
	    	{
	    		newEvent = new Event(mHour, mMinute, eventDescription, 1, preFadeTime, postFadeTime);
	    	}
	    	
	    	// The repeat mask is set before recalculate, and both happen before the event is added
	    	// and scheduled.
	    	newEvent.setRepeatSchedule(mRepeatSchedule);
	    	newEvent.recalculate();
	    	newEvent.setAddToScheduler(true);
	    	
	    	// These extras are what onStart reads back when the event is edited again; only the id
	    	// relevant to the action and alarm type is stored.
	    	newEvent.getBundle().putInt("eventAction", mEventAction);
	    	newEvent.getBundle().putInt("eventFade", mFadeTime);
	    	
	    	if (mEventAction == 3)
	    	{
	    		newEvent.getBundle().putInt("eventAlarmType", mAlarmType);
	    		
	    		if (mAlarmType == 0)
	    			newEvent.getBundle().putInt("eventAlarmIndex", mAlarmIndex);
	    		else if (mAlarmType == 1)
	    			newEvent.getBundle().putString("eventSoundId", mSoundId);
	    	}
	    	else if (mEventAction == 4)
	    	{
	    		newEvent.getBundle().putString("eventSoundId", mSoundId);
	    	}
	    	else if (mEventAction == 5)
	    	{
	    		newEvent.getBundle().putString("eventSoundId", mMixId);
	    	}
	    	
	    	// The event is added before it is scheduled, the reverse of the unschedule-then-remove
	    	// order used for the old event.
	    	WhiteNoiseEngine.sharedInstance(getActivity()).addEvent(newEvent);
	    	WhiteNoiseEngine.sharedInstance(getActivity()).scheduleEvent(newEvent);
	    		
	    	ret = true;
    	}
    	
    	return ret;
    }
	
	/**
	 * Leaving the screen is done by finishing the hosting activity.
	 */
	private void returnToPreviousView()
	{
		getActivity().finish();
	}
	
	/**
	 * Dialog for one property, chosen by the "dialog_type" argument. All inputs come from the
	 * arguments Bundle, but the listener is only a field set through setEventDialogListener, so
	 * every callback checks it for null before reporting.
	 */
	public static class EventDialogFragment extends DialogFragment
	{
		public static interface EventDialogListener
		{
			public void changedAction(DialogFragment dialog, int eventAction);
			public void changedFadeTime(DialogFragment dialog, int fadeTime);
			public void changedRepeat(DialogFragment dialog, int repeat);
			public void changedSoundId(DialogFragment dialog, String soundId);
			public void changedMixId(DialogFragment dialog, String mixId);
			public void changedAlarmType(DialogFragment dialog, int alarmType);
			public void changedAlarmIndex(DialogFragment dialog, int alarmIndex);
			public void changedTimerType(DialogFragment dialog, int type);
			public void changedTimerTime(DialogFragment dialog, int hour, int minute);
			public void changedCountdownTime(DialogFragment dialog, int countdown);
		}
		
		private EventDialogListener mListener;
		/**
		 * Plays a preview when an alarm is tapped in the alarm list. It is released when another
		 * alarm is picked, on OK and on dismiss, so at most one player exists at a time.
		 */
		private MediaPlayer mMediaPlayer;
		public void setEventDialogListener(EventDialogListener listener)
		{
			mListener = listener;
		}
		
		/**
		 * Releases any preview player however the dialog goes away, not only through OK.
		 */
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			super.onDismiss(dialog);
			if (mMediaPlayer != null)
			{
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		
		/**
		 * Play Mix and Play Playlist are offered only when the engine has mixes or playlists, so a
		 * label's position varies; the click handler therefore maps by label text, not by index.
		 */
		private String[] buildActionList()
		{
			WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
			ArrayList<String> actionList = new ArrayList<String>();
			actionList.add("Stop Sound");
	        actionList.add("Exit App");
	        actionList.add("Sound Alarm");
	        actionList.add("Play Sound");
	        
	        SoundScene[] mixes = engine.getScenesForList("mixes");
	        if (mixes.length > 0)
	        	actionList.add("Play Mix");
	        
	        SoundScene[] playlists = engine.getScenesForList("playlist");
	        if (playlists.length > 0)
	        	actionList.add("Play Playlist");
	        
	        String[] staticList = new String[actionList.size()];
	        return actionList.toArray(staticList);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Keys missing from the arguments read back as 0, false or null; list_type is set only
			// when a sound list is opened.
			final int dialogType = getArguments().getInt("dialog_type");
			final int currentAction = getArguments().getInt("current_action");
			final boolean isCountdown = getArguments().getBoolean("is_countdown");
			final int currentCountdown = getArguments().getInt("current_countdown");
			final int currentHour = getArguments().getInt("current_hour");
			final int currentMinute = getArguments().getInt("current_minute");
			final int listType = getArguments().getInt("list_type");
			final int currentAlarmIndex = getArguments().getInt("current_alarm_index");
			final String currentSoundId = getArguments().getString("current_soundid");
			final int currentRepeat = getArguments().getInt("current_repeat");
			
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        
	        Dialog resultDialog = null;
	        
	        if (dialogType == DIALOG_ACTION)
	        {
	        	final String[] actionItems =  buildActionList();
	        	builder.setTitle("Event Action");
	        	builder.setItems(actionItems, new DialogInterface.OnClickListener()
		        {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if (mListener != null)
						{
							String selection = actionItems[which];
							if (selection.equalsIgnoreCase("Stop Sound"))
								mListener.changedAction(null, 1);
							else if (selection.equalsIgnoreCase("Exit App"))
								mListener.changedAction(null, 2);
							else if (selection.equalsIgnoreCase("Sound Alarm"))
								mListener.changedAction(null, 3);
							else if (selection.equalsIgnoreCase("Play Sound"))
								mListener.changedAction(null, 4);
							else if (selection.equalsIgnoreCase("Play Mix"))
								mListener.changedAction(null, 5);
							else if (selection.equalsIgnoreCase("Play Playlist"))
								mListener.changedAction(null, 6);
						}
					}
		         });
		        
		        AlertDialog dialog = builder.create();
		        resultDialog = dialog;
	        }
	        else if (dialogType == DIALOG_FADE)
	        {
	        	builder.setTitle("Fade Time");
	        	builder.setItems(FADE_ITEMS, new DialogInterface.OnClickListener()
		        {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if (mListener != null)
						{
							
							// which indexes FADE_ITEMS; an index outside the five falls back to 30
							// seconds.
							if (which == 0)
							{
								mListener.changedFadeTime(null, 0);
							}
							else if (which == 1)
							{
								mListener.changedFadeTime(null, 10);
							}
							else if (which == 2)
							{
								mListener.changedFadeTime(null, 30);
							}
							else if (which == 3)
							{
								mListener.changedFadeTime(null, 60);
							}
							else if (which == 4)
							{
								mListener.changedFadeTime(null, 300);
							}
							else
								mListener.changedFadeTime(null, 30);
						}
					}
		        });
	        	
	        	AlertDialog dialog = builder.create();
		        resultDialog = dialog;
	        }
	        else if (dialogType == DIALOG_REPEAT)
	        {
	        	builder.setTitle("Repeat Schedule");
	        	if (isCountdown)
	        	{
	        		builder.setItems(REPEAT_ITEMS, new DialogInterface.OnClickListener()
	        		{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// Countdown repeat is all or nothing: Never gives 0 and Always gives
							// 127.
							int newRepeat = (which == 0) ? 0 : 127;
							if (mListener != null)
								mListener.changedRepeat(null, newRepeat);
						}
	        		});
	        	}
	        	else
	        	{
	        		// Pre-checks each weekday whose bit is set in the current mask; 62 checks
	        		// Monday to Friday.
	        		final boolean[] checkedItems = new boolean[7];
	        		for (int i=0;i<7;i++)
		        	{
	        			if (((1 << i) & currentRepeat) != 0)
	        				checkedItems[i] = true;
	        			else
	        				checkedItems[i] = false;
		        	}
	        		
	        		builder.setMultiChoiceItems(REPEAT_ITEMS_WEEK, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
	        		{
	        			// This copy of the mask lives as long as the dialog. Each tap flips that
	        			// day's bit with XOR and is reported right away: starting from 62, ticking
	        			// Sunday reports 63. OK only closes the dialog.
	        			int newRepeat = currentRepeat;
	        			
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) 
						{
							if (mListener != null)
							{
								newRepeat = newRepeat ^ (1 << which);
								mListener.changedRepeat(null, newRepeat);
							}
						} 
	        		});
	        		builder.setPositiveButton("OK", null);
	        	}
	        	AlertDialog dialog = builder.create();
		        resultDialog = dialog;
	        }
	        else if (dialogType == DIALOG_TYPE)
	        {
	        	builder.setTitle("Timer Type");
	        	builder.setItems(TIMER_TYPE_ITEMS, new DialogInterface.OnClickListener()
		        {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if (mListener != null)
						{
							mListener.changedTimerType(null, which);
						}
					}
		         });
		        
		        AlertDialog dialog = builder.create();
		        resultDialog = dialog;
	        }
	        else if (dialogType == DIALOG_SOUND)
	        {
	        	WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
	        	
	        	CharSequence[] items = null;
	        	// -1 means no item is preselected, and it stays -1 when the current id matches no
	        	// scene.
	        	int selectedIndex = -1;
	        			
	        	// Both scene lists are kept final so the click handler can map a tapped position
	        	// to the scene whose label sits there; with no mixes, items stays null in the
	        	// mixes case.
	        	final SoundScene[] singleScenes = engine.getScenesForList("sounds");
	        	final SoundScene[] mixScenes = engine.getScenesForList("mixes");
	        	
	        	if (listType == SOUND_LIST_SOUNDS)
	        	{
		        	items = new CharSequence[singleScenes.length];
		        	for (int i=0;i<singleScenes.length;i++)
		        	{
		        		items[i] = singleScenes[i].getLabel();
		        	}
		        	SoundScene scene = engine.findSoundSceneWithId(currentSoundId);
		        	if (scene != null)
		        	{
		        		selectedIndex = engine.findIndexForScene(scene, "sounds");
		        	}
	        	}
	        	else if (listType == SOUND_LIST_ALARMS)
	        	{
	        		items = new CharSequence[engine.getAlarms().length];
	        		for (int i=0;i<engine.getAlarms().length;i++)
	        		{
	        			items[i] = engine.getAlarms()[i].label;
	        		} 
	        		// For alarms the stored index is used directly as the preselection.
	        		selectedIndex = currentAlarmIndex;
	        	}
	        	else if (listType == SOUND_LIST_MIXES && mixScenes.length > 0)
	        	{
	        		items = new CharSequence[mixScenes.length];
		        	for (int i=0;i<mixScenes.length;i++)
		        	{
		        		items[i] = mixScenes[i].getLabel();
		        	}
		        	SoundScene scene = engine.findSoundSceneWithId(currentSoundId);
		        	if (scene != null)
		        	{
		        		selectedIndex = engine.findIndexForScene(scene, "mixes");
		        	}
	        	}
	        	
	        	builder.setTitle("Event Sound");
	        	// OK only stops and releases the preview, since each selection was already
	        	// reported when tapped.
	        	builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		        {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if (mMediaPlayer != null)
						{
							if (mMediaPlayer.isPlaying())
								mMediaPlayer.stop();
							mMediaPlayer.release();
							mMediaPlayer = null;
						}
					}
		         });
	        	
	        	builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener()
		        {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if (mListener != null)
						{
							// An alarm tap reports the index and plays a preview, releasing any
							// earlier player first so previews never overlap.
							if (listType == SOUND_LIST_ALARMS)
							{
								mListener.changedAlarmIndex(null, which);
								// play alarm sound
								if (mMediaPlayer != null)
								{
									if (mMediaPlayer.isPlaying())
										mMediaPlayer.stop();
									mMediaPlayer.release();
									mMediaPlayer = null;
								}
								
								mMediaPlayer = MediaPlayer.create(getActivity(), WhiteNoiseEngine.sharedInstance(getActivity()).getAlarms()[which].sound);
								mMediaPlayer.start();
							}
							else if (listType == SOUND_LIST_SOUNDS)
							{
								// Sounds and mixes are reported by the tapped scene's UUID, taken
								// from the same arrays the labels were built from.
								mListener.changedSoundId(null, singleScenes[which].getUUID());
							}
							else if (listType == SOUND_LIST_MIXES)
							{
								mListener.changedMixId(null, mixScenes[which].getUUID());
							}
						}
					}
		         });
	        	
	        	AlertDialog dialog = builder.create();
		        resultDialog = dialog;
	        }
	        else if (dialogType == DIALOG_ALARM_TYPE)
	        {
	        	// Choosing Buzzers or Sounds records the alarm type. It then opens a follow-up
	        	// sound dialog with the alarm or sounds list, copying the current values and
	        	// passing on the same listener.
	        	CharSequence[] types = new CharSequence[]{"Buzzers", "Sounds"};
	        	builder.setTitle("Event Sound");
	        	builder.setItems(types, new DialogInterface.OnClickListener()
	        	{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if (which == 0)
						{
							if (mListener != null)
							{
								mListener.changedAlarmType(null, 0);
							}
							
							EventDialogFragment followupDialog = new EventDialogFragment();
							
							Bundle parameters = new Bundle();
							parameters.putInt("dialog_type", DIALOG_SOUND);
							parameters.putInt("list_type", SOUND_LIST_ALARMS);
							parameters.putInt("current_action", currentAction);
							parameters.putBoolean("is_countdown", isCountdown);
							parameters.putInt("current_countdown", currentCountdown);
							parameters.putInt("current_hour", currentHour);
							parameters.putInt("current_minute", currentMinute);
							parameters.putInt("current_alarm_index", currentAlarmIndex);
							parameters.putString("current_soundid", currentSoundId);
							parameters.putInt("current_repeat", currentRepeat);
							followupDialog.setArguments(parameters);
							
							followupDialog.setEventDialogListener(mListener);
							followupDialog.show(getFragmentManager(), "EventDialogFragment");
						}
						else
						{
							if (mListener != null)
							{
								mListener.changedAlarmType(null, 1);
							}
							
							EventDialogFragment followupDialog = new EventDialogFragment();
							
							Bundle parameters = new Bundle();
							parameters.putInt("dialog_type", DIALOG_SOUND);
							parameters.putInt("list_type", SOUND_LIST_SOUNDS);
							parameters.putInt("current_action", currentAction);
							parameters.putBoolean("is_countdown", isCountdown);
							parameters.putInt("current_countdown", currentCountdown);
							parameters.putInt("current_hour", currentHour);
							parameters.putInt("current_minute", currentMinute);
							parameters.putInt("current_alarm_index", currentAlarmIndex);
							parameters.putString("current_soundid", currentSoundId);
							parameters.putInt("current_repeat", currentRepeat);
							followupDialog.setArguments(parameters);
							
							followupDialog.setEventDialogListener(mListener);
							followupDialog.show(getFragmentManager(), "EventDialogFragment");
						}
					}
	        	});
	        	
	        	AlertDialog dialog = builder.create();
		        resultDialog = dialog;
	        }
	        else if (dialogType == DIALOG_TIME)
	        {
	        	// A countdown is edited as hours and minutes, so it always uses the 24-hour
	        	// layout.
	        	boolean is24hour =  ((Utils.is24HourTime(getActivity()) || isCountdown) ? true : false);
	        	
	        	int hour = currentHour;
	        	int minute = currentMinute;
	        	
	        	if (isCountdown)
	        	{
	        		// Seconds become picker hours and minutes, and leftover seconds are dropped:
	        		// 1200 gives 0 and 20, and 5400 gives 1 and 30.
	        		hour = currentCountdown / 60 / 60;
	        		minute = (currentCountdown - (hour*60*60)) / 60;
	        		is24hour = true;
	        		
	        		return 
	        		new DurationPickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener()
		        	{
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
						{
							if (mListener != null)
							{
								if (isCountdown)
								{
									// Picker values are turned back into seconds, and 0:00 becomes
									// 60 seconds so a countdown is never zero; 1:30 gives 5400.
									int time = (hourOfDay * 60 * 60) + (minute * 60);
									if (time == 0)
										time = 60;
									mListener.changedCountdownTime(null, time);
								}
							}
						}
		        	}, hour, minute, is24hour);
	        	}
	        	else
	        	{
	        		// Clock mode reports the picked time of day as it is.
	        		TimePickerDialog timeSetDialog =  new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener()
		        	{
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
						{
							if (mListener != null)
							{
								if (!isCountdown)
									mListener.changedTimerTime(null, hourOfDay, minute);
							}
						}
		        	}, hour, minute, is24hour);
	        		
	        		if (isCountdown)
	        		{
	        			timeSetDialog.setTitle("Set Duration");
	        		}
	        		
	        		resultDialog = timeSetDialog;
	        	}
	        }
	        else
	        {
	        	resultDialog = builder.create();
	        }
	        
	        return resultDialog;
		}
	}
}
