/*
 * Feeds a list of sound scenes into a ListView, one row per scene with label, thumbnail,
 * description and a favorite checkbox. Both arrays are loaded from MainDefs lists when the adapter
 * is built. The favorites array is loaded again after each checkbox change, so rows bound later
 * see the new state. Checking or unchecking a row's box updates the scene, then the stored
 * "favorites" list, then the registered FavoriteChangeListener.
 */
package com.zenvira.whitenoise.lite;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvira.library.SoundInfoUtils;
import com.zenvira.library.SoundScene;

public class SoundInfoAdapter extends BaseAdapter {

	/**
	 * Called after the stored favorites list has been updated, with the scene and its new checked
	 * state.
	 */
	public interface FavoriteChangeListener {
		public void favoriteDidChange(SoundScene atinfo, boolean fav);
	}

	/**
	 * Source of the rows: its length is the row count, and each checkbox's tag is an index into
	 * it.
	 */
	private SoundScene mSounds[];
	/**
	 * Each row's scene is compared with equals against every entry here to set its checkbox. When
	 * this is null, setChecked is skipped and a recycled box keeps its earlier state.
	 */
	private SoundScene mFavorites[];
	/**
	 * The inflater belongs to this adapter and uses the context it was created with.
	 */
	private LayoutInflater mInflater = null;
	private Context mContext;
	private FavoriteChangeListener mListener;

	public SoundInfoAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSounds = MainDefs.getScenesForList("sounds");
		mFavorites = MainDefs.getScenesForList("favorites");
	}

	public void setFavoriteChangeListener(FavoriteChangeListener listener) {
		mListener = listener;
	}

	public int getCount() {
		return mSounds.length;
	}

	public SoundScene getItem(int position) {
		// Returns null instead of throwing for positions past the last scene.
		if (position >= mSounds.length) { return null; }
		return mSounds[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null)
			convertView = mInflater.inflate(R.layout.catalog_list_row, null);

		// A position past the last scene is drawn as a store entry with fixed text and icon, and
		// its favorite box is hidden.
		if (position >= mSounds.length) {
			TextView tv = (TextView)convertView.findViewById(R.id.Catalog_List_SoundLabel);
			tv.setVisibility(View.VISIBLE);
			tv.setText("Download Free Sounds");

			TextView dTv = (TextView)convertView.findViewById(R.id.Catalog_List_DescLabel);
			dTv.setVisibility(View.VISIBLE);
			dTv.setText("Visit the White Noise Market");

			ImageView thumb = (ImageView)convertView.findViewById(R.id.Catalog_List_Thumb);
			thumb.setVisibility(View.VISIBLE);
			thumb.setImageResource(R.drawable.ic_storeaction);

			CheckBox favoritesBox = (CheckBox)convertView.findViewById(R.id.Catalog_List_FavoriteBox);
			favoritesBox.setVisibility(View.INVISIBLE);

		} else {

			// Get the current sound scene
			SoundScene currentInfo = mSounds[position];

			TextView tv = (TextView)convertView.findViewById(R.id.Catalog_List_SoundLabel);
			tv.setText(currentInfo.getLabel());
			tv.setVisibility(View.VISIBLE);

			ImageView thumb = (ImageView)convertView.findViewById(R.id.Catalog_List_Thumb);
			thumb.setVisibility(View.VISIBLE);

			// Falls back to the noise_white resource when no thumbnail drawable is returned for
			// the scene.
			BitmapDrawable bm = SoundInfoUtils.getThumbnailDrawableForScene(mInflater.getContext(), currentInfo);
			if (bm != null) {
				thumb.setImageDrawable(bm);
			} else {
				thumb.setImageResource(R.drawable.noise_white);
			}

			TextView dTv = (TextView)convertView.findViewById(R.id.Catalog_List_DescLabel);
			dTv.setVisibility(View.VISIBLE);

			// A null or empty description shows the label instead, so the second line then repeats
			// the first.
			if (currentInfo.getDescription() == null) {
				dTv.setText(currentInfo.getLabel());
			} else {
				if (currentInfo.getDescription().length() <= 0) {
					dTv.setText(currentInfo.getLabel());
				} else {
					dTv.setText(currentInfo.getDescription());
				}
			}

			CheckBox favoritesBox = (CheckBox)convertView.findViewById(R.id.Catalog_List_FavoriteBox);
			// The tag carries the position, so the listener can find the scene for whichever row
			// this recycled box now shows.
			favoritesBox.setTag((Integer)position);
			favoritesBox.setVisibility(View.VISIBLE);
			// Cleared before setChecked, so restoring a recycled row's state does not fire the
			// previous row's listener and rewrite the favorites.
			favoritesBox.setOnCheckedChangeListener(null);

			if (mFavorites != null) {
				SoundScene soundScene = mSounds[position];
				boolean containsScene = false;

				for (int i=0; i<mFavorites.length; i++) {
					SoundScene favoriteScene = mFavorites[i];
					if (favoriteScene.equals(soundScene)) {
						containsScene = true;
						break;
					}
				}
				favoritesBox.setChecked(containsScene);
			}

			favoritesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int pos = (Integer)buttonView.getTag();
					SoundScene scene = mSounds[pos];

					if (isChecked == true) {
						scene.setFavorite(true);
						MainDefs.removeSceneFromList(mContext, "favorites", scene);
						MainDefs.addSceneToList(mContext, "favorites", scene);
					} else {
						scene.setFavorite(false);
						MainDefs.removeSceneFromList(mContext, "favorites", scene);
					}

					// Loaded again so the equality check in getView reflects this change when rows
					// are rebound.
					mFavorites = MainDefs.getScenesForList("favorites");

					if (mListener != null) {
						mListener.favoriteDidChange(scene, isChecked);
					}
				}
			});
		}

		return convertView;
	}


}
