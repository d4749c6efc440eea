/*
 * Lets the user pick sounds for a mix: each row shows a scene's label, thumbnail and a checkbox
 * whose state comes from a map keyed by scene uid. The constructor puts every listed uid in as
 * unchecked. setSelectedSounds marks earlier picks without notifying anyone, while
 * toggleCheckedForSoundAtPos and setSoundInfoSelected update the map, report to MixCreateListener
 * and then refresh the list. Because the key is the uid, scenes sharing a uid share one checked
 * state.
 */
package com.zenvira.whitenoisebase.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvira.whitenoisebase.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MixCreateAdapter extends BaseAdapter {
    public static final String TAG = "MixCreateAdapter";

    /**
     * Checked state per scene uid; the row checkboxes only mirror it, so it is the source of truth
     * for selection.
     */
    private Map<String,Boolean> mCheckedMap;
    private SoundScene[] mSounds;
    private LayoutInflater mInflater;
    private MixCreateListener mListener;
    private Context mContext;

    public interface MixCreateListener {
        void soundInfoSelectionChanged(SoundScene scene, boolean isSelected);
    }

    public MixCreateAdapter(Context ctx,SoundScene[] soundList) {
        mContext = ctx;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mSounds = soundList;
        if(mSounds == null) {
            mSounds = new SoundScene[0];
        }

        mCheckedMap = new HashMap<String, Boolean>();
        for(SoundScene info : mSounds) {
            mCheckedMap.put(info.uid,false);
        }
    }

    public void setMixCreateListener(MixCreateListener listener) {
        mListener = listener;
    }

    /**
     * Each SoundInfo is wrapped in a SoundScene only to get its uid; neither the listener nor
     * notifyDataSetChanged is called, so call this before the list shows or refresh afterwards.
     */
    public void setSelectedSounds(List<SoundInfo> selected) {
        for(SoundInfo info:selected) {
            SoundScene scene = new SoundScene(info);
            mCheckedMap.put(scene.uid,true);
        }
    }

    /**
     * Flips the stored state of the scene at this position and then reports it the same way
     * setSoundInfoSelected does.
     */
    public void toggleCheckedForSoundAtPos(int pos) {
        SoundScene info = mSounds[pos];
        Boolean isChecked = mCheckedMap.get(info.uid);

        if(isChecked == false) {
            isChecked = true;
        } else {
            isChecked = false;
        }

        mCheckedMap.put(info.uid,isChecked);
        // The listener hears of the change before the list is asked to redraw.
        notifySelectionChanged(info, isChecked);
        notifyDataSetChanged();
    }

    public void setSoundInfoSelected(SoundScene scene, boolean selected) {
        mCheckedMap.put(scene.uid,selected);
        notifySelectionChanged(scene, selected);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSounds.length;
    }

    @Override
    public Object getItem(int pos) {
        return mSounds[pos];
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.mix_create_row,null);
        }

        SoundScene currentInfo = mSounds[pos];

        TextView tv = convertView.findViewById(R.id.MixCreate_Row_SoundLabel);
        tv.setText(currentInfo.label());
        tv.setVisibility(View.VISIBLE);

        ImageView thumb = convertView.findViewById(R.id.MixCreate_Row_Thumb);
        thumb.setVisibility(View.VISIBLE);

        BitmapDrawable bm = SoundInfoUtils.getThumbnailDrawableForScene(mContext,currentInfo);
        if(bm != null) {
            thumb.setImageDrawable(bm);
        } else {
            thumb.setImageResource(R.drawable.default_thumb);
        }

        TextView dTv = convertView.findViewById(R.id.MixCreate_Row_DescLabel);
        dTv.setVisibility(View.GONE);
        // The description view is filled but kept hidden; its text falls back to the label when
        // the description is null or empty.
        String desc = null;
        if(currentInfo.description == null) {
            desc = currentInfo.label();
        } else {
            if(currentInfo.description.length() <= 0) {
                desc = currentInfo.label();
            } else {
                desc = currentInfo.description;
            }
        }
        dTv.setText(desc);

        CheckBox checkBox = convertView.findViewById(R.id.MixCreate_Row_CheckBox);
        // The tag records the position for code that reads the checkbox later; the state shown
        // comes from the map, not the view.
        checkBox.setTag(pos);
        checkBox.setVisibility(View.VISIBLE);

        // Unboxing needs a map entry for this uid, which the constructor adds for every scene in
        // the array.
        boolean isChecked = mCheckedMap.get(currentInfo.uid);
        checkBox.setChecked(isChecked);

        return convertView;
    }

    /**
     * Called after the map is updated, so a listener reading the selection sees the new state.
     */
    private void notifySelectionChanged(SoundScene scene, boolean isSelected) {
        if(mListener != null) {
            mListener.soundInfoSelectionChanged(scene,isSelected);
        }
    }


}
