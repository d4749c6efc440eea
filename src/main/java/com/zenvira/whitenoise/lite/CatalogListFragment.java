/*
 * A list fragment that shows either the single-sound catalog or the mix catalog, chosen by the
 * list tag from its arguments. Taps go to the shared Controller, which switches the active list
 * and starts playback. Long presses open a context menu to remove a sound, or to edit or remove a
 * mix. Removal stops playback if the removed scene is playing, steps the stored index back and
 * rebuilds the adapter. While favorites is the active list, the fragment also tracks the playing
 * favorite so that toggling favorites keeps the Controller index pointing at it.
 */
package com.zenvira.whitenoise.lite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvira.library.SoundInfo;
import com.zenvira.library.SoundScene;

public class CatalogListFragment extends SherlockListFragment 
{
	/**
	 * Item ids for the context menu: the mix tab uses the last two ids and any other tab uses only
	 * the first.
	 */
	private static final int CONTEXT_REMOVE = 0;
	private static final int CONTEXT_EDIT_MIX = 1;
	private static final int CONTEXT_REMOVE_MIX = 2;
	
	public static final String TAG = "CatalogListFragment";
	private Controller mController;

	/**
	 * Scene playing from the favorites list, held so its index can be found again after the
	 * favorites list changes; null when favorites is empty.
	 */
	private SoundScene mActiveFavScene;
	
	/**
	 * Compared case-insensitively with "SoundTab" and "MixTab" to choose the adapter, menus and
	 * click handling; any other value gets no list adapter and no click actions.
	 */
	private String mListTag;
	
	public CatalogListFragment()
	{
		
	}
	
	/**
	 * The favorite scene is resolved again right away, because it depends on the index this
	 * Controller has stored.
	 */
	public void setController(Controller c)
	{
		mController = c;
		updateFavSceneIfNeeded();
	}
	
	/**
	 * Acts only while favorites is the active list: it reads the stored favorites index and takes
	 * that scene, so index 2 picks the third favorite, and an empty favorites list clears the
	 * field. When another list is active, the field keeps its last value.
	 */
	public void updateFavSceneIfNeeded()
	{
		if (mController != null && MainDefs.activeList.equalsIgnoreCase("favorites"))
		{
			SoundScene[] scenes = MainDefs.getScenesForList("favorites");
			if (scenes.length > 0)
			{
				int currentSound = mController.getCurrentSoundForList("favorites");
				mActiveFavScene = scenes[currentSound];
			}else{
				mActiveFavScene = null;
			}
		}
	}
	
	public void setListTag(String listTag)
	{
		mListTag = listTag;
	}
	
	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
	
		// getArguments must be non-null here; a missing tag falls back to the sound catalog.
		mListTag = getArguments().getString("listTag");
		if (mListTag == null)
		{
			mListTag = "SoundTab";
		}
		
		// The host must be a CatalogFragmentActivity, because the Controller is taken from it.
		CatalogFragmentActivity cfa = (CatalogFragmentActivity)getSherlockActivity();
		mController = cfa.getController();
		
