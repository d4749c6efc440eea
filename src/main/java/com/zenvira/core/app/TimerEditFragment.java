/*
 * Edits a single timer event shown as a list of labelled rows (type, time, event action, an
 * optional sound/music/mix/alarm row, fade and repeat), each opening a dialog when tapped.
 * onCreate loads the event from the arguments, either passed whole or looked up by id, and copies
 * its schedule and extras into the instance fields. getView renders each row's subtitle from those
 * same fields, and refreshList rebuilds the rows after any change. Dialog listeners are handed
 * this fragment, and the non-private fields and methods are reachable from other classes in this
 * package. Saving validates the fields, replaces any old event with a new one, schedules it and
 * navigates back.
 */
package com.zenvira.core.app;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.dd.plist.NSDictionary;
import com.zenvira.core.R;
import com.zenvira.library.CoreApp;
import com.zenvira.library.DurationPickerDialog;
import com.zenvira.library.Utils;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.Event;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * This fragment is the main controller for the Duration and Clock timer.  It allows users to pick the duration,
 * time of day, weekly repeat options, event action and any extra data associated with the event.
 */
public class TimerEditFragment extends ListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Row keys and dialog titles; onCreate overwrites them with localized strings, and both row
	 * building and click dispatch compare against these same values.
	 */
	private static String typeLabel = "Type";
	private static String timeLabel = "Time";
    private static String eventLabel = "Event";
    private static String fadeLabel = "Fade";
    private static String repeatLabel = "Repeat";

    /**
     * Order must match the fade values handled in getView (0, 10, 30, 60, 300 seconds); onCreate
     * replaces the text with localized strings.
     */
    private static String[] fadeOptions = new String[]{
            "None",
            "10 Seconds",
            "30 Seconds",
            "1 Minute",
            "5 Minutes"};
    /**
     * Indexed like the repeatSchedule bits, with Sunday at bit 0; loadWeekdayNames replaces both
     * weekday arrays with locale names.
     */
    private static String weekdayNames[] = {
    		"Sunday",
    		"Monday",
    		"Tuesday",
    		"Wednesday",
    		"Thursday",
    		"Friday",
    		"Saturday"};
    private static String shortWeekdayNames[] = {
    		"Sun",
    		"Mon",
    		"Tue",
    		"Wed",
    		"Thu",
    		"Sat"};
    /**
     * Used for duration timers, where repeat is only on or off.
     */
    private static String[] repeatOptions = new String[] {"Never", "Always"};
    private static String[] typeOptions = new String[] {"Clock", "Duration"};

    /**
     * The event being edited, or null when adding a new timer; saveEvent uses it only to remove
     * the old copy.
     */
    private Event event;
    /**
     * Action code; getView and saveEvent map 1 through 6 to the stop, exit, alarm, play sound,
     * play mix and play playlist labels.
     */
    int eventAction = 1;
    /**
     * Duration in seconds; the default 1200 shows as 20 minutes.
     */
    int countdown = 1200;
	int hour = 0;
	int minute = 0;
	/**
	 * Seconds of fade, expected to be one of 0, 10, 30, 60 or 300; any other value leaves the fade
	 * subtitle empty.
	 */
	int fadeSeconds = 30;
	/**
	 * Weekday bitmask for clock timers (bit 0 Sunday through bit 6 Saturday); for duration timers
	 * any value above zero means repeat always.
	 */
	int repeatSchedule = 0;
	/**
	 * Position in the engine's alarm list, used when alarmType is 0.
	 */
	int alarmIndex = 0;
	/**
	 * Alarm source when eventAction is 3: 0 picks from the alarm list, 1 picks a sound scene by
	 * soundId, 2 uses the musicUri file.
	 */
	int alarmType = 0;
	/**
	 * Scene id for play sound, play mix or scene-based alarms; stays empty until a scene the
	 * engine can find is chosen.
	 */
	String soundId = "";
    String musicUri= "";
    boolean useDuration = false;

    /**
     * Read from the engine in onCreate; controls whether the music alarm option is offered.
     */
    private boolean musicAvailable = false;

	/**
	 * Renders the row keys from buildRowLabels, reading the fragment's fields directly for each
	 * subtitle, so a new adapter must be set via refreshList for changes to show.
	 */
	private class EventListAdapter extends BaseAdapter {

		private String[] items = new String[0];
		
		/**
		 * A null array becomes an empty one, so getCount returns 0 instead of failing.
		 */
		public EventListAdapter(String[] items) {
			this.items = items;
			if ( this.items == null)
				this.items = new String[0];
		}
		
		/**
		 * onItemClick reads the tapped row's key from here rather than from the view.
		 */
		public String[] getItems() {
			return items;
		}
		
		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every row uses the same layout, so a recycled view is reset here each time: arrow shown,
		 * switch hidden and subtitle cleared before the matching branch fills it.
		 */
		@Override
		public View getView(int index, View view, ViewGroup parent) {
			
			if ( view == null ) {
	    		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		view = inflater.inflate(R.layout.timerview_list_row, null);
			}
			
			String item = items[index];
			
			// Show the arrow and hide the enable switch
			ImageView imageView = (ImageView)view.findViewById(R.id.TimerView_Row_EventImage);
			imageView.setImageResource(R.drawable.ic_action_down_arrow);
			imageView.setVisibility(View.VISIBLE);
			Switch cb = (Switch)view.findViewById(R.id.TimerView_Row_EventEnableCheckbox);
			cb.setVisibility(View.INVISIBLE);
			
	    	TextView text = (TextView)view.findViewById(R.id.TimerView_Row_EventText);
	    	TextView subText = (TextView)view.findViewById(R.id.TimerView_Row_EventSubText);
	    	subText.setText("");
	    	if ( item.equalsIgnoreCase(eventLabel) ) {
	    		text.setText(getString(R.string.event));
	    		// An action code outside 1 to 6 leaves the subtitle empty.
	    		if ( eventAction == 4)
	    			subText.setText(getString(R.string.event_play_sound));
	    		else if (eventAction == 2 )
	    			subText.setText(getString(R.string.event_exit_app));
	    		else if (eventAction == 3 ){
	    			if ( alarmType == 2 )
	    				subText.setText(getString(R.string.event_music_alarm));
	    			else
	    				subText.setText(getString(R.string.event_sound_alarm));
	    		}
	    		else if (eventAction == 1 )
	    			subText.setText(getString(R.string.event_stop_sound));
	    		else if( eventAction == 5 ) 
	    			subText.setText(getString(R.string.event_play_mix));
	    		else if( eventAction == 6 )
	    			subText.setText(getString(R.string.event_play_playlist));
	    	} else if ( item.equalsIgnoreCase(fadeLabel) ) {
	    		text.setText(getString(R.string.event_fade));
	    		if ( fadeSeconds == 0 )
	    			subText.setText(getString(R.string.event_no_fade));	    			
	    		else if (fadeSeconds == 10)
	    			subText.setText(getString(R.string.event_10_seconds));
	    		else if (fadeSeconds == 30)
	    			subText.setText(getString(R.string.event_30_seconds));
	    		else if (fadeSeconds == 60)
	    			subText.setText(getString(R.string.event_1_minute));
	    		else if (fadeSeconds == 300)
	    			subText.setText(getString(R.string.event_5_minutes));
	    	} else if( item.equalsIgnoreCase(typeLabel)) {
				text.setText(getString(R.string.event_type));
				if ( useDuration )
					subText.setText(getString(R.string.duration));
				else
					subText.setText(getString(R.string.clock));
	    	} else if ( item.equalsIgnoreCase(timeLabel) ) {

				text.setText(getString(R.string.event_time));
				// Splits countdown into whole hours and leftover minutes, dropping seconds; for
				// example 5400 gives 1 hour 30 minutes, and 1200 gives 0 hours so only "20
				// minutes" is shown.
				if ( useDuration ) {
					
                    int hours = countdown / 60 / 60;
                    int minutes = (countdown - (hours * 60 * 60)) / 60;
                    String hourStr = getString(R.string.hours);
                    String minuteStr = getString(R.string.minutes);
                    if(hours == 1)
                    	hourStr = getString(R.string.hour);
                    if(minutes == 1)
                    	minuteStr = getString(R.string.minute);
                    
                    String timeStr = "";                    
                    // Zero-valued parts are omitted, so 3600 shows only "1 hour"; a countdown
                    // under 60 seconds shows "0 minutes".
                    if(hours != 0 && minutes != 0)
                    	timeStr = hours + " " + hourStr + " " + minutes + " " + minuteStr;
                    else if(hours != 0)
                    	timeStr = hours + " " + hourStr;
                    else
                    	timeStr = minutes + " " + minuteStr;
                    
                    subText.setText(timeStr);

				} else {
					// Format the clock time using the device's 12/24 hour setting
		    		boolean is24H = Utils.is24HourTime(getActivity());
		    		// Only the hour and minute fields are set on today's date; the output is
		    		// formatted in US locale with the 12 or 24 hour pattern.
		    		Calendar cal = Calendar.getInstance();
		    		cal.set(Calendar.HOUR_OF_DAY, hour);
		    		cal.set(Calendar.MINUTE, minute);
		    		String format = "h:mm a";
		    		if ( is24H )
		    			format = "H:mm";
		    		SimpleDateFormat ft = new SimpleDateFormat (format, Locale.US);
		    		subText.setText(ft.format(cal.getTime()));
				}
	    	} else if( item.equalsIgnoreCase(repeatLabel) ) {
				text.setText(getString(R.string.event_repeat));
				// Duration timers show only Never or Always and return early so the weekday
				// decoding below is skipped.
				if ( useDuration ) {
					if ( repeatSchedule > 0 )
						subText.setText(getString(R.string.always));
					else
						subText.setText(getString(R.string.never));
					return view;
				}
	    		// Named presets are checked first: 127 sets all seven bits, 65 sets bits 0 and 6
	    		// (Sunday and Saturday), and 62 sets bits 1 to 5 (Monday to Friday).
	    		if ( repeatSchedule == 0 )
	    			subText.setText(getString(R.string.never));
	    		else if(repeatSchedule == 127)
					subText.setText(getString(R.string.event_every_day));
	    		else if(repeatSchedule == 65)
					subText.setText(getString(R.string.event_weekends));
	    		else if (repeatSchedule == 62)
					subText.setText(getString(R.string.event_weekdays));
	    		else {
	    			// Any other mask lists the set days in bit order; for example 5 (bits 0 and 2)
	    			// gives "Sun Tue ".
	    			StringBuilder sb = new StringBuilder();
	    			for ( int i = 0; i < shortWeekdayNames.length; i++ ) {
	    				if ( (repeatSchedule & (1 << i )) != 0 ) {
	    					sb.append(shortWeekdayNames[i]);
	    					sb.append(" ");
	    				}
	    			}
	    			subText.setText(sb.toString());
	    		}
	    	} else if ( item.equalsIgnoreCase("SOUND") || item.equalsIgnoreCase("MUSIC") || item.equalsIgnoreCase("MIX") || item.equalsIgnoreCase("ALARM") ) {

	    		// The header follows the literal row key, while the subtitle depends on
	    		// eventAction and alarmType.
	    		String headerText = getString(R.string.sound);
	    		if ( item.equalsIgnoreCase("MUSIC") ) {
	    			headerText = getString(R.string.event_music);
				} else if ( item.equalsIgnoreCase("MIX") ) {
					headerText = getString(R.string.mix);
	    		} else if ( item.equalsIgnoreCase("ALARM") ) {
	    			headerText = getString(R.string.event_alarm);
	    		}
	    		text.setText(headerText);
				WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
	    		// An id the engine no longer finds shows an empty subtitle rather than failing.
	    		if ( eventAction == 4 || eventAction == 5  ) {
					SoundScene soundInfo = engine.findSoundSceneWithId(soundId);
					String soundLabel = "";
					if ( soundInfo != null ) {
						soundLabel = soundInfo.getLabel();
					}
					subText.setText(soundLabel);
	    		} else if ( eventAction == 3 ) {
	    			// Alarm type 0 reads the label by alarmIndex straight from the engine's alarm
	    			// list.
	    			if ( alarmType == 0 ) {
	    				SoundInfo soundInfo = engine.getAlarms().get(alarmIndex);
	    				subText.setText(soundInfo.getLabel());
	    			} else if ( alarmType == 1) {
	    				SoundScene soundInfo = engine.findSoundSceneWithId(soundId);
	    				String soundLabel = "";
						if ( soundInfo != null ) {
							soundLabel = soundInfo.getLabel();
						}
						subText.setText(soundLabel);
	    			} else if ( alarmType == 2) {
						// When a URI is set but no filename can be read from it, the generic music
						// label is shown.
						if ( musicUri != null && musicUri.length() > 0 ) {
							String filename = Utils.getContentFilename(getActivity(), musicUri);
                            if ( filename == null ) filename = "";
							if ( filename.length() == 0 ) filename = getString(R.string.event_music);
							subText.setText(filename);
						} else {
							subText.setText("");
						}
	    			}
	    		}
	    		
	    	}
			
			return view;
		}
		
	}
	
	/**
	 * Rebuilds both weekday arrays from the default locale, keeping Sunday first so that array
	 * index i matches bit i of repeatSchedule.
	 */
	private void loadWeekdayNames()
	{
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<String> shortLabels = new ArrayList<String>();

        // DateFormatSymbols weekday arrays start at index 1 (Sunday)
		DateFormatSymbols dfs = new DateFormatSymbols();
		// These arrays hold the names at indices 1 to 7, with Sunday at 1, so indices 1 to 7 are
		// copied in order.
		String[] weekdays = dfs.getShortWeekdays();
        String[] full_weekdays = dfs.getWeekdays();
        labels.add(full_weekdays[1]);
        shortLabels.add(weekdays[1]);
		labels.add(full_weekdays[2]);
        shortLabels.add(weekdays[2]);
        labels.add(full_weekdays[3]);
        shortLabels.add(weekdays[3]);
        labels.add(full_weekdays[4]);
        shortLabels.add(weekdays[4]);
        labels.add(full_weekdays[5]);
        shortLabels.add(weekdays[5]);
        labels.add(full_weekdays[6]);
        shortLabels.add(weekdays[6]);
        labels.add(full_weekdays[7]);
        shortLabels.add(weekdays[7]);

		weekdayNames = new String[labels.size()];
		shortWeekdayNames = new String[shortLabels.size()];
		weekdayNames = labels.toArray(weekdayNames);
		shortWeekdayNames = shortLabels.toArray(shortWeekdayNames);
	}
	
	/**
	 * Lists the available actions and lets the listener, given the same options array, apply the
	 * choice.
	 */
	private void showEventDialog()
	{
		// Determine the options and then build the list
		String options[] = buildActionOptions();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.event);
		
		// Show the options in a list
		builder.setItems(options, new EventActionListener(this, options));
		builder.create().show();
	}
	
	/**
	 * Does nothing while the fragment is not attached, so a callback that arrives after removal
	 * never reaches getListView.
	 */
	final void refreshList()
	{
		if ( !isAdded() )
			return;
		
		ListView lv = getListView();
		// Rows are rebuilt because the sound, music, mix or alarm row comes and goes with the
		// current action.
		String listItems[] = buildRowLabels();
		EventListAdapter adapter = new EventListAdapter(listItems);
		lv.setAdapter(adapter);
	}
	
	/**
	 * Shows the scenes in the named engine list as single choice, titled Mix for "mixes" and Sound
	 * otherwise.
	 */
	final void showSoundPicker(String listName)
	{
		String title = getString(R.string.sound);
		if ( listName.equalsIgnoreCase("mixes"))
			title = getString(R.string.mix);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
		List<SoundScene> sounds = engine.getScenesForList(listName);
		CharSequence[] soundLabels = new CharSequence[sounds.size()];
		for ( int i = 0; i < sounds.size(); i++ ) {
			SoundScene info = sounds.get(i);
			soundLabels[i] = info.getLabel();
		}
		// With -1 no item starts checked; the current soundId is preselected only when the engine
		// still finds its scene.
		int selected = -1;
		if ( soundId != null && soundId.length() > 0 )
		{
			SoundScene info = engine.findSoundSceneWithId(soundId);
			if ( info != null ) {
				selected = engine.findIndexForScene(info,listName);
			}
		}
		builder.setPositiveButton(R.string.ok, new SceneOkListener(this, engine));
		builder.setSingleChoiceItems(soundLabels, selected, new SceneChoiceListener(this, sounds));
		builder.create().show();
		
	}

	/**
	 * Shows the engine's alarm list as single choice, preselecting alarmIndex.
	 */
	final void showAlarmDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.event_alarm));
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
		List<SoundInfo> sounds = engine.getAlarms();
		int selected = alarmIndex;
		CharSequence[] soundLabels = new CharSequence[sounds.size()];
		for ( int i = 0; i < engine.getAlarms().size(); i++ ) {
			SoundInfo info = sounds.get(i);
			soundLabels[i] = info.getLabel();
		}
		builder.setPositiveButton(R.string.ok, new AlarmPickOkListener(this, engine));
		builder.setSingleChoiceItems(soundLabels, selected, new AlarmChoiceListener(this, sounds, engine));
		builder.create().show();
		
	}

	/**
	 * Build the options the user can pick as actions that should take place when the timer event is reached
	 * @return An array of options
	 */
	private String[] buildActionOptions() {
		// Determine the options and then build the list
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        // The order changes with what is available: the music alarm is added only when music is
        // available, and mix and playlist only when those engine lists are non-empty, so a
        // position such as 3 means music alarm in one case and play sound in another.
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.event_stop_sound));
        list.add(getString(R.string.event_exit_app));
        list.add(getString(R.string.event_sound_alarm));
        if ( musicAvailable )
        	list.add(getString(R.string.event_music_alarm));
		list.add(getString(R.string.event_play_sound));
		if ( engine.getScenesForList("mixes").size() > 0 )
			list.add(getString(R.string.event_play_mix));
		if ( engine.getScenesForList("playlist").size() > 0 )
			list.add(getString(R.string.event_play_playlist));
		String options[] = list.toArray(new String[list.size()]);
		return options;
	}
	
	/**
	 * Tapped positions follow fadeOptions, whose order matches the fade values in getView.
	 */
	private void showFadeDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.event_fade);
		builder.setItems(fadeOptions, new FadeListener(this));
		builder.create().show();
	}

	/**
	 * Opens the system audio picker; the result returns to onActivityResult under request code
	 * 1000.
	 */
	final void pickMusicFile()
	{
		// Check OS Version to figure out how to invoke the music selector
		Intent intent = null;
		// Before KitKat GET_CONTENT is used; from KitKat on OPEN_DOCUMENT is used, which lets the
		// chosen URI's read access be made persistent.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
			intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		} else {
			/*
			 *	From KitKat on, use OPEN_DOCUMENT and include the category
			 *	Intent.CATEGORY_OPENABLE.
			 */
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
		}
		intent.setType("audio/*");
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.event_music)),
				1000);
	}
	
	/**
	 * Opens the picker for the current action: the sound or mix list, the music file picker for
	 * music alarms, or a chooser between alarms, sounds and mixes for other alarms; other actions
	 * only log a warning.
	 */
	private void showSoundDialog() {
		
		if ( eventAction == 4) {
			showSoundPicker("sounds");
		} else if (eventAction == 5) {
			showSoundPicker("mixes");
		} else if ( eventAction == 3 ) {
			if ( alarmType == 2 ) {
				pickMusicFile();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.event_alarm));
				builder.setItems(new CharSequence[] {getString(R.string.event_alarms), getString(R.string.sounds), getString(R.string.mixes)}, new SoundTypeListener(this));
				builder.create().show();
			}
		} else {
			com.zenvira.library.Log.w("TimerEditFragment", "Failed to show sound dialog for event action: " + eventAction + " alarm type: " + alarmType);
		}
		
	}

	private void showTypeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.event_type));
		builder.setItems(typeOptions, new EventTypeListener(this));
		builder.create().show();
	}

	/**
	 * Duration mode converts countdown back into hours and minutes for the duration dialog; clock
	 * mode opens the time picker with hour and minute in the device's 12 or 24 hour style.
	 */
	private void showTimePicker()
	{
		TimePickerDialog.OnTimeSetListener listener = null;
		TimePickerDialog dialog = null;
		if ( useDuration ) {
			
			int hours = countdown / 60 / 60;
			int minutes = (countdown - (hours * 60 * 60)) / 60;
			
			listener = new DurationSetListener(this);
			dialog = new DurationPickerDialog(getActivity(),
					listener, hours, minutes,
	                true);
			dialog.setTitle(getString(R.string.event_set_duration));
			
		} else {
			// Show the time picker using the correct 24h or 12h
			// format setting for the device
			boolean is24H = Utils.is24HourTime(getActivity());
			if ( useDuration ) {
				is24H = true;
			}
			
			listener = new TimeSetListener(this);
			dialog = new TimePickerDialog(getActivity(),
					listener, hour, minute,
	                is24H);
		}
		
        dialog.show();		
	}
	
	/**
	 * Duration timers get a Never/Always list; clock timers get a weekday multi-choice whose
	 * checked boxes come from repeatSchedule.
	 */
	private void showRepeatDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.event_repeat);
		if ( useDuration ) {
			builder.setItems(repeatOptions, new RepeatModeListener(this));
		} else {
			// Decodes each bit into a checkbox state, bit i for weekdayNames[i].
			boolean[] schedule = new boolean[7];
			for ( int i = 0; i < 7; i++ ) {
				if ( (repeatSchedule & (1 << i)) != 0 )
					schedule[i] = true;
				else 
					schedule[i] = false;
			}
			builder.setMultiChoiceItems(weekdayNames, schedule, new WeekdayChoiceListener(this)); 
			// The OK button has no listener of its own and only closes the dialog; checkbox
			// changes are passed to WeekdayChoiceListener as they happen.
			builder.setPositiveButton(getString(R.string.ok), null);
		}
		builder.create().show();
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only results from pickMusicFile (code 1000) with data are handled; a cancelled pick
		// leaves musicUri unchanged.
		if ( requestCode == 1000 && data != null ) {
			
			Uri uri = data.getData();
	    	if ( uri != null ) {
	    		com.zenvira.library.Log.d("TimerEditFragment", "Selected Music with URI " + uri);
	    		// When the picker grants a persistable permission, read access is taken so the URI
	    		// stays readable later, when the alarm plays.
	    		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
	    				&& (data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0 ) {
	    			getActivity().getContentResolver().takePersistableUriPermission(uri,
	    					Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    		}
	    		// Saved as a string; saveEvent writes it to the eventSoundId extra for music
	    		// alarms.
	    		musicUri = uri.toString();
	    		refreshList();
	    	}
			
		}
		
	}
	
	/**
	 * Type, time and event come first and fade and repeat last; between them one source row is
	 * added for actions 3, 4 and 5, while other actions get none.
	 */
	private String[] buildRowLabels()
	{
		ArrayList<String> rows = new ArrayList<String>();
		rows.add(typeLabel);
		rows.add(timeLabel);
		rows.add(eventLabel);
		
		// Add the sound, music, mix or alarm row based on the event action
		if ( eventAction == 3 ) {
			if ( alarmType == 2 )
				rows.add("MUSIC");
			else
				rows.add("ALARM");
		}
		else if ( eventAction == 4 )
			rows.add("SOUND");		
		else if ( eventAction == 5 )
			rows.add("MIX");		
			
		rows.add(fadeLabel);
		rows.add(repeatLabel);
		String[] items = rows.toArray(new String[rows.size()]);
		return items;
	}
	
	/**
	 * Fields are filled here, before any view exists, so getView and saveEvent can rely on them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		Bundle args = this.getArguments();
		if ( args != null ) {
			
			// A passed event takes priority; the id lookup runs only when no event is in the
			// arguments.
			this.event = args.getParcelable("event");
			
			// If no event was passed then look it up by its id
			if ( this.event == null ) {
				
				String eventId = args.getString("event_id");
				if ( eventId != null && eventId.length() > 0 ) {
				
					WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
					this.event = engine.getTimerEvent(eventId);
				}
			}
		}
		
		loadWeekdayNames();
		
		// Setup default hours
		if ( hour == 0 && minute == 0 ) {
			// A new instance has hour and minute at zero, so the clock defaults to 8:00 unless an
			// event's values overwrite it below.
			hour = 8;
			minute = 0;
		}

		// Labels are localized before the rows are built, since row keys and click matching both
		// read these fields.
		typeLabel = getString(R.string.event_type);
        eventLabel = getString(R.string.event);
        timeLabel = getString(R.string.event_time);
        fadeLabel = getString(R.string.event_fade);
        repeatLabel = getString(R.string.event_repeat);

        fadeOptions = new String[] {
        	getString(R.string.event_no_fade),
            getString(R.string.event_10_seconds),
            getString(R.string.event_30_seconds),
            getString(R.string.event_1_minute),
            getString(R.string.event_5_minutes)};

        repeatOptions = new String[] {getString(R.string.never), getString(R.string.always)};
        typeOptions = new String[] {getString(R.string.clock), getString(R.string.duration)};
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
		// Cached so buildActionOptions can decide whether to offer the music alarm.
		musicAvailable = engine.isMusicAvailable();

        // Setup default state data
		if ( event != null ) {
			// Missing extras fall back to the field defaults: stop sound, 30 second fade and alarm
			// type 0.
			NSDictionary dict = event.getEventExtras();  
    		eventAction = DictionaryObject.getIntForKey(dict, "eventAction", 1);
    		fadeSeconds = DictionaryObject.getIntForKey(dict, "eventFade", 30);
    		repeatSchedule = event.getRepeatSchedule();
    		hour = event.getHour();
    		minute = event.getMinute();
    		countdown = event.getCountdown();
            // The timer type is not stored on its own; a positive countdown means a duration
            // timer.
            useDuration = countdown > 0;
    		alarmType = DictionaryObject.getIntForKey(dict, "eventAlarmType", 0);
    		repeatSchedule = event.getRepeatSchedule();

            alarmIndex = DictionaryObject.getIntForKey(dict, "eventAlarmIndex", 0);

            // The eventSoundId extra holds either a music URI or a scene id, depending on the
            // action and alarm type.
            String soundId = DictionaryObject.getStringForKey(dict, "eventSoundId");
	    	if ( eventAction == 3 && alarmType == 2 ) {
	    		musicUri = soundId;
	    	} else if ( eventAction == 4 ||
	    			(eventAction == 3 && alarmType == 1)) {
	    		// The scene id is kept only if the engine still has that scene, so a missing scene
	    		// leaves soundId empty and saveEvent will then ask the user to choose one.
	    		SoundScene soundInfo = engine.findSoundSceneWithId(soundId);
	    		if ( soundInfo != null )
	    			this.soundId = soundId;
	    	} else if ( eventAction == 5 ) {
	    		SoundScene soundInfo = engine.findSoundSceneWithId(soundId);
	    		if ( soundInfo != null )
	    			this.soundId = soundId;
	    	}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.timer_create, menu);
	}

	/**
	 * The title is set here because onCreate has already decided whether an event is being edited.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
		// Update the activities title bar text
		updateTitle();
		
	    // Inflate the layout for this fragment
	    return inflater.inflate(R.layout.timerview_add, container, false);
	}

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long itemId) {
		EventListAdapter adapter = (EventListAdapter)parent.getAdapter();
		// Dispatches on the row key string, so the localized labels set in onCreate must stay
		// unique.
		String item = adapter.getItems()[index];
		if ( item.equalsIgnoreCase(typeLabel) ) {
			showTypeDialog();
		} else if(item.equalsIgnoreCase(eventLabel)) {
			showEventDialog();
		} else if ( item.equalsIgnoreCase(fadeLabel)) {
            showFadeDialog();
        } else if ( item.equalsIgnoreCase(repeatLabel)) {
            showRepeatDialog();
        } else if ( item.equalsIgnoreCase(timeLabel)) {
			showTimePicker();
		} else if ( item.equalsIgnoreCase("SOUND") || item.equalsIgnoreCase("MUSIC") ||item.equalsIgnoreCase("MIX") || item.equalsIgnoreCase("ALARM") ) {
			showSoundDialog();
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		int itemId = item.getItemId();
		if (itemId == R.id.Menu_Save) {
			     
			// The screen stays open when validation fails, so the user can correct the shown
			// error.
			if ( saveEvent() ) {
				// Navigate back			
				navigateBack();
			}
			return true;
	         
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshList();
	}

	/**
	 * The click listener is attached here because getListView needs the view created in
	 * onCreateView.
	 */
	@Override
	public void onStart() {
	
		super.onStart();
		getListView().setOnItemClickListener(this);
	}

	/**
	 * Validate the selections and save the timer event.
	 * @return false if a required selection is missing and an error was shown
	 */
	private boolean saveEvent()
	{
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

		// All checks run before anything changes, so a failed save leaves the original event
		// scheduled and stored.
		if ( eventAction == 5 && (soundId == null || soundId.length() <= 0 ) ) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	builder.setMessage(getString(R.string.error_event_select_mix));			    		
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
			return false;
		}

		if ( eventAction == 4 && (soundId == null || soundId.length() <= 0 ) ) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	builder.setMessage(getString(R.string.error_event_select_sound));			    		
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
			return false;
		}
		
		if ( eventAction == 3 && alarmType == 1 && (soundId == null || soundId.length() <= 0 ) ) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	builder.setMessage(getString(R.string.error_event_select_alarm));			    		
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
			return false;			
		}

		if ( eventAction == 3 && alarmType == 2 && (musicUri == null || musicUri.length() == 0 ) ) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	builder.setMessage(getString(R.string.error_event_select_alarm));			    		
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
			return false;			
		}
		
		// Editing works by replacement: the old event is unscheduled and removed, and a new one is
		// built from the fields.
		if ( event != null ) {
			engine.unscheduleEvent(event);
			engine.removeEvent(event);
		}
		
		// An action code outside 1 to 6 leaves the title empty.
		String title = "";
		if(eventAction == 1)
		{
			title = getString(R.string.event_sound_stops);
		}
		else if(eventAction == 3)
		{
			if ( alarmType == 2 )
				title = getString(R.string.event_music_alarm);
			else
				title = getString(R.string.event_sound_alarm);
		}
		else if(eventAction == 2)
		{
			title = getString(R.string.event_exit_app);
			
		}
		else if(eventAction == 4)
		{
			title = getString(R.string.event_play_sound);
			
		}
		else if(eventAction == 5)
		{
			title = getString(R.string.event_play_mix);
			
		}
		else if(eventAction == 6)
		{
			title = getString(R.string.event_play_playlist);			
		}
		
		// Determine fade out and fade in times for the timer
		int fadeOut;
		int fadeIn;
		// Alarms fade out over fadeSeconds and get a fixed fadeIn of 3600; stop and exit fade out;
		// play sound, mix and playlist fade in over fadeSeconds instead.
		if (eventAction == 3) {
			fadeOut = fadeSeconds;
			fadeIn = 3600;
		} else if (eventAction != 4 && eventAction != 5 && eventAction != 6) {
			fadeOut = fadeSeconds;
			fadeIn = 0;
		} else {
			fadeIn = fadeSeconds;
			fadeOut = 0;
		}
		
		// Create the new event
		Event event;
		if ( useDuration ) {
				
			// Check for minimum countdown value of 60 seconds
			if ( countdown < 60 ) countdown = 60;
			
			// Countdowns below 60 are raised to 60 before this point, and the field is updated as
			// well.
			event = new Event(countdown, title, 1, fadeOut, fadeIn);
		
		} else {
			
			event = new Event(
					hour,
	        		minute,
	        		title,
	        		1,
	        		fadeOut,
	        		fadeIn);
		}

		// Extras are written before addEvent and scheduleEvent, so the event that is stored and
		// scheduled already carries its action, fade and source.
		NSDictionary dict = event.getEventExtras();
		event.setRepeatSchedule(repeatSchedule);
        event.setAddToScheduler(true);
        event.refreshDates();
		dict.put("eventAction", Integer.valueOf(eventAction));
		dict.put("eventFade", Integer.valueOf(fadeSeconds));
		// Only the extra needed by the chosen source is written; music alarms store their URI
		// under the same eventSoundId key as scene ids.
		if ( eventAction == 3 ) {
			dict.put("eventAlarmType", Integer.valueOf(alarmType));
			if ( alarmType == 0 )
				dict.put("eventAlarmIndex", Integer.valueOf(alarmIndex));
			else if ( alarmType == 1 )
				dict.put("eventSoundId", soundId);
			else if ( alarmType == 2 )
				dict.put("eventSoundId", musicUri);
		} else if ( eventAction == 4 ) {
			dict.put("eventSoundId", soundId);
		} else if ( eventAction == 5 ) {
			dict.put("eventSoundId", soundId);
		}

		// Save the event and schedule it
		engine.addEvent(event);
		engine.scheduleEvent(event);
		return true;
	}

	/**
	 * Shows the edit title when an event was loaded and the add title otherwise; returns early
	 * without an activity or action bar.
	 */
	private void updateTitle()
	{
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		if ( activity == null )
			return;
		ActionBar actionBar = activity.getSupportActionBar();
	    if ( actionBar == null )
	    	return;
    	actionBar.setTitle(getString(event != null ? R.string.edit_timer : R.string.add_timer));
	}
	
	/**
	 * Pops this screen off the navigation stack found from the fragment's view.
	 */
	private void navigateBack()
	{
		NavHelper.popBack(NavHelper.findNavController(getView()));
	}
	
}
