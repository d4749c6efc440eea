/*
 * Feeds a list of sound scenes for building a mix, where each row shows a label, thumbnail,
 * description and checkbox. A map keyed by scene holds the checked state. Toggling by position or
 * setting a scene directly updates the map, informs the optional listener and then redraws the
 * list.
 */
package com.zenvira.whitenoise.lite;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvira.library.SoundInfoUtils;
import com.zenvira.library.SoundScene;

import java.util.HashMap;
import java.util.Map;

public class MixCreateAdapter extends BaseAdapter 
{
	public static final String TAG = "MixCreateAdapter";
	
	private SoundScene[] mSounds;
	private Map<SoundScene, Boolean> mCheckedMap;
	private Context mContext;
	private LayoutInflater mInflater;
	private MixCreateListener mListener;
	
	public interface MixCreateListener
	{
		public void soundInfoSelectionChanged(SoundScene info, boolean selected);
	}
	
	public MixCreateAdapter(Context ctx, SoundScene[] soundList)
	{
		mContext = ctx;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null list becomes empty. Every scene starts unchecked, so map lookups for listed
		// scenes always find a value. Lookups depend on SoundScene's equals and hashCode.
		mSounds = soundList;
		if (mSounds == null)
			mSounds = new SoundScene[0];		
		mCheckedMap = new HashMap<SoundScene, Boolean>();
		for (SoundScene info : mSounds)
			mCheckedMap.put(info, false);
	}
	
	public void setMixCreateListener(MixCreateListener listener)
	{
		mListener = listener;
	}
	
	public void toggleCheckedForSoundAtPos(int pos)
	{
		// Indexes mSounds directly, so pos must be in 0..getCount()-1.
		SoundScene info = mSounds[pos];
		boolean isChecked = mCheckedMap.get(info);
		if (isChecked)
			isChecked = false;
		else
			isChecked = true;
		mCheckedMap.put(info, isChecked);
		notifySelectionChanged(info, isChecked);
		notifyDataSetChanged();
	}
	
	public void setSoundInfoSelected(SoundScene scene, boolean selected)
	{
		// A scene not in the list is still stored in the map, but it never shows, because rows
		// come only from mSounds.
		mCheckedMap.put(scene, selected);
		notifySelectionChanged(scene, selected);
		notifyDataSetChanged();
	}
	
	public int getCount() 
	{
		return mSounds.length;
	}

	public Object getItem(int pos)
	{
		return mSounds[pos];
	}

	public long getItemId(int pos)
	{
		return pos;
	}
	
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		// Recycled rows are reused, and every text, visibility and checkbox state is set below so
		// that no value from an earlier position remains.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.mix_create_row, null);
		
        SoundScene currentInfo = mSounds[pos];
        
		TextView tv = (TextView)convertView.findViewById(R.id.MixCreate_Row_SoundLabel);
		tv.setText(currentInfo.getLabel());
		tv.setVisibility(View.VISIBLE);
		
		ImageView thumb = (ImageView)convertView.findViewById(R.id.MixCreate_Row_Thumb);
		thumb.setVisibility(View.VISIBLE);

		BitmapDrawable bm = SoundInfoUtils.getThumbnailDrawableForScene(mContext, currentInfo);
		// With no thumbnail available for the scene, the row falls back to the white-noise
		// drawable.
		if (bm != null)
			thumb.setImageDrawable(bm);
		else
			thumb.setImageResource(R.drawable.noise_white);
		
		TextView dTv = (TextView)convertView.findViewById(R.id.MixCreate_Row_DescLabel);
		dTv.setVisibility(View.VISIBLE);						
		// A null or empty description shows the label instead.
		if (currentInfo.getDescription() == null)
			dTv.setText(currentInfo.getLabel());
		else if (currentInfo.getDescription().length() <= 0)
			dTv.setText(currentInfo.getLabel());
		else
			dTv.setText(currentInfo.getDescription());
		
		CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.MixCreate_Row_CheckBox);
		// The row position is stored as the checkbox tag for whatever handles its clicks.
		checkBox.setTag(pos);
		checkBox.setVisibility(View.VISIBLE);
		boolean isChecked = mCheckedMap.get(currentInfo);
		checkBox.setChecked(isChecked);

		return convertView;
	}
	
	private void notifySelectionChanged(SoundScene scene, boolean isSelected)
	{
		if (mListener != null)
			mListener.soundInfoSelectionChanged(scene, isSelected);
	}
}