		updateFavSceneIfNeeded();
	}
		
	@Override
	public void onStart()
	{
		super.onStart();
		
		registerForContextMenu(getListView());
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View target,
					int pos, long id) 
			{
				if (mListTag.equalsIgnoreCase("SoundTab"))
				{
					SoundScene[] singleScenes = MainDefs.getScenesForList("sounds");
					// A tap past the last scene opens a web page through ACTION_VIEW instead of
					// playing. Any other tap switches to the sounds list and uses the row id as
					// the scene index.
					if (pos >= singleScenes.length)
					{
						String url = "http://soundshop.example/blog/";
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}else{
						mController.setActiveList("sounds");
						mController.setCurrentSound((int)id);
						mController.playSound();
					}										
				}else if (mListTag.equalsIgnoreCase("MixTab"))
				{
					SoundScene[] mixScenes = MainDefs.getScenesForList("mixes");
					// A tap past the last mix opens the mix creation screen; any other tap
					// switches to the mixes list and plays the tapped mix.
					if (pos >= mixScenes.length)
					{
						CatalogFragmentActivity cfa = (CatalogFragmentActivity)getActivity();
						cfa.showMixCreate();
					}else{
						mController.setActiveList("mixes");
						mController.setCurrentSound((int)id);
						mController.playSound();
					}
				}
			}
		});
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View target,
					int pos, long id) 
			{
				// Returning true consumes the long press so no context menu appears, while false
				// lets the registered context menu open. The value starts true, so rows past the
				// scenes and other tags get no menu.
				boolean consumed = true;
				if (mListTag.equalsIgnoreCase("SoundTab"))
				{
					SoundScene[] singleScenes = MainDefs.getScenesForList("sounds");
					// A single-sound scene (content type 0) gets a menu only when its first sound
					// is removable; a null first sound, or any other content type, keeps the press
					// consumed.
					if (pos < singleScenes.length)
					{
						SoundInfoAdapter sadapter = (SoundInfoAdapter)adapter.getAdapter();
						SoundScene scene = sadapter.getItem(pos);
						// Content type 0: a single sound
						if (scene.getContentType() == 0)
						{
							SoundInfo info = scene.getAllSounds()[0];
							if (info != null)
							{
								consumed = !info.isRemovable();
							}
						}
					}
				}else if (mListTag.equalsIgnoreCase("MixTab"))
				{
					SoundScene[] scenes = MainDefs.getScenesForList("mixes");
					if (pos < scenes.length)
					{
						// Only scenes of content type 1 (mixes) get the Edit/Remove menu.
						SoundScene scene = scenes[pos];
						// Content type 1: a mix
						consumed = scene.getContentType() != 1;
					}
				}
				
				return consumed;
			}
			
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The adapter is rebuilt on each resume, so it reflects the current MainDefs lists
		// whenever the fragment returns.
		refreshAdapter();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		registerForContextMenu(getListView());
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater infalter) 
    {
    	// Each tab inflates its own menu resource; any other tag adds no items.
    	if (mListTag.equalsIgnoreCase("SoundTab"))
    	{
    		infalter.inflate(R.menu.catalog_sounds, menu);
    	}else if (mListTag.equalsIgnoreCase("MixTab"))
    	{
    		infalter.inflate(R.menu.catalog_mixes, menu);
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Only the download and add-mix items are handled here; returning false for any other item
    	// leaves it to other handlers.
    	boolean consumed = true;
    	
        switch (item.getItemId()) 
        {
			case R.id.Menu_Download:
			{					
				String url = "http://soundshop.example/blog/";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				
				break;
			}
			
			case R.id.Menu_AddMix:
			{
				CatalogFragmentActivity c = (CatalogFragmentActivity)getSherlockActivity();
				c.showMixCreate();
				
				break;
			}
				
			default:
				consumed = false;
					
        }
        
    	return consumed;
    }
    
    /**
     * The adapter is replaced each time rather than updated. Callers that must keep the scroll
     * position have to save and restore it around this call, as the remove actions do.
     */
    public void refreshAdapter()
    {
		if (mListTag.equalsIgnoreCase("SoundTab"))
		{
	    	SoundInfoAdapter adapter = new SoundInfoAdapter(getActivity());
	    	adapter.setFavoriteChangeListener(new SoundInfoAdapter.FavoriteChangeListener() {

				@Override
				public void favoriteDidChange(SoundScene scene, boolean favorite) 
				{
					// Only the favorites list needs fixing, because toggling a favorite changes
					// its contents and shifts positions.
					if (MainDefs.activeList.equalsIgnoreCase("favorites"))
					{
						// This means we need to remove it from the fav list and adjust
						// the sound being played...
						if (mActiveFavScene != null)
						{
							// If the playing favorite was unfavorited, playback stops, the index
							// resets to 0 and the active scene is resolved again. Otherwise the
							// active scene's new index is looked up so the same scene stays
							// current; for example, removing an earlier favorite turns index 3
							// into 2.
							if (mActiveFavScene.equals(scene) && favorite == false)
							{
								mController.stopSound();
								mController.setCurrentSound(0);
								
								updateFavSceneIfNeeded();
							}else{
								int index = MainDefs.findIndexForScene(mActiveFavScene, "favorites");
								mController.setCurrentSound(index);
							}
						}else{
							updateFavSceneIfNeeded();							
						}
					}
				}
	    		
	    	});
	    	setListAdapter(adapter);
		}else if (mListTag.equalsIgnoreCase("MixTab"))
		{
			SoundScene[] scenes = MainDefs.getScenesForList("mixes");
			MixSceneAdapter adapter = new MixSceneAdapter(getActivity(), scenes);
			adapter.setShowAddMix(false);
			setListAdapter(adapter);
		}    	
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            final Bundle savedInstanceState) 
	{
		LinearLayout root = (LinearLayout)inflater.inflate(R.layout.catalog_list_fragment, container,false);
        return root;
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);		
		if (mListTag.equalsIgnoreCase("MixTab"))
		{
			menu.add(0, CONTEXT_EDIT_MIX, 0, "Edit");
			menu.add(0, CONTEXT_REMOVE_MIX, 0, "Remove");
		}else {
			menu.add(0, CONTEXT_REMOVE, 0, "Remove");
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) 
	{
		Log.d(TAG, "ListTag = " + mListTag);
		
		boolean consumed = false; 
		// The sound tab handles only Remove, and the mix tab handles Edit and Remove below;
		// unmatched ids return false.
		if (mListTag.equalsIgnoreCase("SoundTab"))
		{
			AdapterView.AdapterContextMenuInfo contextAdapter = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    	
	    	SoundInfoAdapter sadapter = (SoundInfoAdapter)getListView().getAdapter();
	    	// The context menu position indexes the current adapter, so this is the long-pressed
	    	// row.
	    	SoundScene scene = (SoundScene)sadapter.getItem(contextAdapter.position);
	    	
			switch (item.getItemId()) 
			{
				case CONTEXT_REMOVE:
				{
					// The first visible position and its pixel top offset are captured before
					// removal and restored after the adapter is replaced, so the list stays where
					// the user was.
					int visiblePos = getListView().getFirstVisiblePosition();
					View firstView = getListView().getChildAt(0);
					int offset = 0;
					if (firstView != null)
						offset = firstView.getTop();
					
					stopAndRemoveScene(scene);
					refreshAdapter();
					
					getListView().setSelectionFromTop(visiblePos, offset);
					
					consumed = true;
					break;
				}
	    	}
		}else if (mListTag.equalsIgnoreCase("MixTab"))
		{
			AdapterView.AdapterContextMenuInfo contextAdapter = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();	    	
	    	MixSceneAdapter sadapter = (MixSceneAdapter)getListView().getAdapter();
	    	SoundScene scene = (SoundScene)sadapter.getItem(contextAdapter.position);
			
			switch (item.getItemId()) 
			{				
				case CONTEXT_EDIT_MIX:
				{
					// Editing a mix first makes it play. From another list, the code switches to
					// mixes and plays it; within mixes, it plays only if the mix is not already
					// the current scene and playing.
					if (!MainDefs.activeList.equalsIgnoreCase("mixes"))
					{
						mController.setActiveList("mixes");
				    	mController.setCurrentSound(contextAdapter.position);
				        mController.playSound();
					}else{
						int currentSound = mController.getCurrentSound();
						SoundScene[] scenes = MainDefs.getScenesForList("mixes");
						SoundScene currentScene = scenes[currentSound];
						
						// Same scene and already playing: playback is left untouched.
						if (currentScene.equals(scene) && mController.isPlaying())
						{
						}else{							
					    	mController.setCurrentSound(contextAdapter.position);
					    	mController.playSound();
						}
					}
					
					CatalogFragmentActivity activity = (CatalogFragmentActivity)getActivity();
					// The settings screen opens in every case, whether or not playback changed.
					activity.showMixSettings(scene);
					
					consumed = true;
					break;
				}
				
				case CONTEXT_REMOVE_MIX:
				{
					// The same scroll capture and restore as for single sounds.
					int visiblePos = getListView().getFirstVisiblePosition();
					View firstView = getListView().getChildAt(0);
					int offset = 0;
					if (firstView != null)
						offset = firstView.getTop();
					
					stopAndRemoveScene(scene);
					refreshAdapter();
					
					getListView().setSelectionFromTop(visiblePos, offset);
					
					consumed = true;
						
					break;
				}
			}
		}

		return consumed;
	}
	

	/**
	 * Playback stops first only when the removed scene is the one playing, from either the tab's
	 * own list or favorites. The scene is then removed through MainDefs and the tab's stored index
	 * is stepped back by one; for example, a stored 0 becomes -1, which setCurrentSoundForList
	 * wraps to the last scene.
	 */
	public void stopAndRemoveScene(SoundScene scene)
	{
		if (mListTag.equalsIgnoreCase("MixTab"))
		{
			if (mController.isPlaying() && 
					( MainDefs.activeList.equalsIgnoreCase("mixes") || MainDefs.activeList.equalsIgnoreCase("favorites")))
			{
				int currentIndex = mController.getCurrentSound();

				// The playing scene is looked up in the active list, because the Controller index
				// refers to that list.
				SoundScene[] mixScenes = MainDefs.getScenesForList(MainDefs.activeList);
				SoundScene playingScene = mixScenes[currentIndex];
				if (playingScene.equals(scene))
				{
					mController.stopSound();
					mController.setCurrentSound(0);
				}
			}
						
			MainDefs.removeScene(getActivity(), scene);
			
			int index = mController.getCurrentSoundForList("mixes");
			mController.setCurrentSoundForList(index - 1, "mixes");
			
			refreshAdapter();
		}else if (mListTag.equalsIgnoreCase("SoundTab"))
		{
			if (mController.isPlaying() && 
					( MainDefs.activeList.equalsIgnoreCase("sounds") || MainDefs.activeList.equalsIgnoreCase("favorites")))
			{
				int currentIndex = mController.getCurrentSound();

				SoundScene[] mixScenes = MainDefs.getScenesForList(MainDefs.activeList);
				SoundScene playingScene = mixScenes[currentIndex];
				if (playingScene.equals(scene))
				{
					mController.stopSound();
					mController.setCurrentSound(0);
				}
			}
						
			MainDefs.removeScene(getActivity(), scene);
			
			int index = mController.getCurrentSoundForList("sounds");
			mController.setCurrentSoundForList(index - 1, "sounds");
			
			refreshAdapter();
		}
	}
	
}
