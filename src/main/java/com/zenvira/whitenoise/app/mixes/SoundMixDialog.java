/*
 * Edits one SoundInfo's mix settings in a dialog. setSound stores the sound and copies its volume,
 * pitch, radius, speed and mode into the sliders and switch. User edits write straight back into
 * that same object before the matching EditListener callback fires. Views exist only after
 * onCreate inflates the layout, so updateViews returns early until then, and onCreate calls it
 * again at its end; setSound may therefore come before or after the dialog is shown. Reset
 * restores the sound through its own reset() but keeps its x and y, and Close reports the sound to
 * onDismissed before dismissing.
 */
package com.zenvira.whitenoise.app.mixes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.lite.R;

public class SoundMixDialog extends Dialog {

    /**
     * Callbacks receive the dialog's SoundInfo after the changed field has already been written to
     * it, so the object and the value argument agree.
     */
    public interface EditListener {
        public void onDismissed(SoundInfo sound);
        public void onReset(SoundInfo sound);

        public void onModeChanged(SoundInfo sound, int mode);
        public void onVolumeChanged(SoundInfo sound, float volume);
        public void onPitchChanged(SoundInfo sound, float pitch);
        public void onRadiusChanged(SoundInfo sound, float radius);
        public void onSpeedChanged(SoundInfo sound, float speed);
    }

    /**
     * Optional; every call site checks it for null, so the dialog works without one.
     */
    private EditListener listener;
    /**
     * Edited in place; each field write happens on this same reference as the user moves a
     * control.
     */
    private SoundInfo sound;

    public SoundMixDialog(Context context) {
        super(context, R.style.dialog_style);
        setupLayout(context);
    }

    private void setupLayout(Context context) {
    }

    private void onModeSwitched(CompoundButton button, boolean checked) {
        // Switch checked maps to mode 1 and unchecked to 0, matching the mode == 1 test in
        // updateViews. There is no fromUser guard here, so a setChecked in updateViews that flips
        // the switch also reaches this method.
        this.sound.mode = checked ? 1 : 0;
        if (listener != null) {
            listener.onModeChanged(this.sound, this.sound.mode);
        }
    }

    private void updateViews() {

        if (sound == null) {
            return;
        }

        final TextView titleLabel = findViewById(R.id.sound_title);
        // Views are not inflated until onCreate runs, which calls this again.
        if (titleLabel == null) {
            return;
        }
        final SeekBar volumeSlider = findViewById(R.id.volume_slider);
        final SeekBar pitchSlider = findViewById(R.id.pitch_slider);
        final SeekBar radiusSlider = findViewById(R.id.radius_slider);
        final SeekBar speedSlider = findViewById(R.id.speed_slider);
        final SwitchCompat modeSwitch = findViewById(R.id.mode_switch);

        titleLabel.setText(this.sound.localizedLabel());
        // Floats are scaled by 100 and truncated, so a volume of 0.755 shows as progress 75.
        volumeSlider.setProgress((int) (sound.volume * 100));
        // Inverse of the pitch mapping in onProgressChanged: pitch 0 sits at progress 50, and
        // pitch 0.4 gives 50 + 40 / 2 = 70.
        pitchSlider.setProgress((int) (50.0f + ((sound.pitch * 100) / 2.0f)));
        radiusSlider.setProgress((int) (sound.radius * 100));
        speedSlider.setProgress((int) (sound.speed * 100));
        modeSwitch.setChecked(sound.mode == 1);
    }

    public void setListener(EditListener listener) {
        this.listener = listener;
    }

    public void setSound(SoundInfo sound) {
        this.sound = sound;
        this.updateViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, which find nothing until the layout is
        // set.
        setContentView(R.layout.sound_mix_dialog);

        // Get Views
        final SeekBar volumeSlider = findViewById(R.id.volume_slider);
        final SeekBar pitchSlider = findViewById(R.id.pitch_slider);
        final SeekBar radiusSlider = findViewById(R.id.radius_slider);
        final SeekBar speedSlider = findViewById(R.id.speed_slider);
        final SwitchCompat modeSwitch = findViewById(R.id.mode_switch);

        modeSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            SoundMixDialog.this.onModeSwitched(compoundButton, b);
        });

        SeekBar.OnSeekBarChangeListener onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // setProgress from updateViews also lands here with fromUser false; returning
                // keeps those refreshes from writing back into the sound or firing the listener.
                if (fromUser == false) {
                    return;
                }

                if (seekBar.getId() == R.id.volume_slider) {

                    float volume = progress / 100.0f;
                    SoundMixDialog.this.sound.volume = volume;

                    if (listener != null) {
                        listener.onVolumeChanged(SoundMixDialog.this.sound, volume);
                    }

                } else if (seekBar.getId() == R.id.pitch_slider) {

                    // Centred on 50: progress 70 gives (70 - 50) / 100 * 2 = 0.4, and progress 0
                    // or 100 gives -1.0 or 1.0.
                    float pitch = (progress - 50.0f) / 100.0f;
                    pitch *= 2.0f;
                    SoundMixDialog.this.sound.pitch = pitch;

                    if (listener != null) {
                        listener.onPitchChanged(SoundMixDialog.this.sound, pitch);
                    }

                } else if (seekBar.getId() == R.id.radius_slider) {

                    float radius = progress / 100.0f;
                    SoundMixDialog.this.sound.radius = radius;

                    if (listener != null) {
                        listener.onRadiusChanged(SoundMixDialog.this.sound, radius);
                    }

                } else if (seekBar.getId() == R.id.speed_slider) {

                    float speed = progress / 100.0f;
                    SoundMixDialog.this.sound.speed = speed;

                    if (listener != null) {
                        listener.onSpeedChanged(SoundMixDialog.this.sound, speed);
                    }
                }

                // Re-syncs every control from the sound after the write.
                SoundMixDialog.this.updateViews();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };

        volumeSlider.setOnSeekBarChangeListener(onSeekBarChange);
        pitchSlider.setOnSeekBarChangeListener(onSeekBarChange);
        radiusSlider.setOnSeekBarChangeListener(onSeekBarChange);
        speedSlider.setOnSeekBarChangeListener(onSeekBarChange);

        final Button clearButton = findViewById(R.id.reset_button);
        final Button closeButton = findViewById(R.id.close_button);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SoundMixDialog.this.sound != null) {
                    // x and y are saved before reset() and put back afterwards, so the sound keeps
                    // its position while its other settings are reset.
                    float x = SoundMixDialog.this.sound.x;
                    float y = SoundMixDialog.this.sound.y;
                    SoundMixDialog.this.sound.reset();
                    SoundMixDialog.this.sound.x = x;
                    SoundMixDialog.this.sound.y = y;
                    if (SoundMixDialog.this.listener != null) {
                        SoundMixDialog.this.listener.onReset(SoundMixDialog.this.sound);
                    }
                }
                // Runs even when no sound is set; updateViews then returns at once.
                SoundMixDialog.this.updateViews();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SoundMixDialog.this.listener != null) {
                    // The listener hears about the sound before the dialog is dismissed; the sound
                    // is null if setSound was never called.
                    SoundMixDialog.this.listener.onDismissed(SoundMixDialog.this.sound);
                }

                SoundMixDialog.this.dismiss();
            }
        });

        // Applies a sound passed to setSound before the views existed.
        this.updateViews();
    }
}
