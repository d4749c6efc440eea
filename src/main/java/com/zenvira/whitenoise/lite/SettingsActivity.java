/*
 * A settings screen that ties four sliders and three checkboxes to the "WhiteNoiseLite"
 * preferences and pushes each change at once to the audio controller and the system AudioManager.
 * onCreate builds one seek listener and one check listener, which tell widgets apart by their
 * string tags. onResume gets and inits the controller, reads the preferences into fields and wires
 * the listeners, then sets the widget states, which can fire those listeners. The inner
 * SettingsReceiver, registered in onStart, records outside ringer changes, refreshes the device
 * slider after unlock and keeps the sound alive on an alarm. mKeepSoundAlive decides in onStop
 * whether audio is killed and the ringer restored.
 */
package com.zenvira.whitenoise.lite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.library.AudioThread;

public class SettingsActivity extends Activity {

	public static final String LOG_TAG = "Lite.Settings";
	private SettingsReceiver mSettingsReceiver;
	private Controller mController;

	/**
	 * Set by the back key, Save & Close or the alarm broadcast. While it is false, onStop kills
	 * audio and restores the previous ringer mode.
	 */
	private boolean mKeepSoundAlive = false;
	private boolean mIgnoreEvents;
	private boolean mScreenLock;
	private boolean mAutoSleep;
	private int mDeviceVolume;
	private int mSoundVolume;
	private int mSoundBalance;
	/**
	 * One of 2048, 4096, 8192 or 16384, matching buffer slider positions 0 to 3.
	 */
	private int mBufferSize;
	
	// Menu Items
	private static final int MENU_DEFAULTS = 0;	
	private static final int MENU_SAVECLOSE = 1;
	
	private AudioManager mAudioManager;
	
	private SeekBar.OnSeekBarChangeListener mSeekChangeListener;
	private OnCheckedChangeListener mCheckedChangeListener;
	
