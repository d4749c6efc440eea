/*
 * Hosts the recorder flow in a LockedViewPager (sound, photo, an optional intro page, then a final
 * page) and decides how the back key, the up button and the menu move between pages or close the
 * screen. The static page indices are rewritten in every onCreate, and when AppDefs.isGoogle() is
 * false the intro page is dropped and introPage becomes -1. If the launch Intent carries a
 * "soundId" naming a scene with at least one sound, the activity enters editing mode. In that mode
 * it copies the scene's photo and audio into the temporary recording files and shifts every page
 * check down by one. Closing from the first page deletes those temporary files and finishes with
 * result code 2, and onStop stops playback of a scene whose filenames are "recording".
 */
package com.zenvira.recorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zenvira.library.AppDefs;
import com.zenvira.library.LockedViewPager;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.whitenoise.R;
import com.zenvira.whitenoise.library.BaseActivity;
import com.zenvira.whitenoise.library.SoundFiles;
import com.zenvira.whitenoise.library.SoundInfo;
import com.zenvira.whitenoise.library.SoundManager;
import com.zenvira.whitenoise.library.SoundScene;

public class RecorderActivity extends BaseActivity {
	/**
	 * Assigned only at the end of onCreate, so every method that reads the current page must run
	 * after onCreate.
	 */
	LockedViewPager pager = null;
	/**
	 * True only when onCreate loaded an existing scene with at least one sound; every page
	 * comparison then subtracts one from the static indices.
	 */
	boolean isEditing = false;
	/**
	 * Built in onCreate; when editing, it is refilled from the first sound's properties instead.
	 */
	private com.c.a.h metadata;
	/**
	 * The scene being edited, or null for a new recording; it is also set back to null when the
	 * scene found has no sounds.
	 */
	private SoundScene soundScene = null;

	/**
	 * Static and so shared by every instance; the values here are the layout with an intro page,
	 * and onCreate rewrites all five each time.
	 */
	public static int soundPage = 0;
	public static int photoPage = 1;
	public static int introPage = 2;
	public static int finalPage = 3;
	public static int pageCount = 4;
	
	/**
	 * Wraps the action name in a new Intent and hands it to the app's LocalBroadcastManager; the
	 * Reset menu item uses this to reach the page that must reset.
	 */
	private void sendLocalBroadcast(String name) {
		final Context context = this;
		final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		manager.a(new Intent(name));
	}
	
	
	public static native String nativeLoop(String s1, String s2);
	/**
	 * Collects the app version name, device model, OS release, creation date and the source
	 * "recorder" into a new properties object; the version stays "" if the package lookup throws.
	 */
	private com.c.a.h buildRecordingMetadata() {
		com.c.a.h properties = new com.c.a.h();
		
		Context context = this;
		String version = "";
		
		// version number
		try {
			 PackageInfo pInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
			 version = pInfo.versionName;
		 } catch(Exception e) {
			 Log.e("RecorderActivity","Error fetching package info: "+e.getMessage());
		 }
		properties.a("recordingVersion", version);
		
		// dev info
		String device = android.os.Build.MODEL;
		properties.a("recordingDevice", device);
		
		// get os version
		String osVersion = android.os.Build.VERSION.RELEASE;
		properties.a("recorderOSVersion", osVersion);
		
		// get recording date
		String dateStr = Utils.getCreationDate();
		properties.a("recordingDate", dateStr);			
		
		// Add source
		properties.a("source", "recorder");
		
		return properties;
	}
	
	/**
	 * Builds lazily, but onCreate already builds it, so after onCreate this returns the same
	 * object each time.
	 */
	public com.c.a.h getMetadata() {
		if (metadata == null) {
			metadata = buildRecordingMetadata();
		}
		return metadata;
	}
	
	public SoundScene getSoundScene() {
		return soundScene;
	}
	
	public void goBack() {
		onBack(null);
	}
	
	/**
	 * Moves forward one page unless the pager is already on the last index, which is finalPage, or
	 * one less when editing. For example, with an intro page and editing, the last index is 3 - 1
	 * = 2, so a call on page 2 does nothing. recExists is only logged.
	 */
	public void goNextPage() {
		Context context = this;
		String demoRecordingFPath = Utils.getDataDirWithFile(context, "recording.wnd");
		boolean recExists = Utils.fileExists(demoRecordingFPath);
		Log.d("RecorderActivity", "goNextPage (recording exists = "+recExists+")");
		
		int total = finalPage;
		if (isEditing) total--;
		int index = pager.getCurrentItem();
		if (index != total) {
			pager.setCurrentItem(index + 1, true);	
			// The menu depends on the current page, so it is rebuilt after each move.
			supportInvalidateOptionsMenu();
		}
	}
	
