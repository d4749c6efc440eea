/*
 * Backs a list of scenes, each row showing a label, thumbnail, description and favorite checkbox,
 * optionally followed by one trailing "Add Mix" row. A snapshot of the "favorites" list, taken in
 * the constructor, sets each checkbox's initial state. Toggling a checkbox updates the scene's
 * flag, rewrites the favorites list through MainDefs, re-reads the snapshot and then notifies the
 * FavoriteChangeListener if one is set.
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

/**
 * Represents an adapter which builds views for a list of scenes and favorites.
 */
public class MixSceneAdapter extends BaseAdapter {
    private Context mContext;
    private FavoriteChangeListener mListener;
    /**
     * Never null after construction; a null argument becomes an empty array.
     */
    private SoundScene[] mScenes;
    /**
     * Snapshot of the favorites list, re-read after every checkbox toggle; when it is null,
     * getView does not set the checkbox state.
     */
    private SoundScene[] mFavorites;
    private LayoutInflater mInflater;
    /**
     * True by default; adds one row after the end of mScenes.
     */
    private boolean mShowAddMix;

    /**
     * Creates an instance of the adapter with the specified sound scene array.
     * @param context Context of the application.
     * @param scenes Array of sound scenes.
     */
    public MixSceneAdapter(Context context, SoundScene[] scenes) {
        mContext = context;
        mScenes = scenes;
        if (mScenes == null) {
            mScenes = new SoundScene[0];
        }

        mFavorites = MainDefs.getScenesForList("favorites");

        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mShowAddMix = true;
    }

    /**
     * Interface definition for a callback to be invoked when a favorite is added or removed
     * from the list.
     */
    public interface FavoriteChangeListener {
        void favoriteDidChange(SoundScene scene, boolean isFavorite);
    }

    /**
     * Sets the listener for when a favorite is added or removed.
     * @param listener FavoriteChangeListener to notify.
     */
    public void setFavoriteChangeListener(FavoriteChangeListener listener) {
        mListener = listener;
    }

    /**
     * Sets a boolean indicating if an option should be shown for adding a new mix.
     * @param showAddMix flag indicating if Add Mix option should be shown.
     */
    public void setShowAddMix(boolean showAddMix) {
        mShowAddMix = showAddMix;
        // The row count changes, so the list has to be told to redraw.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: three scenes with the Add Mix row shown give a count of 4, and position 3 is
        // that row.
        int size = mScenes.length;
        if (mShowAddMix) {
            size += 1;
        }
        return size;
    }

    @Override
    public Object getItem(int pos) {
        // The Add Mix row has no scene behind it, so callers get null for it.
        if (pos >= mScenes.length) {
            return null;
        }
        return mScenes[pos];
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent; both kinds of row share this layout, so a recycled view
            // may come from either kind.
            convertView = mInflater.inflate(R.layout.catalog_list_row, null);
        }

        // Both branches set the visibility of every child because a recycled row may have been set
        // up as the other kind.
        if (pos >= mScenes.length) {
            TextView tv = (TextView) convertView.findViewById(R.id.Catalog_List_SoundLabel);
            tv.setVisibility(View.VISIBLE);
            tv.setText("Add Mix");
            TextView dTv = (TextView) convertView.findViewById(R.id.Catalog_List_DescLabel);
            dTv.setVisibility(View.GONE);
            ImageView thumb = (ImageView) convertView.findViewById(R.id.Catalog_List_Thumb);
            thumb.setVisibility(View.INVISIBLE);
            CheckBox favoritesBox = (CheckBox) convertView.findViewById(R.id.Catalog_List_FavoriteBox);
            favoritesBox.setVisibility(View.INVISIBLE);
        } else {
            SoundScene currentInfo = mScenes[pos];

            TextView tv = (TextView) convertView.findViewById(R.id.Catalog_List_SoundLabel);
            tv.setText(currentInfo.getLabel());
            tv.setVisibility(View.VISIBLE);
            ImageView thumb = (ImageView) convertView.findViewById(R.id.Catalog_List_Thumb);
            thumb.setVisibility(View.VISIBLE);
            // A built-in drawable is used when no thumbnail is available.
            BitmapDrawable bm = SoundInfoUtils.getThumbnailDrawableForScene(mContext, currentInfo);
            if (bm != null) {
                thumb.setImageDrawable(bm);
            } else {
                thumb.setImageResource(R.drawable.noise_white);
            }
            TextView dTv = (TextView) convertView.findViewById(R.id.Catalog_List_DescLabel);
            dTv.setVisibility(View.VISIBLE);
            // A null or empty description falls back to the label, so the second line repeats the
            // label.
            if (currentInfo.getDescription() == null) {
                dTv.setText(currentInfo.getLabel());
            } else if (currentInfo.getDescription().length() <= 0) {
                dTv.setText(currentInfo.getLabel());
            } else {
                dTv.setText(currentInfo.getDescription());
            }
            CheckBox favoritesBox = (CheckBox) convertView.findViewById(R.id.Catalog_List_FavoriteBox);
            // The position is stored on the checkbox and read back in the listener, so the
            // callback follows the row's current binding.
            favoritesBox.setTag(pos);
            favoritesBox.setVisibility(View.VISIBLE);
            // The old listener is detached before setChecked; otherwise restoring a recycled row's
            // state would fire it and write to the favorites list.
            favoritesBox.setOnCheckedChangeListener(null);

            if (mFavorites != null) {
                SoundScene soundScene = mScenes[pos];

                boolean containsScene = false;
                // Linear scan using SoundScene.equals; the box is checked only when a matching
                // favorite is found.
                for (int i = 0; i < mFavorites.length; i++) {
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
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    int pos = (Integer)button.getTag();
                    SoundScene scene = mScenes[pos];
                    if (isChecked) {
                        // Favorite it
                        scene.setFavorite(true);
                        // Removing first means checking a scene that is already listed does not
                        // add a second entry for it.
                        MainDefs.removeSceneFromList(mContext, "favorites", scene);
                        MainDefs.addSceneToList(mContext, "favorites", scene);
                    } else {
                        // Unfavorite it
                        scene.setFavorite(false);
                        MainDefs.removeSceneFromList(mContext, "favorites", scene);
                    }

                    // Refreshed so that rows bound later by getView show the new favorites state.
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
