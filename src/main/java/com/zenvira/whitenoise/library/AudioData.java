package com.zenvira.whitenoise.library;

import java.util.ArrayList;

/**
 * 16-bit samples loaded for AudioView, interleaved by channel, with the rate, channel count and
 * duration (seconds) of the sound they come from.
 */
public class AudioData {
    public int rate;
    public int channels;
    public float duration;
    public ArrayList<Short> data = new ArrayList<>();

    public int samplesPerChannel() {
        return data.size() / channels;
    }

    public short getSample(int channel, int index) {
        return data.get(index * channels + channel);
    }

    /**
     * A sample range (or a single position when start equals stop) shown over the waveform.
     */
    public static class AudioRegion {
        private int mStart = -1;
        private int mStop = -1;

        public boolean isActive() {
            return mStart >= 0;
        }

        public boolean isRange() {
            return mStop > mStart;
        }

        public int getStart() {
            return mStart;
        }

        public int getStop() {
            return mStop;
        }
    }
}