	/**
	 * Finishes with RESULT_OK when the bundle's "message_intent" is the unbind action; other
	 * messages are ignored.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message m) {

			Bundle b = m.getData();
			if (b == null)
				return;

			if (b
					.getString("message_intent")
					.equals("com.zenvira.whitenoise.lite.UNBIND_SERVICE")) {
				setResult(Activity.RESULT_OK);
				finish();
			}

		}

	};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	
    	setTitle(this.getString(R.string.app_name) + " Settings");
    	setContentView(R.layout.settings);
    	
    	mSeekChangeListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Every bar wired to this listener must carry one of these string tags, because
				// the tag alone selects the branch.
				String identity = (String) seekBar.getTag();
				if (identity.equals("DevVolumeBar")) {
					
					mDeviceVolume = progress;
					final TextView label = (TextView) findViewById(R.id.Settings_DevVolumeValue);
					label.setText(String.valueOf(mDeviceVolume));
					
			    	final SharedPreferences settings = getSharedPreferences("WhiteNoiseLite", 0);
			    	final SharedPreferences.Editor prefsEditor = settings.edit();			    	
			        prefsEditor.putInt("device_volume", mDeviceVolume);
			        // Stored even when the change does not come from the user, as with onResume's
			        // setProgress or the unlock refresh.
			        prefsEditor.commit();
			        
			        // Change the device's music volume only when the change
			        // comes from the user.
			        if (fromUser) {

			        	Log.d(LOG_TAG, "Setting device volume at: " + mDeviceVolume);
			        	// onResume sets the bar's max to the stream's max, so progress is used
			        	// directly as the music stream index. A flags value of 0 shows no system
			        	// volume panel.
			        	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mDeviceVolume, 0);
			        	
			        }

				} else if (identity.equals("SoundVolumeBar")) {

					mSoundVolume = progress;

			    	final SharedPreferences settings = getSharedPreferences("WhiteNoiseLite", 0);
			    	final SharedPreferences.Editor prefsEditor = settings.edit();			    	
			        prefsEditor.putInt("sound_volume", mSoundVolume);
			        prefsEditor.commit();
			        
			        // Balance is read back from the preferences, which the balance branch keeps
			        // equal to mSoundBalance.
			        int balance = settings.getInt("sound_balance", 50);
		        	// Only the first two entries are passed to setStereoVolume; the balance branch
		        	// also uses a third entry for its label.
		        	float[] volumes = AudioThread.calculateVolumeLevels(mSoundVolume, balance);
					
					final TextView label = (TextView) findViewById(R.id.Settings_SoundVolumeValue);
					label.setText(String.valueOf(mSoundVolume));
					
					Controller player = (Controller) mController;
			        player.setStereoVolume(volumes[0], volumes[1]);

				} else if (identity.equals("SoundBalanceBar")) {

					mSoundBalance = progress;

			    	final SharedPreferences settings = getSharedPreferences("WhiteNoiseLite", 0);
			    	final SharedPreferences.Editor prefsEditor = settings.edit();			    	
			        prefsEditor.putInt("sound_balance", mSoundBalance);
			        prefsEditor.commit();
			        
			        int soundVolume = settings.getInt("sound_volume", 50);
		        	float[] volumes = AudioThread.calculateVolumeLevels(soundVolume, mSoundBalance);
					
					final TextView label = (TextView) findViewById(R.id.Settings_SoundBalanceValue);
					// The third entry is scaled by 100 and truncated for display, e.g. 0.5 shows
					// as 50.
					int right = (int)(volumes[2] * 100);
					label.setText(String.valueOf(right));
						
					Controller player = (Controller) mController;
			        player.setStereoVolume(volumes[0], volumes[1]);

				} else if (identity.equals("BufferSizeBar")) {

					// Maps the position to bytes, e.g. position 2 gives 8192, labelled "8k". Any
					// other position leaves mBufferSize unchanged.
					switch(progress) {
					case 0: mBufferSize = 2048; break;
					case 1: mBufferSize = 4096; break;
					case 2: mBufferSize = 8192; break;
					case 3: mBufferSize = 16384; break;
					}
					
					final TextView label = (TextView) findViewById(R.id.Settings_BufferSizeValue);
					label.setText(String.valueOf(mBufferSize / 1024) + "k");
					
					// Immediately save the buffer size back to the preferences.
			    	final SharedPreferences settings = getSharedPreferences("WhiteNoiseLite", 0);			    	
			    	// Stored on every step of the drag, but handed to the controller only on
			    	// release in onStopTrackingTouch.
			    	settings.edit().putInt("bufferSize", mBufferSize).commit();

				}
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				String identity = (String) seekBar.getTag();
				// The controller gets one buffer change per drag rather than one per step. The
				// stereo volume from the current fields is re-applied right after setBufferSize.
				if (identity.equals("BufferSizeBar")) {
					
					Controller player = (Controller) mController;
					player.setBufferSize(mBufferSize);  

			        // Reset the volume to what the slider is at.
		        	float[] volumes = AudioThread.calculateVolumeLevels(mSoundVolume, mSoundBalance);
			        player.setStereoVolume(volumes[0], volumes[1]);
			        
				}

			}
    		
    	};
    	
    	mCheckedChangeListener = new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				String identity = (String) buttonView.getTag();				
				if (identity.equals("CheckScreenLock")) {
					
			    	final SharedPreferences settings = getSharedPreferences("WhiteNoiseLite", 0);
			    	final SharedPreferences.Editor prefsEditor = settings.edit();			    	
			        prefsEditor.putBoolean("screen_lock", isChecked);
			        prefsEditor.commit();
			        
			        // Checked means the screen may lock, so the keep-on flag is cleared. Unchecked
			        // adds it back.
			        if (isChecked)
			        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			        else
			        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			        
					
				} else if (identity.equals("CheckMuteDuringCall")) {

			    	final SharedPreferences settings = getSharedPreferences("WhiteNoiseLite", 0);
			    	final SharedPreferences.Editor prefsEditor = settings.edit();			    	
			        // Only stored here. The matching checkbox is hidden in onResume and never
			        // given this listener.
			        prefsEditor.putBoolean("mute_during_call", isChecked);
			        prefsEditor.commit();

				} else if (identity.equals("CheckIgnoreEvents")) {

					// If these events are being ignored, silence the ringer. When
					// this is unchecked, restore the previously saved ringer mode.
			    	final SharedPreferences settings = getSharedPreferences("WhiteNoiseLite", 0);
			    	final SharedPreferences.Editor prefsEditor = settings.edit();			    	
			        prefsEditor.putBoolean("ignore_events", isChecked);
			        prefsEditor.commit();

					// Checking silences the ringer. Unchecking restores prev_ringer_mode, or
					// normal if none was stored. Either change produces a ringer broadcast, which
					// the receiver skips when the onClick handler set its flag first.
					if (isChecked) {
						
						mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						
					} else {
						
						int prevMode = settings.getInt("prev_ringer_mode", AudioManager.RINGER_MODE_NORMAL);
						mAudioManager.setRingerMode(prevMode);
						
					}

				} else if (identity.equals("CheckAutoSleep")) {

					mAutoSleep = isChecked;
			    	final SharedPreferences settings = getSharedPreferences("WhiteNoiseLite", 0);
			        // mAutoSleep and the stored value are updated together.
			        settings.edit().putBoolean("auto_sleep", isChecked).commit();
			        
				}
				
			}
    		
    	};
    	
    	// Get access to the audio manager.
    	mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);	 
    
    }

	@Override
	public void onStart() {
		
		super.onStart();
				
		// Register for screen unlock and alarm broadcasts.
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_USER_PRESENT);
		f.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		f.addAction("com.zenvira.whitenoise.lite.ALARM");
		mSettingsReceiver = new SettingsReceiver();
		// A new receiver is made on each start. onResume calls into it, so this must run before
		// onResume.
		registerReceiver(mSettingsReceiver, f);

	
	}
    
	@Override
	public void onStop() {
		
		// The unbind handler and Save & Close finish without setting this flag, so their stop also
		// kills audio.
		if (!mKeepSoundAlive) {

			// Release the current soundItem
			((ATController)mController).killaudio();
			
			// Restore the previous ringer mode.
			SharedPreferences settings = getSharedPreferences("WhiteNoiseLite", 0);
			int prevMode = settings.getInt("prev_ringer_mode", AudioManager.RINGER_MODE_NORMAL);
			
			mAudioManager.setRingerMode(prevMode);	
			
			setResult(Activity.RESULT_CANCELED);
		}
 
		// Pairs with the registration in onStart.
		unregisterReceiver(mSettingsReceiver);

		super.onStop();
		// Every stop finishes the activity, so it is never left stopped in the background.
		finish();

	}
    
	@Override  
	public void onResume() {
		
		super.onResume();
		
		// Fetched and initialized on every resume, even when a controller is already held.
		mController = ATController.getInstance(this, mHandler);
		((ATController)mController).init();
		
        SeekBar svSlider = (SeekBar) findViewById(R.id.Settings_DevVolumeBar);
        SeekBar sbSlider = (SeekBar) findViewById(R.id.Settings_SoundVolumeBar);
        SeekBar baSlider = (SeekBar) findViewById(R.id.Settings_SoundBalanceBar);
        SeekBar bsSlider = (SeekBar) findViewById(R.id.Settings_BufferSizeBar);
        CheckBox screenLockCheckBox = (CheckBox) findViewById(R.id.Settings_SleepCheckBox);
        CheckBox ignoreEventsCheckBox = (CheckBox) findViewById(R.id.Settings_IgnoreEventsBox);
        CheckBox muteDuringCall = (CheckBox) findViewById(R.id.Settings_BackgroundAudioCheckBox);
        // The mute-during-call box is hidden and gets no listener.
        muteDuringCall.setVisibility(View.GONE);
        CheckBox autoSleepCheckBox = (CheckBox) findViewById(R.id.Settings_AutoSleepCheckBox);
        
        // Listeners are attached before the setChecked calls below. Restoring a changed state
        // therefore runs the check listener, which writes the preference and applies the window
        // flag or ringer mode.
        screenLockCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
        ignoreEventsCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
		autoSleepCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
        
        // Get the current device settings for audio.
        int currentVolume = 0;
        int maxVolume = 0;
        
		currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
        // Bar range 0..stream max, so slider positions and stream indexes match one to one.
        svSlider.setMax(maxVolume);
        
        svSlider.setOnSeekBarChangeListener(mSeekChangeListener);
        sbSlider.setOnSeekBarChangeListener(mSeekChangeListener);
        baSlider.setOnSeekBarChangeListener(mSeekChangeListener);
        bsSlider.setOnSeekBarChangeListener(mSeekChangeListener);
        
        // Initialize the sliders to the current settings.
    	SharedPreferences settings = getSharedPreferences("WhiteNoiseLite", 0);
    	// Taken from the AudioManager, not from the stored device_volume, which is only written.
    	mDeviceVolume = currentVolume;
    	mSoundVolume = settings.getInt("sound_volume", 50);
    	mSoundBalance = settings.getInt("sound_balance", 50);
    	mScreenLock = settings.getBoolean("screen_lock", false);
    	mIgnoreEvents = settings.getBoolean("ignore_events", false);
        // The default 4096 maps to slider position 1. A stored value outside the four sizes leaves
        // the slider where it was.
        mBufferSize = settings.getInt("bufferSize", 4096);
        mAutoSleep = settings.getBoolean("auto_sleep", false);

        // When restoring the checkbox changes it, and so the ringer, the receiver skips the next
        // RINGER_MODE_CHANGED broadcast, so that change is not stored as prev_ringer_mode and does
        // not uncheck the box.
        mSettingsReceiver.setIgnoreAudioBroadcast(ignoreEventsCheckBox.isChecked() != mIgnoreEvents);
        ignoreEventsCheckBox.setChecked(mIgnoreEvents);
        // onClick runs during the same tap that toggled the box and ran the check listener, so the
        // flag is set before the resulting ringer broadcast reaches the receiver.
        ignoreEventsCheckBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mSettingsReceiver.setIgnoreAudioBroadcast(true);
				
			}
        	
        });
        
        screenLockCheckBox.setChecked(mScreenLock);
        autoSleepCheckBox.setChecked(mAutoSleep);
        // A changed progress runs onProgressChanged with fromUser false. That stores the value and
        // updates the controller volume, but does not set the device volume again.
        svSlider.setProgress(mDeviceVolume);
        sbSlider.setProgress(mSoundVolume);
        baSlider.setProgress(mSoundBalance);
        
        // Set the seek value for that of the buffer size. These are fixed at 
        // 2048, 4096, 8192 and 16384.
        switch(mBufferSize) {
        // Inverse of the position-to-size switch in onProgressChanged.
        case 2048: bsSlider.setProgress(0); break;
        case 4096: bsSlider.setProgress(1); break;
        case 8192: bsSlider.setProgress(2); break;
        case 16384: bsSlider.setProgress(3); break;
        }
        
        TextView label = (TextView) findViewById(R.id.Settings_DevVolumeValue);
		label.setText(String.valueOf(mDeviceVolume));
		
		label = (TextView) findViewById(R.id.Settings_SoundVolumeValue);
		label.setText(String.valueOf(mSoundVolume));
		
		float[] volumes = AudioThread.calculateVolumeLevels(mSoundVolume, mSoundBalance);

		label = (TextView) findViewById(R.id.Settings_SoundBalanceValue);
		// Same third-entry formula as the balance branch of the seek listener.
		int right = (int)(volumes[2] * 100);
		label.setText(String.valueOf(right));
		
		label = (TextView) findViewById(R.id.Settings_BufferSizeValue);
		label.setText(String.valueOf(mBufferSize / 1024) + "k");
		
		// onPause clears this flag and each resume re-adds it from the saved setting.
		if (!mScreenLock)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}
	
	@Override
	public void onPause() {
	
		super.onPause();
		
		// Cleared on every pause so the screen can sleep while another activity is in front.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    
		// Volume keys move the device slider and adjust the stream with the system panel shown.
		// incrementProgressBy reports fromUser false, so the listener does not set the volume a
		// second time.
		Log.d(LOG_TAG, "Intercepting key event.");
		
		boolean handled = false;
		SeekBar slider;
		
		// Steal volume control event
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			
			slider = (SeekBar) findViewById(R.id.Settings_DevVolumeBar);
			slider.incrementProgressBy(-1);
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			handled = true;
			
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			
			slider = (SeekBar) findViewById(R.id.Settings_DevVolumeBar);
			slider.incrementProgressBy(1);
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			handled = true;
			
		} else if (keyCode == KeyEvent.KEYCODE_BACK) { 
			
			// onStop will then keep audio and the current ringer mode.
			mKeepSoundAlive = true;
			setResult(Activity.RESULT_FIRST_USER);
			handled = super.onKeyDown(keyCode, event);
			
		} else {
		
			// Other keys go to the default handling.
			handled = super.onKeyDown(keyCode, event);
			
		}
		
		return handled;
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		// Item ids MENU_DEFAULTS and MENU_SAVECLOSE are matched in onOptionsItemSelected.
		menu.add(0, MENU_DEFAULTS, 0, "Restore Defaults").setAlphabeticShortcut('d').setIcon(R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, MENU_SAVECLOSE, 0, "Save & Close").setAlphabeticShortcut('c').setIcon(R.drawable.ic_menu_save);
		return true;
	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		
		switch (item.getItemId()) {
		
		case MENU_DEFAULTS: 
			
			// Resets only the sound volume and balance to 50, through the seek listener, which
			// stores them and updates the controller. Device volume and buffer size are untouched.
			SeekBar svBar = (SeekBar)findViewById(R.id.Settings_SoundVolumeBar);
			svBar.setProgress(50);
			
			SeekBar balBar = (SeekBar)findViewById(R.id.Settings_SoundBalanceBar);
			balBar.setProgress(50);
			
			handled = true;
			break;	
		
		case MENU_SAVECLOSE: 
			
			// Settings are stored as they change, so this only finishes while keeping the sound
			// alive.
			setResult(Activity.RESULT_FIRST_USER);
			mKeepSoundAlive = true;
			finish();
			handled = true;
			break;
			
		}
		return handled;
	}
	
	/**
	 * An inner class, so it reads the activity's preferences, views, AudioManager and
	 * mKeepSoundAlive directly.
	 */
	public class SettingsReceiver extends BroadcastReceiver {

