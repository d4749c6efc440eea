/*
 * Captures mono 16-bit microphone audio with AudioRecord. start checks the permission, then builds
 * and starts the recorder and runs readLoop on its own thread. stop clears the recording flag and
 * joins that thread before stopping and releasing the recorder. readLoop turns each buffer into a
 * peak level and little-endian bytes, and opens, appends to or finishes the WAV file as the write
 * flag changes. The flags and level are volatile because the caller's thread and the read thread
 * share them.
 */
package app.recorder;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records mono 16-bit PCM from the microphone on a background thread. The level of the latest
 * buffer is always available for the meter; while writing is turned on, the samples also go to a
 * WAV file at the given path (the file starts when writing is turned on and is completed on stop).
 */
public class AudioRecorder {

    private static final String TAG = "AudioRecorder";

    private final Context context;
    private int sampleRate = 44100;
    private String filePath;
    /**
     * Checked once per buffer, so changes take effect at the next read. Turning it off finishes
     * the file; turning it on again truncates and restarts the same path.
     */
    private volatile boolean writeToFile = false;
    private volatile boolean recording = false;
    private volatile float level = 0.0f;
    private AudioRecord audioRecord;
    private Thread thread;

    public AudioRecorder(Context context) {
        this.context = context;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setWriteToFile(boolean writeToFile) {
        this.writeToFile = writeToFile;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isInitialized() {
        return audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    /** Peak level of the latest buffer, 0 to 1. */
    public float getLevel() {
        return level;
    }

    public void start() {
        if (recording) {
            return;
        }
        if (!PermissionUtils.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
            Log.w(TAG, "Cannot record without the RECORD_AUDIO permission.");
            return;
        }
        int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // At least a tenth of a second: sampleRate / 10 samples of 2 bytes, e.g. 44100 / 10 * 2 =
        // 8820 bytes when the platform minimum is smaller.
        int bufferSize = Math.max(minSize, sampleRate / 10 * 2);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "Failed to initialize the audio recorder.");
            audioRecord.release();
            audioRecord = null;
            return;
        }
        audioRecord.startRecording();
        recording = true;
        thread = new Thread(() -> readLoop(bufferSize), TAG);
        thread.start();
    }

    public void stop() {
        if (!recording) {
            return;
        }
        // The loop exits after its current read. The join waits for that, including any final
        // finishWav, before the recorder is released.
        recording = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        level = 0.0f;
    }

    private void readLoop(int bufferSize) {
        // bufferSize counts bytes and samples are 16-bit, so the array holds half as many shorts.
        short[] buffer = new short[bufferSize / 2];
        byte[] bytes = new byte[buffer.length * 2];
        RandomAccessFile file = null;
        long dataSize = 0;
        while (recording) {
            int count = audioRecord.read(buffer, 0, buffer.length);
            if (count <= 0) {
                continue;
            }
            int peak = 0;
            for (int i = 0; i < count; i++) {
                // Casting to int before abs turns -32768 into 32768; the min below caps the
                // resulting 32768 / 32767 at 1.
                peak = Math.max(peak, Math.abs((int) buffer[i]));
                bytes[i * 2] = (byte) (buffer[i] & 0xff);
                bytes[i * 2 + 1] = (byte) ((buffer[i] >> 8) & 0xff);
            }
            level = Math.min(1.0f, peak / 32767.0f);
            try {
                if (writeToFile && file == null && filePath != null) {
                    file = new RandomAccessFile(filePath, "rw");
                    file.setLength(0);
                    // Zero bytes reserve the 44-byte header, which finishWav overwrites once the
                    // data size is known.
                    file.write(new byte[44]);
                    dataSize = 0;
                }
                if (file != null && !writeToFile) {
                    finishWav(file, dataSize);
                    file = null;
                }
                if (file != null) {
                    file.write(bytes, 0, count * 2);
                    dataSize += count * 2;
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to write recording: " + e.getMessage());
                if (file != null) {
                    // The file is finished with the bytes counted so far; if writing the header
                    // fails too, it is only closed.
                    try {
                        finishWav(file, dataSize);
                    } catch (IOException finishError) {
                        try {
                            file.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                file = null;
            }
        }
        // Reached once stop clears the flag; a file still open is finished here, on the read
        // thread.
        if (file != null) {
            try {
                finishWav(file, dataSize);
            } catch (IOException e) {
                Log.e(TAG, "Failed to finish recording: " + e.getMessage());
            }
        }
    }

    /** Writes the 44-byte WAV header for the data written so far and closes the file. */
    private void finishWav(RandomAccessFile file, long dataSize) throws IOException {
        int byteRate = sampleRate * 2;
        file.seek(0);
        file.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, so each field is byte-reversed into WAV's
        // little-endian order. 36 is the header length after the first 8 bytes.
        file.writeInt(Integer.reverseBytes((int) (36 + dataSize)));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        // Format code 1 (PCM), then 1 channel.
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeInt(Integer.reverseBytes(sampleRate));
        file.writeInt(Integer.reverseBytes(byteRate));
        // Block align of 2 bytes per mono 16-bit frame, then 16 bits per sample.
        file.writeShort(Short.reverseBytes((short) 2));
        file.writeShort(Short.reverseBytes((short) 16));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes((int) dataSize));
        file.close();
    }
}
