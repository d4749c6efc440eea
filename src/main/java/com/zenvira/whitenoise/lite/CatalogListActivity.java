/*
 * Shows the favorites list and plays the tapped sound through a controller that onResume gets and
 * initializes. onResume also reloads the favorites, loads the default sounds into
 * MainDefs.soundInfo and installs the list adapter. onPause writes the favorites back. Unless the
 * back key was pressed, onPause also stops audio and restores the saved ringer mode. A
 * ClientReceiver built with the handler is registered for the unbind action in onStart and
 * unregistered in onStop; the handler finishes the activity with RESULT_OK.
 */
package com.zenvira.whitenoise.lite;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.zenvira.library.SoundInfo;
import com.zenvira.library.SoundParser;

import java.util.ArrayList;

public class CatalogListActivity extends ListActivity 
{
	
	private Controller mController;
	private ClientReceiver mReceiver;
	/**
	 * Only the back key in onKeyDown clears this. While it is true, onPause kills audio and
	 * restores the ringer, so leaving with back keeps the sound playing.
	 */
	boolean mKillAudio = true;
	private ArrayList<SoundInfo> favorites;
	
	/**
	 * The intent action travels in the message's data bundle under "message_intent"; only the
	 * unbind action is acted on.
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
	
    @Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        this.setTitle(getString(R.string.app_name) + ": " + "Catalog");
        
        setContentView(R.layout.catalog);
                
        final ListView lv = getListView();       
        lv.setOnItemClickListener(new OnItemClickListener() {
        	 @Override
    		public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
        		 // The row id is used as the sound index, and playback starts at once. mController
        		 // is set in onResume, before any row can be clicked.
        		 mController.setCurrentSound((int)id);
        		 mController.playSound();
    		}
        });
    }
    
	@Override
	public void onStart() {

		// Register for intents coming from the service.
		IntentFilter f = new IntentFilter();
		f.addAction("com.zenvira.whitenoise.lite.UNBIND_SERVICE");
		mReceiver = new ClientReceiver(mHandler);
		registerReceiver(mReceiver, f);

		super.onStart();
	}
    
	@Override
	public void onStop() {
		
		setResult(Activity.RESULT_CANCELED);
		// Pairs with registerReceiver in onStart, which creates a fresh receiver on each start.
		unregisterReceiver(mReceiver);
		
		super.onStop();
	}
    
	@Override
	public void onPause() {

		if (mController != null)
			((Controller)mController).cleanup();
		
		// Favorites are saved on every pause, whether or not audio is killed.
		SoundParser.writeXML(this, "favorites.xml", favorites);

		if (mKillAudio) {

			// Release the current soundItem
			((ATController)mController).killaudio();
			// Nulling the controller makes the next onResume fetch and init a new instance.
			mController = null;
			
			// Restore the previous ringer mode.
			SharedPreferences settings = getSharedPreferences("WhiteNoiseLite", 0);
			// Falls back to the normal ringer mode when no previous mode was stored.
			int prevMode = settings.getInt("prev_ringer_mode", AudioManager.RINGER_MODE_NORMAL);
			
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.setRingerMode(prevMode);	

			setResult(Activity.RESULT_CANCELED);
		}
 
		super.onPause();

	}
    
	@Override  
	public void onResume() {
		
		super.onResume();
		
		SharedPreferences settings = getSharedPreferences("WhiteNoiseLite", 0);
		// A true screen_lock lets the screen sleep, so the keep-on flag is added only when it is
		// false.
		boolean allowLock = settings.getBoolean("screen_lock", false);
		
		// Prohibit the screen from dimming while the activity is showing.
		if (!allowLock)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Null on the first resume and after a pause that killed audio; otherwise the existing
		// controller is reused.
		if (mController == null) {
			mController = ATController.getInstance(this, mHandler);
			((ATController)mController).init();
		}
		
		///////////////
   		// Favorites //
   		///////////////
   		favorites = SoundParser.parse(this, "favorites");
   		
   		////////////////////
   		// Default sounds //
   		////////////////////
   		MainDefs.soundInfo = SoundParser.parse(this, R.raw.sounds);
   		
   		SoundInfoAdapter sia = new SoundInfoAdapter(this, favorites);
     	// The adapter is rebuilt on each resume from the freshly parsed favorites, so it reflects
     	// what onPause last wrote.
     	this.setListAdapter(sia);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    
		   // intercept the back key
		   if(keyCode == KeyEvent.KEYCODE_BACK) {

			   mKillAudio = false;
			   // Audio keeps playing and the caller sees RESULT_FIRST_USER; super.onKeyDown still
			   // does the normal back handling.
			   setResult(Activity.RESULT_FIRST_USER);
		       
		   }
		   
		   return super.onKeyDown(keyCode, event);  
	}
	 
}