	public void removeTemporarySoundFiles() {
		Log.d("RecorderActivity", "Removing temporary sound files.");
		
		Context context = this;
		String recordingPCM = Utils.getDataDirWithFile(context, "recording.wav");
		String recordingWND = Utils.getDataDirWithFile(context, "recording.wnd");
		Utils.fileRemove(recordingPCM);
		Utils.fileRemove(recordingWND);
	}
	
	public void removeTemporaryPhotoFiles() {
		Log.d("RecorderActivity", "Removing temporary photo files.");
		
		Context context = this;
		String recordingPhotoPath = Utils.getDataDirWithFile(context, "recording.jpg");	
		String tempPhotoPath = Utils.getDataDirWithFile(context, "recording_temp.jpg");
		Utils.fileRemove(recordingPhotoPath);
		Utils.fileRemove(tempPhotoPath);
	}
	
	/**
	 * Stops any recording playback first, then builds a SoundInfo labelled, described and named
	 * "recording" and passes it to playSoundInfo with false; it returns true in every case.
	 */
	public boolean saveRecordingSound() {
		// turn off the sound.
		stopRecordingPlayback();
		
		SoundInfo info = new SoundInfo();
		info.getProperties().a("label", "Recording");
		info.getProperties().a("description", "Recording");
		info.getProperties().a("filename", "recording");
		
		SoundManager manager = SoundManager.getInstance(this);
		manager.playSoundInfo(info,false);
		return true;
	}
	
	public void stopRecordingPlayback() {
		SoundManager manager = SoundManager.getInstance(this);
		
		SoundScene scene = manager.getActiveScene();
		String recordingName = "recording";
		
		// Matches only a scene whose joined filenames equal "recording" ignoring case, which is a
		// scene of the single recording sound. A two-sound scene joined as "recording.rain" does
		// not match, so other scenes keep playing.
		if (scene != null && scene.getFilenames().equalsIgnoreCase(recordingName)) {
			manager.stop();
		}
	}
	
	public boolean isPlaybackActive() {
		SoundManager manager = SoundManager.getInstance(this);
		return manager.isPlaying();
	}
	

	/**
	 * The View argument is unused, so the back key, the up button and goBack all pass null. On
	 * page index 0 the flow closes; on any other page it steps back one page.
	 */
	public void onBack(View w) {
		Context context = this;
		String demoRecordingFPath = Utils.getDataDirWithFile(context, "recording.wnd");
		boolean recExists = Utils.fileExists(demoRecordingFPath);
		Log.d("RecorderActivity", "onBack (recording exists = "+recExists+")");
		
		int delta =0;
		if (isEditing) {
			delta = 1;
		}
		
		int index = pager.getCurrentItem();
		if (isEditing) {
			// In editing mode photoPage - 1 is 0, so the first page here is the photo page.
			if (index == (photoPage-delta)) {
				// close the activity.
				Log.d("RecorderActivity", "Closing recorder.");
				
				removeTemporarySoundFiles();
				removeTemporaryPhotoFiles();
				
				// Result code 2 goes to the caller when the recorder is closed from its first
				// page.
				setResult(2);
				finish();
			}
			else {
				// goto the previous page
				Log.d("RecorderActivity", "Going back a page.");
				pager.setCurrentItem(index - 1, true);
			}
		}
		else {
			// check if we are on the first page.
			if (index == (soundPage-delta)) {
				// close the activity.
				Log.d("RecorderActivity", "Closing recorder.");
				// Only a new recording stops playback on close; the editing branch goes straight
				// to deleting the files.
				stopRecordingPlayback();
				removeTemporarySoundFiles();
				removeTemporaryPhotoFiles();
				setResult(2);
				finish();
			}
			else {
				// goto the previous page
				Log.d("RecorderActivity", "Going back a page.");
				pager.setCurrentItem(index - 1, true);				
			}	
		}
		
		// Runs after both branches so the menu matches whichever page is now shown.
		supportInvalidateOptionsMenu();
	}	
	
	// ////////////////////////////////////////////////////////////////////
	// Android activity/application lifecycle handlers
	// ////////////////////////////////////////////////////////////////////
	
