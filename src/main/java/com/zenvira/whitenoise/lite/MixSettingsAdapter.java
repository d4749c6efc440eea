package com.zenvira.whitenoise.lite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.library.SoundInfo;

/**
 * Represents the adapter used to show mix settings for a particular sound.
 */
public class MixSettingsAdapter extends BaseAdapter {

    public static final String TAG = "MixSettingsAdapter";
    /**
     * Row order of the settings list. The names are also the seek bar tags compared in getView and
     * the listener.
     */
    public static final String[] MIX_PROPERTIES = {"Volume", "Balance", "Pitch"};

    private SoundInfo mSound;
    private MixPropertyChangeListener mListener;
    private LayoutInflater mInflater;

    /**
     * Creates an instance of the adapter with the specified context and sound.
     * @param ctx Context of the application.
     * @param info SoundInfo instance to represent in the adapter.
     */
    public MixSettingsAdapter(Context ctx, SoundInfo info) {
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSound = info;
    }

    /**
     * Interface definition for a callback to be invoked when a settings value is changed.
     */
    public interface MixPropertyChangeListener {
        void mixPropertyChanged(String property, SoundInfo sound, float value);
    }

    /**
     * Sets the MixPropertyChangeListener for the adapter.
     *
     * @param listener MixPropertyChangeListener to notify.
     */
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
    public View getView(int pos, View convertView, ViewGroup vg) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.mix_settings_row, vg, false);
        }

        String property = MIX_PROPERTIES[pos];
        TextView tv = (TextView)convertView.findViewById(R.id.MixSettingLabel);
        tv.setText(property);

        SeekBar sb = (SeekBar)convertView.findViewById(R.id.MixSettingSeekBar);
        // Every property maps onto a 0 to 100 seek bar.
        sb.setMax(100);
        if (property.equals("Volume")) {
            float volume = mSound.getVolume();
            // Volume 0 to 1 maps onto 0 to 100. For example, 0.75 gives 75.
            int progress = (int)(volume * 100.0f);
            sb.setProgress(progress);
            sb.setTag(property);
        } else if (property.equals("Balance")) {
            float balance = mSound.getXPos();
            // Balance -1 to 1 maps onto 0 to 100 with 0 at the middle. For example, -0.5 gives -25
            // + 50 = 25.
            int progress = (int)((balance * 100.0f) / 2.0f) + 50;
            sb.setTag(property);
            sb.setProgress(progress);
        } else if (property.equals("Pitch")) {
            float pitch = mSound.getPitch();
            int progress = (int)((pitch * 100.0f) / 2.0f) + 50;
            sb.setProgress(progress);
            sb.setTag(property);
        }

        // A new listener replaces the one left on a recycled seek bar.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Ignores changes from setProgress above so building a row never writes values
                // back to the sound.
                if (!fromUser) {
                    return;
                }

                String property = (String)sb.getTag();
                if (property.equals("Volume")) {
                    float value = (float)progress / 100.0f;
                    mSound.setVolume(value);
                    notifyPropertyChanged(property, mSound, value);
                } else if (property.equals("Balance")) {
                    // Inverse of the getView mapping. For example, 25 gives (-25 / 100) * 2 =
                    // -0.5.
                    float value = ((float)(progress - 50) / 100.0f) * 2.0f;
                    mSound.setXPos(value);
                    notifyPropertyChanged(property, mSound, value);
                } else if (property.equals("Pitch")) {
                    float value = ((float)(progress - 50) / 100.0f) * 2.0f;
                    mSound.setPitch(value);
                    notifyPropertyChanged(property, mSound, value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
            }
        });

        return convertView;
    }

    /**
     * Fires a notification if listener is set for the specified property.
     * @param property The property that changed.
     * @param sound The SoundInfo instance that changed.
     * @param value The new value.
     */
    public void notifyPropertyChanged(String property, SoundInfo sound, float value) {
        if (mListener != null) {
            mListener.mixPropertyChanged(property, sound, value);
        }
    }
}
