/*
 * Lets the user pick sounds and mixes from two sectioned lists and appends new scenes built from
 * them to the engine's "playlist" list. reloadLists builds one outer SoundListAdapter with a
 * sounds section and a mixes section, then refills both from the engine. A selection listener
 * shared by both inner adapters keeps selectedScenes in step with what is checked. Row taps and
 * item actions both toggle selection in the matching inner adapter and refresh the outer list. The
 * Done item commits the selection and navigates back, or shows ErrorDialogFragment when nothing is
 * picked.
 */
package com.zenvira.whitenoise.app.catalog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import com.zenvira.library.helpers.NavHelper;
import com.zenvira.whitenoise.app.shared.BaseSceneAdapter;
import com.zenvira.whitenoise.app.shared.SceneListAdapter;
import com.zenvira.whitenoise.app.shared.SoundListAdapter;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import res.app.main.values.Ids;
import res.app.main.values.Layouts;
import res.app.main.values.Menus;
import res.app.main.values.Strings;

import java.util.ArrayList;
import java.util.List;

public class PlaylistCreateFragment extends ListFragment
{
	private SoundListAdapter listAdapter;
	private SceneListAdapter soundsAdapter;
	private SceneListAdapter mixesAdapter;

	/**
	 * Scenes currently checked across both sections; the list outlives reloadLists and is emptied
	 * only after a successful Done.
	 */
	private ArrayList<SoundScene> selectedScenes;

	public PlaylistCreateFragment()
	{
		selectedScenes = new ArrayList<>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drops items already in the menu so only the playlist-create actions are shown.
		menu.clear();
		inflater.inflate(Menus.playlistCreate, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(Layouts.playlistCreateFragment, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == Ids.actionDone) {
			if(selectedScenes.size() > 0) {

				// A new SoundScene built from each selection gets the play length of 10 * 60 =
				// 600, not the listed scene itself, and each is added to the "playlist" list in
				// selection order.
				WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
				for(SoundScene scene : selectedScenes) {
					SoundScene newScene = new SoundScene(scene);
					newScene.setPlayLength(10 * 60); // Ten minutes per scene by default
					engine.addScene(newScene, "playlist");
				}
				// Emptied before navigating back so a later Done on this instance cannot add the
				// same scenes again.
				selectedScenes.clear();

				NavHelper.popBack(NavHelper.findNavController(getView()));

			}
			else {
				// With nothing selected the screen stays open and the dialog shows the
				// no-selection title and message.
				ErrorDialogFragment dlg = new ErrorDialogFragment();

				Bundle args = new Bundle();
				args.putString("error_message", getString(Strings.playlistNoSelectionMessage));
				args.putString("error_title", getString(Strings.playlistNoSelectionTitle));

				dlg.setArguments(args);
				dlg.show(getChildFragmentManager(), "PlaylistError");
			}

			return true;
		}

		return false;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reload the lists
		reloadLists();

		// Attached after reloadLists has set the outer adapter, and set again on each start,
		// replacing the previous listener.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each section is preceded by a header row
				if(position > soundsAdapter.getCount()) {
					// The arithmetic counts one header per section: with 3 sounds, row 0 is the
					// sounds header and rows 1–3 are sounds (row 2 gives sound index 1). Row 4 is
					// the mixes header, and row 5 gives mix index 5 − 3 − 2 = 0.
					int correctedPosition = position - soundsAdapter.getCount() - 2;
					mixesAdapter.toggleSelection(correctedPosition);
				}
				else {
					soundsAdapter.toggleSelection(position - 1);
				}

				((SoundListAdapter)parent.getAdapter()).notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void reloadLists()
	{
		// getListView is used below, so without a view (before onCreateView or after it is
		// destroyed) the call does nothing.
		View v = getView();
		if(v == null) return;

		// Adapters and listeners are built only once; later calls only refresh the scene data
		// further down.
		if(listAdapter == null || soundsAdapter == null || mixesAdapter == null) {

			SceneListAdapter.OnSelectionChangedListener sceneListener = new SceneListAdapter.OnSelectionChangedListener()
			{
				@Override
				public void onSelectionChanged(SoundScene scene, boolean isSelected)
				{
					if(isSelected == true) {
						// The contains check keeps a scene from being listed twice when it is
						// selected again.
						if(selectedScenes.contains(scene)==false)
							selectedScenes.add(scene);
					}
					else {
						selectedScenes.remove(scene);
					}
				}
			};

			BaseSceneAdapter.OnItemActionListener adapterListener = new BaseSceneAdapter.OnItemActionListener() {
				@Override
				public void onItemAction(Adapter adapter, int position)
				{
					// Identity comparison tells which section raised the action; the position is
					// used unchanged as an index into that inner adapter.
					if(adapter == soundsAdapter) {
						soundsAdapter.toggleSelection(position);
					}
					else if(adapter == mixesAdapter) {
						mixesAdapter.toggleSelection(position);
					}

					// The outer adapter is notified so its rows redraw the changed selection.
					ListView listView = getListView();
					if(listView != null) {
						((SoundListAdapter)listView.getAdapter()).notifyDataSetChanged();
					}
				}
			};

			listAdapter = new SoundListAdapter(getActivity());

			soundsAdapter = new SceneListAdapter(getActivity());
			soundsAdapter.setSelectionListener(sceneListener);
			soundsAdapter.setItemActionListener(adapterListener);

			mixesAdapter = new SceneListAdapter(getActivity());
			mixesAdapter.setSelectionListener(sceneListener);
			mixesAdapter.setItemActionListener(adapterListener);

			String soundHeader = getString(Strings.sounds);
			String mixHeader = getString(Strings.mixes);

			// Section order sets the row layout the click arithmetic assumes: the sounds header
			// and rows first, then the mixes.
			listAdapter.addSection(soundHeader, soundsAdapter);
			listAdapter.addSection(mixHeader, mixesAdapter);

			getListView().setAdapter(listAdapter);
		}

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

		// Scenes are fetched from the engine's "sounds" and "mixes" lists on every call, so coming
		// back to the screen shows current data.
		List<SoundScene> sounds = engine.getScenesForList("sounds");
		List<SoundScene> mixes = engine.getScenesForList("mixes");

		soundsAdapter.setScenes(sounds);
		mixesAdapter.setScenes(mixes);

		listAdapter.notifyDataSetChanged();
	}

	public static class ErrorDialogFragment extends DialogFragment
	{
		private String errorMessage = "";
		private String errorTitle = "";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Arguments are read each time the dialog is created, so a recreated dialog shows the
			// same text.
			Bundle args = getArguments();
			if(args != null) {
				errorMessage = args.getString("error_message");
				errorTitle = args.getString("error_title");
			}

			// A missing or empty message makes both title and message fall back to generic
			// playlist strings, replacing any title passed in.
			if(errorMessage == null || errorMessage.length() == 0) {
				errorTitle = getString(Strings.playlist);
				errorMessage = getString(Strings.playlistErrorMessage);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(errorTitle);
			builder.setMessage(errorMessage);
			// With a null listener the OK button only dismisses the dialog.
			builder.setPositiveButton(Strings.ok, null);

			return builder.create();
		}
	}
}
