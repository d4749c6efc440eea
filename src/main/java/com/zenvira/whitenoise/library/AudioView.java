/*
 * Custom View that draws a waveform of the first uncompressed sound in a .wnd file.
 * setAudioFilePath() reads the file through WhiteNoiseData, and setupDataFromStream() decodes a
 * short stretch of 16-bit little-endian samples into an AudioData. onDraw() renders each channel
 * as one-pixel columns, each spanning the minimum and maximum of the samples under that column.
 * Loading runs synchronously on the caller's thread and ends with postInvalidate(); the paint,
 * rectangles and points are allocated once in init() and reused on every draw. samplePosInView(),
 * viewPosToSample() and drawRegion() convert between sample indices and x positions, using mZoom
 * when it is a range.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.audio.RAFStream;
import com.zenvira.whitenoise.common.WhiteNoiseData;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public class AudioView extends View {
    public static final String TAG = "AudioView";
    private Context mViewContext;
    /**
     * Decoded samples; null when no file is set or loading failed, and onDraw() then draws only
     * the frame.
     */
    private AudioData mAudioData;

    private Paint mDrawPaint;
    /**
     * When it is a range, this limits the sample span used by the position conversions; otherwise
     * all loaded samples are used.
     */
    private AudioData.AudioRegion mZoom;
    private PointF mRegionPoint1;
    private PointF mRegionPoint2;
    private RectF mCanvasRect;
    private RectF mSelectionRect;
    private RectF mDrawRect;
    private int mTintColor = Color.WHITE;
    private int mBackgroundColor = Color.BLACK;

    private String mAudioFilePath;

    public AudioView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AudioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Clamps to 0..1 so that rounding at the last pixel column cannot index past the final sample.
     */
    private float normalize(float value) {
        float result = value;
        if (result < 0.0f) {
            result = 0.0f;
        } else if (result > 1.0f) {
            result = 1.0f;
        }
        return result;
    }

    private void drawLine(Canvas canvas, PointF from, PointF to, int color) {
        mDrawPaint.setColor(color);
        mDrawPaint.setStyle(Paint.Style.FILL);
        canvas.drawLine(from.x, from.y, to.x, to.y, mDrawPaint);
    }

    /**
     * Draws an active region in view coordinates. A range becomes a box filled with the given
     * color at one third of each RGB component, so white becomes 85,85,85; a single point becomes
     * a white vertical line at its start position.
     */
    private void drawRegion(Canvas canvas, AudioData.AudioRegion region, RectF drawBounds, int color) {
        if (region != null && region.isActive()) {
            float x = samplePosInView(region.getStart(), drawBounds.width());
            float w = (samplePosInView(region.getStop(), drawBounds.width()) - x);
            mSelectionRect.set(x, drawBounds.top, (x + w), drawBounds.top + drawBounds.height());
            if (region.isRange()) {
                // Range Selection
                int rangeColor = Color.rgb( (int)(Color.red(color) / 3.0f), (int)(Color.green(color) / 3.0f), (int)(Color.blue(color) / 3.0f));
                fillRect(canvas, mSelectionRect, rangeColor);
                strokeRect(canvas, mSelectionRect, 1, rangeColor);
            } else {
                // Draw line
                mRegionPoint1.set(mSelectionRect.left, mSelectionRect.top);
                mRegionPoint2.set(mSelectionRect.left, mSelectionRect.top + mSelectionRect.height());
                drawLine(canvas, mRegionPoint1, mRegionPoint2, Color.WHITE);
            }
        }
    }

    private void fillRect(Canvas canvas, RectF bounds, int color) {
        mDrawPaint.setColor(color);
        mDrawPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bounds, mDrawPaint);
    }

    /**
     * Scans sample indices leftx..rightx inclusive in one channel, starting from startMax, so an
     * empty range returns the seed unchanged.
     */
    private short getMaxInRange(int channel, int leftx, int rightx, short startMax) {
        short m = startMax;
        for (int i = leftx; i <= rightx; i++) {
            short s = mAudioData.getSample(channel, i);
            if (s > m) {
                m = s;
            }
        }
        return m;
    }

    private short getMinInRange(int channel, int leftx, int rightx, short startMin) {
        short m = startMin;
        for (int i = leftx; i <= rightx; i++) {
            short s = mAudioData.getSample(channel, i);
            if (s < m) {
                m = s;
            }
        }
        return m;
    }

    private int getSampleStart() {
        int sampleStart = 0;
        if (mZoom != null && mZoom.isRange()) {
            sampleStart = mZoom.getStart();
        }
        return sampleStart;
    }

    /**
     * Without a zoom range the whole loaded data is shown: start 0 and stop at the last index,
     * samplesPerChannel() - 1.
     */
    private int getSampleStop() {
        int sampleStop = 0;
        if (mZoom != null && mZoom.isRange()) {
            sampleStop = mZoom.getStop();
        } else {
            sampleStop = mAudioData.samplesPerChannel() - 1;
        }
        return sampleStop;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mViewContext = context;
        mCanvasRect = new RectF();
        mSelectionRect = new RectF();
        mDrawRect = new RectF();
        mRegionPoint1 = new PointF();
        mRegionPoint2 = new PointF();
        mDrawPaint = new Paint();

    }

    /**
     * Resets mAudioData first so that any failure leaves an empty view. Only paths ending in wnd
     * are read. The file must parse as valid WhiteNoiseData with at least one sound, and sound 0
     * must be uncompressed (dataSize equal to soundSize) because its bytes are read directly as
     * PCM.
     */
    private void loadSamples() {
        RAFStream input = null;
        try {
            mAudioData = null;
            if (mAudioFilePath == null) {
                return;
            }

            if (mAudioFilePath.endsWith("wnd")) {

                input = new RAFStream(new File(mAudioFilePath));
                WhiteNoiseData wnd = new WhiteNoiseData(mViewContext, input);

                if (!wnd.isValid() || wnd.getSoundCount() == 0) {
                    wnd.close();
                    Log.e(TAG, "No sound data found in: " + mAudioFilePath);
                    return;
                }

                WhiteNoiseData.WNDSoundHeader header = wnd.getSound(0);
                if (header.dataSize != header.soundSize) {
                    wnd.close();
                    Log.e(TAG, "Compressed format not supported.");
                    return;
                }

                // Reads from the parsed file's backing stream, which setupDataFromStream()
                // positions at the sound's byte offset, before the file is closed.
                setupDataFromStream(wnd.getBackingStream(), header.offset, header.soundSize, header.rate, header.channels);

                wnd.close();

            } else {
                Log.e(TAG, "Unknown audio file at path: " + mAudioFilePath+" -- AudioView can only read uncompressed wnd files.");
            }


        } catch (Exception e) {
            Log.e(TAG, "Failed to read file: "+e.getMessage());
            // On an exception the RAFStream is closed here, because wnd may not have been created.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception closeError) {
                    Log.e(TAG, "Failed to close file: "+closeError.getMessage());
                }
            }
        }
    }

    /**
     * Maps a sample index to an x offset as (samplePos - start) / (stop - start) x width. With
     * 2757 samples, no zoom and a width of 400, sample 1378 lands at 200. Returns -1 when nothing
     * is loaded.
     */
    private float samplePosInView(int samplePos, float width) {
        if (mAudioData == null) {
            return -1.0f;
        }

        int sampleStart = getSampleStart();
        int sampleStop = getSampleStop();

        int samplePixelTotal = sampleStop - sampleStart;
        float r = (samplePos - sampleStart) / (float)samplePixelTotal;
        return r * width;
    }

    /**
     * Rewinds the stream, skips to offset and appends 16-bit little-endian samples, in file order,
     * to mAudioData.data. Duration is dataSize / (channels x 2 bytes x rate), so 88200 bytes of
     * mono at 22050 Hz give 2.0.
     */
    private void setupDataFromStream(InputStream is, int offset, int dataSize, int rate, int channels) {

        try {
            mAudioData = new AudioData();
            mAudioData.rate = rate;
            mAudioData.channels = channels;
            mAudioData.duration = ((float)dataSize / ((float)(channels * (Short.SIZE / 8)) * rate));
            Log.d(TAG, String.format(Locale.US, "Loading data of size: %d offset: %d rate: %d channels: %d duration: %f", dataSize, offset, rate, channels, mAudioData.duration));

            is.reset();

            long remaining = offset;
            // skip() may skip fewer bytes than requested, so it is repeated until the offset is
            // reached.
            while (remaining > 0) {
                long skipped = is.skip(remaining);
                if (skipped < 0) {
                    Log.e(TAG, "Failed to skip to offset in stream.");
                    return;
                } else {
                    remaining = (remaining - skipped);
                }
            }

            // Only a limited number of bytes of 16-bit little-endian samples is loaded for display
            long totalSamples = Math.min((rate * channels) / 4, dataSize);
            // The limit of rate x channels / 4 bytes is one eighth of a second of 16-bit audio: at
            // 22050 Hz mono that is 5512 bytes, or 2756 samples, unless dataSize is smaller.
            // Samples are read two bytes at a time.
            byte[] buffer = new byte[Short.SIZE / 8];
            long bytesRead = 0;
            // End of stream is tolerated three times before loading stops; the samples read so far
            // are kept.
            int remainingReads = 3;

            while (bytesRead < totalSamples) {
                int bytes = is.read(buffer, 0, buffer.length);
                if (bytes < 0) {
                    if (remainingReads > 0) {
                        remainingReads--;
                        Log.e(TAG, "Failed to read complete buffer. Retrying...");
                    } else {
                        Log.e(TAG, "Failed to read complete buffer. Stopping...");
                        return;
                    }
                } else {
                    // buffer[0] is the low byte and buffer[1] the high byte; masking with 0xff
                    // keeps sign extension from corrupting the combined value.
                    int highByte = (buffer[1] & 0xff) << 8;
                    int lowByte = (buffer[0] & 0xff);
                    short sample = (short)(highByte | lowByte);
                    bytesRead += bytes;
                    mAudioData.data.add(sample);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to setup audio data: "+e.getMessage());
        }
    }

    private void strokeRect(Canvas canvas, RectF bounds, int width, int color) {
        mDrawPaint.setColor(color);
        mDrawPaint.setStrokeWidth(width);
        mDrawPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(bounds, mDrawPaint);
    }

    /**
     * Inverse of samplePosInView(): clamps x to 0..width and rounds to the nearest index. With no
     * zoom, 2757 samples and a width of 400, x 100 gives 0 + (int)(0.5 + 2756 x 0.25) = 689.
     * Returns -1 when nothing is loaded.
     */
    private int viewPosToSample(float relativePosX, float width) {
        int samplePos;
        if (mAudioData == null) {
            return -1;
        }

        float realposx;
        if (relativePosX < 0.0f) {
            realposx = 0.0f;
        } else if (relativePosX > width) {
            realposx = width;
        } else {
            realposx = relativePosX;
        }

        float r = (realposx / width);
        int sampleStart = getSampleStart();
        int sampleStop = getSampleStop();

        int samplePixelTotal = sampleStop - sampleStart;
        samplePos = sampleStart + (int)((0.5f + ((float)samplePixelTotal * r)));

        return samplePos;
    }

    /**
     * A 3-pixel light gray border is stroked around the view, and mCanvasRect is then inset by
     * that width to form the plotting area.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        mCanvasRect.set(0, 0, getWidth(), getHeight());

        canvas.drawColor(mBackgroundColor);

        float strokeWidth = 3.0f;

        strokeRect(canvas, mCanvasRect, (int)strokeWidth, Color.LTGRAY);

        mCanvasRect.left += strokeWidth;
        mCanvasRect.right -= strokeWidth;
        mCanvasRect.top += strokeWidth;
        mCanvasRect.bottom -= strokeWidth;

        if (mAudioData == null || mAudioData.data.size() <= 0) {
            return;
        }

        // Each channel gets an equal horizontal band; yscale maps the full 16-bit range of 65536
        // values onto one band, centred at channelOffsetY.
        float channelHeight = height / mAudioData.channels;
        float yscale = channelHeight / 65536.0f;

        for (int c = 0; c < mAudioData.channels; c++) {

            float left = mCanvasRect.left;
            float right = mCanvasRect.right;

            float channelOffsetY = (channelHeight * (c + 0.5f));

            // One column per pixel of the inset width. Each column covers the samples between its
            // left-edge and right-edge fractions of the last index: with an inset width of 400 and
            // 2757 samples per channel, column 100 covers indices 689 to 696.
            for (float x = left;
                 x <= (right - 1.0f);
                 x += 1.0f) {

                float px = x - left;
                float nx = x + 1.0f - left;
                float leftFraction = normalize(px / mCanvasRect.width());
                float rightFraction = normalize(nx / mCanvasRect.width());

                int leftx = Math.round(leftFraction * (float) (mAudioData.samplesPerChannel()-1));
                int rightx = Math.round(rightFraction * (float) (mAudioData.samplesPerChannel()-1));

                // Min and max are seeded with opposite extremes so the first sample replaces them;
                // the bar then runs from the y of the minimum to the y of the maximum.
                float minValue = getMinInRange(c, leftx, rightx, Short.MAX_VALUE);
                float maxValue = getMaxInRange(c, leftx, rightx, (short) -Short.MAX_VALUE);

                mDrawRect.left = x;
                mDrawRect.right = x + 1.0f;
                mDrawRect.top = channelOffsetY + (minValue * yscale);
                mDrawRect.bottom = channelOffsetY + (maxValue * yscale);
                mDrawRect.bottom = mDrawRect.top + (mDrawRect.bottom - mDrawRect.top);

                // Columns whose min and max are equal or nearly equal still get a 1-pixel bar, so
                // quiet stretches stay visible.
                if (mDrawRect.height() < 1.0f) {
                    mDrawRect.set(mDrawRect.left, mDrawRect.top, mDrawRect.right, mDrawRect.top + 1.0f);
                }

                fillRect(canvas, mDrawRect, mTintColor);

            }

        }

        // A light gray line marks the zero level at the centre of each channel band.
        for (int c = 0; c < mAudioData.channels; c++) {
            float y = (c * channelHeight) + (channelHeight * 0.5f);
            mDrawRect.set(mCanvasRect.left, y, mCanvasRect.right, y + 1.0f);
            fillRect(canvas, mDrawRect, Color.LTGRAY);
        }

        // Dark gray separators are drawn only between bands, so a mono file gets none.
        if (mAudioData.channels > 1) {
            for (int c = 1; c < mAudioData.channels; c++) {
                float y = mCanvasRect.top + (c * channelHeight);
                mDrawRect.set(mCanvasRect.left, y, mCanvasRect.right, y + 1.0f);
                fillRect(canvas, mDrawRect, Color.DKGRAY);
            }
        }
    }

    /**
     * Loads on the calling thread, then postInvalidate() schedules a redraw, which works from any
     * thread.
     */
    public void setAudioFilePath(String filePath) {
        mAudioFilePath = filePath;
        loadSamples();
        postInvalidate();
    }

    /**
     * Stores the color that onDraw() paints behind the waveform instead of passing it to the View
     * implementation, then redraws.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        postInvalidate();
    }

    /**
     * Fill color of the waveform bars; takes effect at the next redraw.
     */
    public void setTintColor(int color) {
        mTintColor = color;
        postInvalidate();
    }
}
