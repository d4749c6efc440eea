/*
 * Lets the user pick single sounds from the "sounds" list, hear them together as a live preview,
 * and save them as a new mix or into an existing one. The picks are kept in mSelectedSounds and
 * mirrored into mPreviewScene, which the shared WhiteNoiseEngine plays while the screen is
 * visible. Call setSoundScene before onStart so an edited mix's sounds come up preselected and
 * playing. Saving rebuilds the target scene's sounds and hands it to generateAndPlay, which builds
 * images on a worker thread. A Handler then plays the mix and finishes the activity, or shows an
 * error dialog.
 */
package com.zenvira.whitenoisebase.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvira.library.Log;
import com.zenvira.library.Utils;
import com.zenvira.whitenoisebase.R;
import com.zenvira.whitenoisebase.SoundInfo;
import com.zenvira.whitenoisebase.SoundInfoUtils;
import com.zenvira.whitenoisebase.SoundScene;
import com.zenvira.whitenoisebase.WhiteNoiseEngine;
import com.zenvira.whitenoisebase.adapter.MixCreateAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class MixCreateFragment extends SherlockListFragment
{
	public static final String TAG = "MixCreateFragment";
		
	/**
	 * The mix being edited, or null when creating a new one; save writes into it when set, and
	 * only a null value sets the "create_mix" award id.
	 */
	private SoundScene mEditScene;
	/**
	 * Never saved; onPause compares the engine's playing scene to it by reference so that only
	 * this preview is stopped.
	 */
	private SoundScene mPreviewScene;
	/**
	 * Kept free of duplicates because every add is guarded by contains; save accepts 2 to 5
	 * entries.
	 */
	private ArrayList<SoundInfo> mSelectedSounds;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Builds a plain alert from the "error_message" and "error_title" arguments, so setArguments
	 * must be called before show.
	 */
	public static class MixErrorDialogFragment extends DialogFragment {	

		private String mErrorMessage = "An error has occurred.";
		private String mErrorTitle = "";
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			// Both fields are overwritten, so a bundle without "error_title" (the fewer-than-2
			// case) gives a null title instead of the default.
			mErrorMessage = getArguments().getString("error_message");
			mErrorTitle = getArguments().getString("error_title");
			
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(mErrorTitle);
	        builder.setMessage(mErrorMessage);
	        builder.setPositiveButton("OK", null);    
	        return builder.create();
	    }	
	}	
	
	public MixCreateFragment()
	{
		mSelectedSounds = new ArrayList<SoundInfo>();
		mPreviewScene = new SoundScene();
	}
	
	/**
	 * Removing before adding keeps one preview entry per sound even if this runs twice for the
	 * same scene.
	 */
	public void setSoundScene(SoundScene scene)
	{
		mEditScene = scene;

		if(mEditScene != null)
		{
			SoundInfo[] sounds = mEditScene.getAllSounds();
			for(int i=0;i<sounds.length;i++)
			{
				SoundInfo info = sounds[i];
				mPreviewScene.removeSound(info);
				mPreviewScene.addSound(info);
				if(!mSelectedSounds.contains(info))
				{
					mSelectedSounds.add(info);
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{ 
		LinearLayout mainView = (LinearLayout)inflater.inflate(R.layout.mix_create, container, false);
		return mainView;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
						
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
		engine.setActiveList("mixes");
		
		// An empty preview is not played, so a new mix stays silent until the first pick.
		if (mPreviewScene.getAllSounds().length > 0) 
		{
			engine.playSoundScene(mPreviewScene, false);
		}
			
		// Rebuilt on every start so the adapter is handed the current mSelectedSounds.
		refreshAdapter();
			
		// The click only asks the adapter to toggle the row; mSelectedSounds and the preview
		// change only in the listener set in refreshAdapter.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> av, View v, int pos, long id) 
	        {
	        	MixCreateAdapter adapter = (MixCreateAdapter)av.getAdapter();
	        	adapter.toggleCheckedForSoundAtPos(pos);
	        }
	    }); 			
	}
		
	@Override
	public void onStop()
	{
		super.onStop();
		// Dismisses a "Creating Mix..." dialog still showing when the fragment stops.
		closeProgressDialog();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
				
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
		
		SoundScene playingScene = engine.getPlayingScene();
		// After a save, the engine plays the saved mix rather than the preview, so that mix keeps
		// playing when finish() pauses this fragment.
		if(playingScene == mPreviewScene)
		{
			engine.stopSound();			
		}	
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		menu.clear();
		inflater.inflate(R.menu.mix_create, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret = false;
		int itemId = item.getItemId();
        
        if(itemId == R.id.Menu_Save) 
        {
        	// Counts 0 or 1 give an untitled error, 6 or more give a "Mix Error", and only 2 to 5
        	// save; every branch returns true.
        	if(mSelectedSounds.size() < 2)
        	{
        		MixErrorDialogFragment mixError = new MixErrorDialogFragment();
	        	Bundle args = new Bundle();
	        	args.putString("error_message", "Please select at least 2 sounds.");
	        	mixError.setArguments(args);			
	        	mixError.show(getFragmentManager(), "MixError");  
        	} else if(mSelectedSounds.size() > 5) 
        	{
        		MixErrorDialogFragment mixError = new MixErrorDialogFragment();
	        	Bundle args = new Bundle();
	        	args.putString("error_message", "Mixes can have a maximum of 5 sounds. Remove some and try again.");
	        	args.putString("error_title", "Mix Error");
	        	mixError.setArguments(args);			
	        	mixError.show(getFragmentManager(), "MixError1");  
        	} else
        	{
        		// Sorting fixes the order in which the sounds are added to the scene, whatever
        		// order they were clicked in.
        		Collections.sort(mSelectedSounds);
        		
        		SoundScene newScene = mEditScene;
        		if(newScene == null) 
        		{
        			newScene = new SoundScene();
        		}

				newScene.setModifyDate(Utils.getGMTDate());
			
        		// First pass drops sounds the user unchecked from an edited mix, matching by
        		// contains; a new scene has none yet.
        		SoundInfo[] newSounds = newScene.getAllSounds();
	    		for(int i=0;i<newSounds.length;i++)
	    		{
	    			SoundInfo info = newSounds[i];
	    			if(!mSelectedSounds.contains(info))
	    			{
	    				newScene.removeSound(info
	    				);
	    			}
	    		}
	    		
        		// Each pick is re-added as a new SoundInfo built from it, with the same
        		// remove-then-add pattern setSoundScene uses.
        		for(SoundInfo sound: mSelectedSounds)
        		{
        			SoundInfo newInfo = new SoundInfo(sound);
        			newScene.removeSound(newInfo);
	    			newScene.addSound(newInfo);
	    		}
        		
        		newScene.setDefaultImage(0);
        		newScene.setDefaultThumbnail(0);
	    			        		
				// newScene is passed in before the selection is cleared, so the clear does not
				// affect what gets saved.
				generateAndPlay(newScene);
				mSelectedSounds.clear();
				
				if(mEditScene == null)
				{
					WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
					engine.setNextAwardId("create_mix");
				}
        	}
			ret = true;
        }
        
        return ret;
	}	
	
	/**
	 * Builds the sound list; the listener caps the selection at 5 and restarts the preview on
	 * every change.
	 */
	public void refreshAdapter()
	{	
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
		
		SoundScene[] singleSounds = engine.getScenesForList("sounds");
		MixCreateAdapter adapter = new MixCreateAdapter(getActivity(), singleSounds);
		adapter.setSelectedSounds(mSelectedSounds);
		adapter.setMixCreateListener(new MixCreateAdapter.MixCreateListener() 
		{						
			public void soundInfoSelectionChanged(SoundScene info, boolean isSelected) 
			{
				if(isSelected)
				{					
					// With 5 already picked, 5 + 1 > 5, so the sixth is refused and its row is
					// unchecked again through the adapter.
					if(mSelectedSounds.size() + 1 > 5) 
		        	{
						MixErrorDialogFragment mixError = new MixErrorDialogFragment();
			        	Bundle args = new Bundle();
			        	args.putString("error_message", "Mixes can have a maximum of 5 sounds. Remove some and try again.");
						args.putString("error_title", "Mix Error");
			        	mixError.setArguments(args);			
			        	mixError.show(getFragmentManager(), "MixError1");	
			        	
			        	adapter.setSoundInfoSelected((SoundScene)info, false);
					} else
					{
						SoundInfo[] sounds = ((SoundScene)info).getAllSounds();
						// Each "sounds" entry is a scene whose first sound stands for it, so each
						// such scene must hold at least one sound.
						SoundInfo sound = sounds[0];
						
						if(!mSelectedSounds.contains(sound))
						{
							mSelectedSounds.add(sound);
							mPreviewScene.addSound(sound);
							
							WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
							// Stop then play restarts the preview with the new set.
							engine.stopSound();
							engine.playSoundScene(mPreviewScene, false);
						}
					}
				} else
				{
					SoundInfo[] sounds = ((SoundScene)info).getAllSounds();
					SoundInfo sound = sounds[0];
					
					WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
					engine.stopSound();
										
					mSelectedSounds.remove(sound);
					mPreviewScene.removeSound(sound);
					
					// Removing the last pick leaves the engine stopped.
					if (mPreviewScene.getAllSounds().length > 0) 
					{
						engine.playSoundScene(mPreviewScene, false);
					}
				}
			}
		});
		getListView().setAdapter(adapter);
	}
	
	/**
	 * Puts the scene at the front of "mixes" if it is missing and makes it active. It then builds
	 * the images on a worker thread. A result with arg1 == 0 closes the progress dialog, starts
	 * playback and finishes the activity; any other result closes the dialog and shows an error.
	 */
	public void generateAndPlay(SoundScene scene) 
	{
		// The dialog is closed by the handler or by onStop.
		showProgressDialog();	
		
		//Need to remove existing image files from flash first
		String photoPath = SoundInfoUtils.findDeviceImageFile(getActivity(), scene.getFilename());
		String thumbPath = SoundInfoUtils.findThumbImageFile(getActivity(), scene.getFilename());
		
		Utils.fileRemove(photoPath);
		Utils.fileRemove(thumbPath);
		
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

		// A negative index means the scene is not yet in "mixes", so a new mix goes in at the top
		// and an edited one keeps its place.
		int pos = engine.findIndexForScene(scene, "mixes");
		if (pos < 0) 
		{
			engine.insertScene(scene, 0, "mixes");
			pos = 0;
		}
		
		engine.setActiveList("mixes");
		engine.setActiveIndex(pos);
		engine.markScenesChanged();
			
		// The Handler binds to the calling thread's looper, the UI thread when called from the
		// menu, so handleMessage can touch dialogs and the activity.
		final Handler handler = new Handler() 
		{
			public void handleMessage(Message message) 
			{
				if (message.arg1 == 0) 
				{			
					closeProgressDialog();
					
					WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());				
					engine.playSound();
					
					getActivity().finish();
				} else
				{
					closeProgressDialog();
					Log.e(TAG, "Error creating mix images: " + message.obj);
					
					MixErrorDialogFragment mixError = new MixErrorDialogFragment();
					Bundle args = new Bundle();
					args.putString("error_message", "Unable to create the mix. Please try again.");
					args.putString("error_title", "Mix Error");
					mixError.setArguments(args);
					mixError.show(getFragmentManager(), "MixError2");
				}
			}
		};
		// Final copy so the anonymous Runnable can capture the scene.
		final SoundScene scene1 = scene;
		Runnable importRunnable = new Runnable() 
		{
			public void run() 
			{
				try 
				{
					SoundInfoUtils.getPictureForScene(getActivity(), scene1);
					SoundInfoUtils.getThumbnailForScene(getActivity(), scene1);
					
					Message msg = handler.obtainMessage();
					msg.arg1 = 0;
					msg.obj = scene1;
					handler.sendMessage(msg);
				} catch (Exception e) 
				{
					Message msg = handler.obtainMessage();
					msg.arg1 = 1;
					msg.obj = e.getMessage();
					handler.sendMessage(msg);
				}
			}
		};
		
		try 
		{
			Thread importThread = new Thread(importRunnable);
			importThread.start();
			// Waits at most 100 ms on the UI thread; the work goes on after that, and the result
			// still arrives through the handler.
			importThread.join(100);
		} catch (Exception e) 
		{
	        Log.e(TAG,"Error joining import thread.");
		}
	}
		
    private void showProgressDialog() 
    {
        // Each call creates a new dialog and replaces the field; closeProgressDialog nulls it, so
        // a second close does nothing.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Creating Mix...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }
    
	private void closeProgressDialog() 
	{
		// Errors from dismiss are ignored, so closing never throws.
		try 
		{
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (Exception e) 
		{
		}
	}
		
}