	@Override
	public void onBackPressed() {
		onBack(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("RecorderActivity", "OnCreate");
		
		// Non-Google builds have no intro page, so the page count and
		// page indices differ.
		//
		soundPage = 0;
		photoPage = 1;
		introPage = 2;
		finalPage = 3;
		pageCount = 4;
		
		// Without an intro page the final page moves to index 2 and the count to 3, and introPage
		// -1 can never equal a pager index.
		if (!AppDefs.isGoogle()) {
			soundPage = 0;
			photoPage = 1;
			finalPage = 2;
			pageCount = 3;
			introPage = -1;
		}
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.recorder_activity);
		
		ActionBar bar = getSupportActionBar();
		bar.a(true);
		bar.a("Recorder");
		
		// Built before the scene lookup so that getMetadata and the editing branch below both have
		// an object to work with.
		metadata = buildRecordingMetadata();
		
		// Check if we were sent an existing sound scene
		Intent intent = getIntent();
		// findScene may return nothing for an unknown id, and in that case the recorder stays on a
		// new recording.
		if (intent.hasExtra("soundId")) {
			String sceneId = intent.getStringExtra("soundId");
			SoundManager manager = SoundManager.getInstance(this);
			soundScene = manager.findScene(sceneId);
		}
		
		// When editing an existing sound scene, the metadata is taken from its first sound.
		//
		if (soundScene != null) {
			SoundInfo[] infos = soundScene.getSounds();
			// A scene with no sounds can't be edited: it is dropped and the recorder opens for a new
			// recording.
			if (infos.length > 0) {
				// Only the first sound supplies metadata and files; any further sounds of the
				// scene are not read here.
				isEditing = true;
				SoundInfo info = infos[0];
				metadata.clear();
				metadata.putAll(info.getProperties());
				
				// Copy the existing photo and audio to recording_temp.jpg and recording.wnd
				String soundPhotoPath = SoundFiles.getPhotoPath(this, soundScene.getFilenames());
				String soundAudioPath = SoundFiles.getAudioPath(this, soundScene.getFilenames());

				String tempPhotoPath = Utils.getDataDirWithFile(this, "recording_temp.jpg");
				String recordingPhotoPath = Utils.getDataDirWithFile(this, "recording.wnd");
				
				try {
					Utils.copyFile(soundPhotoPath, tempPhotoPath);
				}
				catch (Exception e) {
					Log.e("RecorderActivity","Failed to copy sound photo! "+e.getMessage());
				}
				
				try {
					Utils.copyFile(soundAudioPath, recordingPhotoPath);
				}
				catch (Exception e) {
					Log.e("RecorderActivity","Failed to copy sound audio file! "+e.getMessage());
				}
				
			}
			else {
				soundScene = null;
			}
		}

		// The pager is set up last, after isEditing and the static indices have their final
		// values.
		pager = (LockedViewPager) findViewById(R.id.ViewPager);
		pager.setAdapter(new RecorderPagerAdapter(this,getSupportFragmentManager()));
		pager.addOnPageChangeListener(new RecorderPageChangeListener(this));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Returning false hides the menu on the final and intro pages. For example, without an
		// intro page and while editing, introPage - 1 is -2 and never matches, and the menu is
		// hidden only on index 1.
		int selectedIndex = pager.getCurrentItem();
		int index = isEditing ? 1 : 0;

		if (selectedIndex == (finalPage-index)) {
			return false;
		} 
		else if (selectedIndex == (introPage-index)) {
			return false;
		}

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_recorder, menu);
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.d("RecorderActivity", "RecorderActivity Destroyed");
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBack(null);
			result = true;
		}
		else if (id == R.id.Menu_Reset) {
			// While editing, the photo page is index 0 and soundPage - 1 is -1, so only the photo
			// reset can be sent. The method returns false for Reset as well.
			int selectedIndex = pager.getCurrentItem();
			int index = isEditing ? 1 : 0;
			
			if (selectedIndex == (photoPage - index)) {
				sendLocalBroadcast("com.zenvira.recorder.RESET_PHOTO");
			}
			else if (selectedIndex == (soundPage - index)) {
				sendLocalBroadcast("com.zenvira.recorder.RESET_SOUND");
			}
			
		}

		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// If we don't have an external data directory, the app will not function.
		if (!Utils.isExternalStorageAvailable()) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("Error");
			alertBuilder.setMessage("SD card is required to record sounds. Please insert an SD card and try again.");
			alertBuilder.setNeutralButton(android.R.string.ok, null);
			Dialog alert = alertBuilder.create();
			alert.show();	
		}
		
		Context context = this;
		String demoRecordingFPath = Utils.getDataDirWithFile(context, "recording.wnd");
		boolean recExists = Utils.fileExists(demoRecordingFPath);
		Log.d("RecorderActivity", "RecorderActivity started. Recording exists= "+recExists+" Editing= "+isEditing);
		
		// perform the loop test. 
		if (!SoundManager.testNativeLibrary()) {
			Log.e("RecorderActivity","Native library test cannot be performed");
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		Context context = this;
		String demoRecordingFPath = Utils.getDataDirWithFile(context, "recording.wnd");
		boolean recExists = Utils.fileExists(demoRecordingFPath);
		Log.d("RecorderActivity", "RecorderActivity stopped. Recording exists= "+recExists+" Editing= "+isEditing);
		
		// Stops playback of the recording scene when the activity leaves the screen.
		stopRecordingPlayback();
		
	}
}
