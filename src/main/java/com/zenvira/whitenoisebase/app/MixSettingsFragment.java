/*
 * Shows one settings section per sound of a saved mix and sends every change to the shared
 * WhiteNoiseEngine as it happens. Call setMixScene before onStart; with a null scene no list is
 * built and nothing is started. onStart makes the mix the active, playing scene in "mixes". Each
 * slider change and each reset pushes the whole mix through updateActiveScene, and onPause saves
 * the engine.
 */
package com.zenvira.whitenoisebase.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvira.whitenoisebase.R;
import com.zenvira.whitenoisebase.SoundInfo;
import com.zenvira.whitenoisebase.SoundScene;
import com.zenvira.whitenoisebase.WhiteNoiseEngine;
import com.zenvira.whitenoisebase.adapter.MixSettingsAdapter;
import com.zenvira.whitenoisebase.adapter.SectionedListAdapter;

public class MixSettingsFragment extends SherlockListFragment
{	
	public static final String TAG = "MixSettingsFragment";
	
	/**
	 * Its SoundInfo objects are changed in place by the reset and, through the listeners, by the
	 * adapters.
	 */
	private SoundScene mMixScene;
	
	public MixSettingsFragment()
	{		
	}
	
	public void setMixScene(SoundScene scene)
	{
		mMixScene = scene;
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
		LinearLayout mainView = (LinearLayout)inflater.inflate(R.layout.mix_settings_fragment, container, false);
		
		return mainView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
	    super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		refreshAdapter();
		
		//make sure our scene is playing
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
		SoundScene activeScene = engine.getActiveScene();
		// Playback restarts only when the mix is not the active scene or nothing is playing, so
		// reopening a mix already playing does not interrupt it.
		if(mMixScene != null && (!mMixScene.equals(activeScene) || !engine.isPlaying())) 
		{
			engine.stopSound(); //stop the old mix before starting
			
			engine.setActiveList("mixes");
			int index = engine.findIndexForScene(mMixScene, "mixes");
			// Making the mix's position in "mixes" active is what makes playSound play this mix.
			engine.setActiveIndex(index);

			engine.playSound();
		}	
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());		
		// Saving on every pause keeps slider edits when the screen is left.
		engine.save();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		menu.clear();
		inflater.inflate(R.menu.mix_settings, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Starts true; only unrecognized items return false so they pass on to other handlers.
		boolean ret = true;
		int itemId = item.getItemId();
        
        if(itemId == R.id.Menu_Reset) 
        {
        	performReset();
        }
        else if(itemId == R.id.Menu_Add) 
        {
        	Intent intent = new Intent(getActivity(), EditActivity.class);
			intent.putExtra("editMode", 2);
			// Unlike the reset and refresh paths, this dereferences mMixScene without a null
			// check.
			intent.putExtra("soundScene", mMixScene.getUUID());
			startActivity(intent);
        } 
        else 
        {
        	ret = false;
        }
        
        return ret;
	}	
	
	public void performReset()
	{		
		if(mMixScene != null)
		{
			// Each sound gets volume 1.0, radius 0, pitch 0, speed 0.5 and position (0, 0, 0);
			// then the engine is updated and the list rebuilt to show the new values.
			for(SoundInfo info: mMixScene.getAllSounds()) 
			{
				info.setVolume(1.0f);
				info.setRadius(0.0f);
				info.setPitch(0.0f);
				info.setSpeed(0.5f);
				info.setXPos(0);
				info.setYPos(0);
				info.setZPos(0);
			}
			
			WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
			engine.updateActiveScene(mMixScene);
		}
		refreshAdapter();
	}
	
	//Section Adapter
	public void refreshAdapter()
	{		
		if(mMixScene != null)
		{
			SectionedListAdapter adapter = new SectionedListAdapter(getActivity());
															
			SoundInfo[] sounds = mMixScene.getAllSounds();			
			for(SoundInfo info: sounds)
			{
				MixSettingsAdapter mixAdapter = new MixSettingsAdapter(getActivity(), info);
				// The listener ignores the property and value it receives and resends the whole
				// mix.
				mixAdapter.setPropertyChangeListener(new MixSettingsAdapter.MixPropertyChangeListener() 
				{
					public void mixPropertyChanged(String property, SoundInfo sound, float value)
					{
						WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
						engine.updateActiveScene(mMixScene);
					}
				});
				adapter.addSection(info.label, mixAdapter);
			}						
			
			getListView().setAdapter(adapter);
		}
	}
	
}