		private static final String LOG_TAG = "Lite.SettingsReceiver";
		/**
		 * A one-shot skip: cleared after the next non-sticky ringer broadcast, whether or not that
		 * broadcast was skipped.
		 */
		private boolean mIgnoreAudioBroadcast = false;
		
		@Override
		public void onReceive(Context context, Intent intent) {
        	
        	// The sticky ringer state delivered on registering is no change, so it is skipped.
        	if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION) && !isInitialStickyBroadcast()) {
        		
        		// Registering for a sticky action delivers the current state right away;
        		// isInitialStickyBroadcast filters that out.
        		if (!mIgnoreAudioBroadcast) {
        			
        			Log.d(LOG_TAG, "Audio settings changed while not watching...updating.");
        			// An outside ringer change becomes the mode to restore later, defaulting to
        			// silent if the extra is missing. If the ignore-events box was checked,
        			// unchecking it runs the check listener, which sets the ringer to this newly
        			// stored mode.
        			int ringMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT);
        			SharedPreferences settings = getSharedPreferences("WhiteNoiseLite", 0);
        			settings.edit().putInt("prev_ringer_mode", ringMode).commit();
        			
        			CheckBox ignoreEvents = (CheckBox) findViewById(R.id.Settings_IgnoreEventsBox);
        			ignoreEvents.setChecked(false);
        			
        		}
        		
        		mIgnoreAudioBroadcast = false;
        		
        	} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

        		Log.d(LOG_TAG, "User returned from screen lock, updating...");
        		
    			SeekBar devSlider = (SeekBar) findViewById(R.id.Settings_DevVolumeBar);
        		// The stream volume may have changed while the screen was locked. This change
        		// arrives with fromUser false, so the listener only stores it and updates the
        		// label.
        		devSlider.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        		
        	} else if (intent.getAction().equals("com.zenvira.whitenoise.lite.ALARM")) {

        		// Keep the sound alive when the alarm fires.
        		mKeepSoundAlive = true;
        		// With mKeepSoundAlive set, the following onStop keeps audio playing and leaves
        		// the ringer as it is.
        		setResult(Activity.RESULT_CANCELED);
   			
        	}
        	
		}
		
		/**
		 * Called by onResume when restoring the checkbox changes its state, and by the checkbox's
		 * onClick handler.
		 */
		public void setIgnoreAudioBroadcast(boolean ignore) {
			
			mIgnoreAudioBroadcast = ignore;
			
		}
		
	}
	
}
