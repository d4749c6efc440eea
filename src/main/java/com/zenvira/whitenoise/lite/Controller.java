/*
 * Base class for playback control. It keeps the current scene index and the alarm sound in the
 * "WhiteNoiseLite" shared preferences and leaves playback, alarms, scheduling, pitch and volume to
 * subclasses. Each list stores its own position under "<list>_index", and MainDefs.activeList
 * names the list that mCurrentSound indexes. init restores the last list and loads its scenes; the
 * index setters wrap out-of-range values and persist them. Timer events live in MainDefs and are
 * sorted and saved on each change.
 */
package com.zenvira.whitenoise.lite;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvira.library.Event;
import com.zenvira.library.SoundScene;

import java.util.Collections;

public abstract class Controller 
{
	protected Context mContext;
	/**
	 * Holds 4 until init runs; when no index is stored, the sounds list also defaults to 4 and any
	 * other list to 0.
	 */
	protected int mCurrentSound = 4;
	protected int mAlarmSound = 0;
	
	public Controller(Context c)
	{
		mContext = c;
	}
	
	public void init()
	{
		SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", Context.MODE_MULTI_PROCESS);
		mAlarmSound = prefs.getInt("alarmSound", 0);
		
		String lastList = prefs.getString("soundlist", "sounds");
		if (lastList.equals("sounds"))
		{
			mCurrentSound = prefs.getInt(lastList + "_index", 4);
		}else{
			mCurrentSound = prefs.getInt(lastList + "_index", 0);			
		}
		setActiveList(lastList);
	}
	
	public void cleanup()
	{
		save();
	}
	
	/**
	 * Writes the index under both the plain "sound" key and the active list's key, along with the
	 * list name, so init can restore the list and its position.
	 */
	public void save()
	{
		SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", Context.MODE_MULTI_PROCESS);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sound", mCurrentSound);
		editor.putString("soundlist", MainDefs.activeList);
		editor.putInt(MainDefs.activeList + "_index", mCurrentSound);
		editor.commit();
	}
	
	public void setActiveList(String activeListKey)
	{
		SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", Context.MODE_MULTI_PROCESS);
		// The outgoing list's position is stored before switching, so each list resumes where it
		// was left.
		prefs.edit().putInt(MainDefs.activeList + "_index", mCurrentSound).commit();
		
		// An unrecognized key loads no scenes but still becomes the active list.
		if (activeListKey.equals("sounds"))
		{
			MainDefs.loadSounds(mContext);
		}else if (activeListKey.equals("favorites"))
		{
			MainDefs.loadFavorites(mContext);
		}else if (activeListKey.equals("mixes"))
		{
			MainDefs.loadMixes(mContext);
		}
		
		MainDefs.activeList = activeListKey;
		// Routed through setCurrentSound, so a stored index beyond the newly loaded list wraps.
		setCurrentSound(prefs.getInt(MainDefs.activeList + "_index", 0));
	}
	
	/**
	 * Wraps past the end to 0, and prevSound wraps below 0 to the last scene; both persist
	 * immediately.
	 */
	public void nextSound()
	{
		mCurrentSound++;
		if (mCurrentSound >= MainDefs.getScenesForList(MainDefs.activeList).length)
		{
			mCurrentSound = 0;
		}

		save();
	}
	
	public void prevSound()
	{
		mCurrentSound--;
		if (mCurrentSound < 0)
		{
			mCurrentSound = MainDefs.getScenesForList(MainDefs.activeList).length - 1;
		}
		
		save();
	}
	
	public int getCurrentSound()
	{
		return mCurrentSound;
	}
	
	public void setCurrentSound(int sound)
	{
		mCurrentSound = sound;
		
		// Out-of-range values wrap to the other end: with 5 scenes, -1 becomes 4 and 5 becomes 0.
		// With an empty list, negative values become -1 and all others 0.
		if (mCurrentSound < 0)
		{
			mCurrentSound = MainDefs.getScenesForList(MainDefs.activeList).length - 1;
		}else if (mCurrentSound >= MainDefs.getScenesForList(MainDefs.activeList).length)
		{
			mCurrentSound = 0;
		}
		
		save();
	}

	public void setCurrentSoundForList(int soundIndex, String list)
	{
		int calculatedIndex = soundIndex;
		
		if (soundIndex < 0)
		{
			calculatedIndex = MainDefs.getScenesForList(list).length - 1;
		}else if (soundIndex >= MainDefs.getScenesForList(list).length)
		{
			calculatedIndex = 0;
		}
		
		// mCurrentSound is updated only for the active list, but the stored index is written
		// either way, without calling save.
		if (MainDefs.activeList.equalsIgnoreCase(list))
		{
			mCurrentSound = calculatedIndex;
		}
		
		SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", Context.MODE_MULTI_PROCESS);
		prefs.edit().putInt(list + "_index", calculatedIndex).commit();
	}
	
	public int getCurrentSoundForList(String list)
	{
		SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", Context.MODE_MULTI_PROCESS);
		return prefs.getInt(list + "_index", 0);
	}
	
	public int getAlarmSound()
	{
		// Re-read from preferences on each call rather than returning the cached field.
		SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", Context.MODE_MULTI_PROCESS);
		mAlarmSound = prefs.getInt("alarmSound", 0);
		return mAlarmSound;
	}
	
	public void setAlarmSound(int alarmSound)
	{
		mAlarmSound = alarmSound;
		
		SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", Context.MODE_MULTI_PROCESS);
		prefs.edit().putInt("alarmSound", mAlarmSound).commit();
	}
	
	public void setAlarmSoundId(String alarmSound)
	{
		// Choosing an alarm sound by id resets the numeric alarm index to 0.
		mAlarmSound = 0;
		SharedPreferences prefs = mContext.getSharedPreferences("WhiteNoiseLite", Context.MODE_MULTI_PROCESS);
		prefs.edit().putString("alarmSoundId", alarmSound).commit();
		prefs.edit().putInt("alarmSound", mAlarmSound).commit();
	}
	
	public void addEvent(Event event)
	{
		// A duplicate, by equals, is not added, but the list is still re-sorted and saved.
		if (!MainDefs.timerEvents.contains(event))
		{
			MainDefs.timerEvents.add(event);
		}
		
		Collections.sort(MainDefs.timerEvents);
		MainDefs.saveEvents(mContext);
	}

	public void removeEvent(Event event)
	{
		MainDefs.timerEvents.remove(event);
		Collections.sort(MainDefs.timerEvents);
		MainDefs.saveEvents(mContext);
	}
	
	
	public abstract void updateScene(SoundScene scene);

	public abstract void playSound();
	public abstract void stopSound();
	public abstract boolean isPlaying();
	public abstract void playAlarm();
	public abstract boolean isAlarmPlaying();
	
	public abstract void scheduleEvent(Event event);
	public abstract void unscheduleEvent(Event event);
	public abstract String getNextEventStatusMessage();
	public abstract boolean hasAlarmTimerEvent();
	public abstract boolean hasSoundTimerEvent();

	public abstract void setPitch(float pitch);
	public abstract void setStereoVolume(float vleft, float vright);
}
