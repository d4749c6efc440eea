/*
 * Shows one row per mix property for a single SoundInfo, each row a label and a SeekBar. getView
 * converts the sound's current volume, x or pitch into a progress value from 0 to 100 and tags the
 * bar with the property name. When the user drags a bar, the row's listener converts the progress
 * back, writes it straight into the shared SoundInfo and forwards it to any registered
 * MixPropertyChangeListener.
 */
package com.zenvira.whitenoisebase.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.whitenoisebase.R;
import com.zenvira.whitenoise.library.database.model.SoundInfo;

public class MixSettingsAdapter extends BaseAdapter {	
	/**
	 * Receives the property name, the changed sound and the new value, after the value has already
	 * been written into the sound.
	 */
	public interface MixPropertyChangeListener {
		public void mixPropertyChanged(String property, SoundInfo sound, float value);
	};
	
	public static final String TAG = "MixSettingsAdapter";
	/**
	 * The row order comes from this array, and getView and the bar listener match against these
	 * exact strings, so renaming an entry stops its row from reading or updating the sound.
	 */
	public static final String[] MIX_PROPERTIES = {"Volume", "Balance", "Pitch"};
	
	private SoundInfo mSound;
	private LayoutInflater mInflater;
	private MixPropertyChangeListener mListener;
	public MixSettingsAdapter(Context ctx, SoundInfo sound) {
		mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSound = sound;
	}
	
	public void setPropertyChangeListener(MixPropertyChangeListener listener) {
		mListener = listener;
	}
	
	@Override
	public int getCount() {
		return MIX_PROPERTIES.length;
	}

	@Override
	public Object getItem(int pos) {
		return MIX_PROPERTIES[pos];
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View oldView, ViewGroup vg) {
		View result = oldView;
		// A recycled row keeps its old label, bar and listener, so every field below is set again
		// on each bind.
		if( oldView == null ) {
			result = mInflater.inflate(R.layout.mix_settings_row, vg, false);
		}

		String property = MIX_PROPERTIES[pos];
				
		TextView tv = result.findViewById(R.id.MixSettingLabel);
		tv.setText(property);
		
		SeekBar sb = result.findViewById(R.id.MixSettingSeekBar);
		sb.setMax(100);
			
		if( property.equals("Volume") ) {
			float value = mSound.volume;
			// Volume 0.0 to 1.0 maps directly, so 0.75 gives 75; the cast truncates, so 0.257
			// gives 25.
			int progress = (int)(value * 100.0f);
			sb.setProgress(progress);
			sb.setTag(property);
		} else if( property.equals("Balance") ) {
			float value = mSound.x;
			// Maps -1.0 to 1.0 onto 0 to 100 with 50 as centre, so x = 0.5 gives 25 + 50 = 75;
			// pitch uses the same mapping.
			int progress = ((int)((value * 100.0f) / 2.0f)) + 50;
			sb.setTag(property);
			sb.setProgress(progress);
		} else if( property.equals("Pitch") ) {
			float value = mSound.pitch;
			int progress = ((int) ((value * 100.0f) / 2.0f)) + 50;
			sb.setProgress(progress);
			sb.setTag(property);
		}
		
		// Setting a new listener replaces the one left on a recycled bar, so each bar only updates
		// its current row's property.
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar sb) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar sb) {
			}
			
			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				// setProgress calls in getView also reach this method, with fromUser false, so
				// this check keeps them from writing back or notifying.
				if( fromUser ) {					
					// The property is read from the tag rather than from pos, which matches the
					// row's current binding.
					final String property = (String)sb.getTag();
					if( property.equals("Volume")) {
						float value = progress / 100.0f;
						mSound.volume = value;
						notifyPropertyChanged(property, mSound, value);
					} else if( property.equals("Balance") ) {
						// Inverse of the mapping in getView: progress 75 gives (25 / 100) * 2 =
						// 0.5.
						float value = (((float)(progress - 50) / 100.0f)) * 2.0f;
						mSound.x = value;
						notifyPropertyChanged(property, mSound, value);
					} else if( property.equals("Pitch") ) {
						float value = (((float)(progress - 50) / 100.0f)) * 2.0f;
						mSound.pitch = value;
						notifyPropertyChanged(property, mSound, value);
					}
				}
				
			}
		});
		
		return result;
	}
	
	/**
	 * With no listener set, the sound is still changed but nobody is told.
	 */
	public void notifyPropertyChanged(String property, SoundInfo sound, float valueChanged) {
		if( mListener != null ) {
			mListener.mixPropertyChanged(property, sound, valueChanged);
		}
	}

}
