/*
 * Lets the user check any number of single sounds and saved mixes, then appends a copy of each to
 * the "playlist" list. Two MixCreateAdapters, one per section of a SectionedListAdapter, share one
 * listener that keeps mSelectedSounds in step with the checks. Row clicks are mapped from list
 * position to a position inside one section before toggling. Saving gives any scene without a
 * positive play length 600 seconds, adds copies to "playlist" and finishes the activity.
 */
package com.zenvira.whitenoisebase.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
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
import com.zenvira.whitenoisebase.R;
import com.zenvira.whitenoisebase.SoundScene;
import com.zenvira.whitenoisebase.WhiteNoiseEngine;
import com.zenvira.whitenoisebase.adapter.MixCreateAdapter;
import com.zenvira.whitenoisebase.adapter.SectionedListAdapter;

import java.util.ArrayList;

public class PlaylistCreateFragment extends SherlockListFragment
{
	public static final String TAG = "PlaylistCreateFragment";
	
	/**
	 * Both adapters are replaced on each refreshAdapter; the click handler needs the sound
	 * adapter's count to split positions.
	 */
	private MixCreateAdapter mSoundAdapter;
	private MixCreateAdapter mMixAdapter;
	
	/**
	 * Holds whole scenes, sounds and mixes alike, in click order, which becomes playlist order.
	 */
	private ArrayList<SoundScene> mSelectedSounds;
	
	/**
	 * Same alert as the mix screen's error dialog, read from "error_message" and "error_title".
	 */
	public static class PlaylistErrorDialog extends DialogFragment 
	{
		private String mErrorMessage = "An error has occurred.";
		private String mErrorTitle = "";
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			mErrorMessage = getArguments().getString("error_message");
			mErrorTitle = getArguments().getString("error_title");
			
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(mErrorTitle);
	        builder.setMessage(mErrorMessage);
	        builder.setPositiveButton("OK", null);    
	        return builder.create();
	    }	
	}	
	
	public PlaylistCreateFragment()
	{
		mSelectedSounds = new ArrayList<SoundScene>();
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
		LinearLayout mainView = (LinearLayout)inflater.inflate(R.layout.playlist_create, container, false);
		return mainView;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
						
		refreshAdapter();					
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> av, View v, int pos, long id) 
	        {
	        	// Each section has a header row, so with 3 sounds, list position 2 is sound index
	        	// 1, and position 5 is 5 - 3 - 2 = mix index 0.
	        	if(pos > mSoundAdapter.getCount()) {
	        		int realPos = pos - mSoundAdapter.getCount() - 2;
					mMixAdapter.toggleCheckedForSoundAtPos(realPos);
				} else {
					int realPos = pos - 1;
					mSoundAdapter.toggleCheckedForSoundAtPos(realPos);
				}
	        	
	        	SectionedListAdapter adapter = (SectionedListAdapter)av.getAdapter();
	        	// Redraws the list so the toggled check mark shows.
	        	adapter.notifyDataSetChanged();
	        }
	    }); 		
	}
		
	@Override
	public void onStop()
	{
		super.onStop();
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
        	if(mSelectedSounds.size() > 0) 
        	{
        		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        		
				for(SoundScene scene: mSelectedSounds)
	    		{
					// A missing or zero length becomes 10 * 60 = 600 seconds, set on the selected
					// scene itself before it is copied.
					if(scene.getPlayLength() <= 0)
					{
						scene.setPlayLength(10 * 60);
					}
					
					// The playlist gets a new scene built from each pick.
					SoundScene playlistScene = new SoundScene(scene);
					engine.addScene(playlistScene, "playlist");
	    		}
				
        		// Cleared before finish so no picks are left in this fragment.
        		mSelectedSounds.clear();				
				getActivity().finish();
        	} else 
        	{
        		PlaylistErrorDialog dialog = new PlaylistErrorDialog();
        		Bundle args = new Bundle();
	        	args.putString("error_message", "Please select at least one sound to add to the Playlist.");
	        	args.putString("error_title", "Playlist Error");
	        	dialog.setArguments(args);
	        	dialog.show(getFragmentManager(), "PlaylistError");		
        	}
        	
        	// Save is handled whether or not anything was picked.
        	ret = true;
		}
        
        return ret;
	}	
	
	public void refreshAdapter()
	{	
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
		
		SoundScene[] singleSounds = engine.getScenesForList("sounds");
		SoundScene[] mixScenes = engine.getScenesForList("mixes");

		// One listener serves both sections; the contains check stops a scene from being added
		// twice, and unchecking removes it.
		MixCreateAdapter.MixCreateListener sharedListener = new MixCreateAdapter.MixCreateListener() 
		{						
			public void soundInfoSelectionChanged(SoundScene info, boolean isSelected) 
			{
				if(isSelected)
				{					
					if(!mSelectedSounds.contains(info)) {
						mSelectedSounds.add(info);
					} 
				} else
				{
					mSelectedSounds.remove(info);
				}
			}
		};
				
		SectionedListAdapter adapter = new SectionedListAdapter(getActivity());
				
		mSoundAdapter = new MixCreateAdapter(getActivity(), singleSounds);
		mSoundAdapter.setMixCreateListener(sharedListener);

		mMixAdapter = new MixCreateAdapter(getActivity(), mixScenes);
		mMixAdapter.setMixCreateListener(sharedListener);
		
		adapter.addSection("Sounds", mSoundAdapter);
		adapter.addSection("Mixes", mMixAdapter);
		
		getListView().setAdapter(adapter);
	}
		
}
