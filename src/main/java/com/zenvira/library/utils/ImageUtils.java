/*
 * Loads images from files, resources, streams or existing bitmaps and turns them into cropped,
 * downsampled, upright bitmaps of a requested size, with helpers to convert drawables and save
 * bitmaps. The createResizedImage variants follow one path: a bounds-only decode feeds
 * calculateInSampleSize, getOrientation and getDegrees turn EXIF data into degrees,
 * createBitmapRectF gives the rotated image size, calculateCutFrame picks the crop inside it, and
 * createCutBitmap scales that crop onto a new bitmap. The decode helpers reuse the same
 * bounds-then-decode pattern, and the stream-based methods need a stream that can be rewound with
 * reset. Some methods recycle the bitmap they receive, so callers must use only the returned one.
 */
package com.zenvira.library.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import androidx.exifinterface.media.ExifInterface;

import com.zenvira.library.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageUtils {

    public static final String TAG = "ImageUtils";

    /**
     * Returns the bounding box of the image after rotating it by degrees about the origin, so only
     * its width and height matter; a 400x300 image at 90 degrees gives a box 300 wide and 400
     * high, which lets calculateCutFrame crop in upright coordinates.
     */
    public static RectF createBitmapRectF(BitmapFactory.Options options, int degrees) {

        // Create frame
        RectF r = new RectF(0, 0, options.outWidth, options.outHeight);
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        matrix.mapRect(r);
        return r;
    }

    /**
     * Picks the largest rectangle inside the source that has the target aspect ratio and is
     * centred as close as possible to the focal point (cX, cY), given as fractions of width and
     * height, with out-of-range fractions falling back to 0.5; returns null for an empty source or
     * target. Example: source 1000x500, target 200x200, focus 0.5/0.5 gives scale 2.5, a 500x500
     * frame, offset 250 clamped to 0..500 across and 0..0 down, so the result is (250, 0, 750,
     * 500).
     */
    public static Rect calculateCutFrame(RectF srcFrame, Size dstSize, float cX, float cY) {
        int srcWidth = (int) srcFrame.width();
        int srcHeight = (int) srcFrame.height();
        if (srcWidth <= 0 || srcHeight <= 0 || dstSize == null || dstSize.width <= 0 || dstSize.height <= 0) {
            Log.e(TAG, "Failed to calculate image frame: invalid bitmap options or size parameters!");
            return null;
        }

        if (cX > 1 || cX < 0) {
            cX = 0.5f;
        }
        int rX = Math.round(srcWidth * cX);

        if (cY > 1 || cY < 0) {
            cY = 0.5f;
        }
        int rY = Math.round(srcHeight * cY);

        float sX = srcWidth / (float) dstSize.width;
        float sY = srcHeight / (float) dstSize.height;
        // The smaller ratio makes the frame as large as possible while both of its sides still fit
        // in the source.
        float s = Math.min(sX, sY);
        Rect dstFrame = new Rect(0, 0, Math.round(dstSize.width * s), Math.round(dstSize.height * s));

        // eX and eY are how far the frame can slide; clamping the offset to 0..slack keeps the
        // frame inside the source when the focus is near an edge.
        int eX = srcWidth - dstFrame.width();
        int eY = srcHeight - dstFrame.height();
        int cLocX = dstFrame.centerX();
        int cLocY = dstFrame.centerY();
        int dX = rX - cLocX;
        int dY = rY - cLocY;
        if (dX < 0) dX = 0;
        else if (dX > eX) dX = eX;
        if (dY < 0) dY = 0;
        else if (dY > eY) dY = eY;

        dstFrame.offsetTo(dX, dY);
        // Final trim to the source edges, guarding against rounding in the scaled frame size.
        if (dstFrame.left < 0) dstFrame.left = 0;
        if (dstFrame.top < 0) dstFrame.top = 0;
        if (dstFrame.right > srcWidth) dstFrame.right = srcWidth;
        if (dstFrame.bottom > srcHeight) dstFrame.bottom = srcHeight;

        return dstFrame;
    }

    /**
     * Chooses the largest power of two that keeps both halved dimensions above the request, so the
     * decoded image is not smaller than asked; returns 1 for a non-positive request or an image
     * already within it. Example: a 1500x2000 image for 300x300 has halves 750 and 1000, which
     * stay above 300 at factors 1 and 2 (375, 500) but not at 4 (187, 250), so the loop stops at 4
     * and decodes 375x500.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (reqWidth <= 0 || reqHeight <= 0) return inSampleSize;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Mutable target width and height in pixels; createResizedImage crops to its aspect ratio and
     * draws the result at exactly this size.
     */
    public static class Size {
        public int width;
        public int height;
        public Size(int w, int h) {
            width = w;
            height = h;
        }
    };

    /**
     * Decodes a file downsampled toward s, turns it upright from its EXIF orientation, crops
     * around the focal point and returns a new bitmap of exactly s; returns null if the file
     * cannot be decoded or the sizes are invalid.
     */
    public static Bitmap createResizedImage(String filename, Size s, float cX, float cY) {

        System.gc();

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        // Bounds-only pass. The next decodeFile still has inJustDecodeBounds set, so it only
        // updates outWidth and outHeight to the subsampled size, which puts the crop frame below
        // in the same pixels as the bitmap decoded at the end.
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, s.width, s.height);

        // Decode bitmap with inSampleSize set
        BitmapFactory.decodeFile(filename, options);

        // The frame is built from the rotated bounds so the crop is chosen in the upright image,
        // not the stored one.
        int degrees = getDegrees(getOrientation(filename));
        RectF srcFrame = createBitmapRectF(options, degrees);
        Rect dstFrame = calculateCutFrame(srcFrame, s, cX, cY);
        if (dstFrame == null) return null;

        options.inJustDecodeBounds = false;
        // Only this decode allocates pixels, using the inSampleSize chosen above.
        Bitmap src = BitmapFactory.decodeFile(filename, options);
        if (src == null) {
            return null;
        }

        // The crop is the source region and Rect(0,0,s.width,s.height) is the output, so drawing
        // scales the crop to the target size.
        Bitmap dst = createCutBitmap(rotateBitmapIfNeeded(src, degrees), new Rect(0,0, s.width, s.height), dstFrame, null);

        // If no rotation happened src is still live and is freed here; if rotateBitmapIfNeeded
        // rotated it, src is already recycled and the isRecycled check makes this a no-op.
        recycleBitmapIfNeeded(src);

        return dst;
    }

    public static Bitmap createCutBitmap(Bitmap dst, Rect dstFrame, Rect srcFrame) {
        return createCutBitmap(dst, dstFrame, srcFrame, null);
    }

    /**
     * Draws the srcFrame region of the given bitmap scaled into dstFrame of a new ARGB_8888 bitmap
     * sized to dstFrame, with an optional colour filter; callers in this class pass dstFrame at
     * the origin so it fills the output. Returns null if either rectangle is null.
     */
    public static Bitmap createCutBitmap(Bitmap dst, Rect dstFrame, Rect srcFrame, ColorFilter filter) {
        if (dstFrame == null || srcFrame == null) return null;

        Bitmap b = Bitmap.createBitmap(dstFrame.width(), dstFrame.height(), Bitmap.Config.ARGB_8888);
        if (b == null) return null;

        Canvas canvas = new Canvas(b);
        // Gray shows wherever the drawn region does not cover the output.
        canvas.drawColor(Color.GRAY);

        Paint paint = new Paint();

        if (filter != null) paint.setColorFilter(filter);
        canvas.drawBitmap(dst, srcFrame, dstFrame, paint);

        return b;
    }

    /**
     * Only the three pure rotation codes are recognised; mirrored, transposed and unknown
     * orientation codes give 0.
     */
    public static int getDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Any failure, including a missing file, logs a warning and yields 0, which getDegrees treats
     * as no rotation.
     */
    public static int getOrientation(String fileName) {
        int rc = 0;
        try {
            InputStream is = Utils.fileOpen(fileName);
            rc = getOrientation(is);
            Utils.tryCloseHandle(is);
        } catch (Exception e) {
            Log.w(TAG, "Failed to read image orientation: " + e.getMessage());
            rc = 0;
        }
        return rc;
    }

    /**
     * A missing tag (-1) or a read error is returned as 0. Reading advances the stream, so a
     * caller that decodes it afterwards must reset it first.
     */
    public static int getOrientation(InputStream is) {
        try {
            ExifInterface exif = new ExifInterface(is);
            int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (o == -1) return 0;
            return o;
        } catch (Exception e) {
            Log.w(TAG, "Failed to read image orientation: " + e.getMessage());
            return 0;
        }
    }

    /**
     * A null or already recycled bitmap is left alone, so calling this twice on the same bitmap is
     * harmless.
     */
    public static void recycleBitmapIfNeeded(Bitmap b) {
        if (b != null) {
            if (!b.isRecycled()) b.recycle();
        }
    }

    /**
     * Resource form of the file path: inScaled is false so the decoded pixels match the bounds
     * pass, then the bitmap variant crops with no rotation and the decoded bitmap is recycled.
     */
    public static Bitmap createResizedImage(Context context, int resourceId, Size s, float cX, float cY) {

        System.gc();

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        BitmapFactory.decodeResource(context.getResources(), resourceId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, s.width, s.height);

        // Decode bitmap with inSampleSize set
        BitmapFactory.decodeResource(context.getResources(), resourceId, options);

        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        if (bitmap == null) {
            return null;
        }

        Bitmap dst = createResizedImage(bitmap, s, cX, cY, 0);
        recycleBitmapIfNeeded(bitmap);

        return dst;
    }

    /**
     * Crops and scales an existing bitmap after rotating it by degrees; src stays owned by the
     * caller and is not recycled, while a rotated copy made here is recycled before returning.
     */
    public static Bitmap createResizedImage(Bitmap src, Size s, float cX, float cY, int degrees) {

        System.gc();

        if (src == null) return null;

        // Options is filled by hand only so createBitmapRectF can be reused for an already decoded
        // bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = src.getWidth();
        options.outHeight = src.getHeight();

        RectF srcFrame = createBitmapRectF(options, degrees);
        Rect dstFrame = calculateCutFrame(srcFrame, s, cX, cY);
        if (dstFrame == null) return null;

        Bitmap rotated = src;
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        }
        Bitmap bitmap = createCutBitmap(rotated, new Rect(0, 0, s.width, s.height), dstFrame);
        // The identity check keeps the caller's bitmap from being recycled when no rotated copy
        // was made.
        if (rotated != src) recycleBitmapIfNeeded(rotated);
        return bitmap;
    }

    /**
     * On failure the original bitmap is returned unrotated; when a rotation happens src is
     * recycled.
     */
    public static Bitmap rotateBitmapIfNeeded(String filename, Bitmap src) {

        Bitmap dst;
        try {
            int orientation = getOrientation(filename);
            dst = rotateBitmapIfNeeded(src, getDegrees(orientation));
        } catch (Exception e) {
            Log.e(TAG, "Failed to create rotated bitmap: " + e.getMessage());
            dst = src;
        }

        return dst;
    }

    /**
     * Re-encodes the stream as an upright JPEG at quality 100, decoded toward 300x300, when EXIF
     * orientation asks for rotation. Returns null both when no rotation is needed and on any
     * failure, so null alone does not signal an error; the stream must support reset because
     * orientation reading and decodeBitmapStream both read it.
     */
    public static byte[] rotateBitmapIfNeeded(Context context, InputStream is) {
        try {
            int degrees = getDegrees(getOrientation(is));
            if (degrees > 0) {
                is.reset();
                Bitmap decoded = decodeBitmapStream(context, is, 300, 300);
                Bitmap rotated = rotateBitmapIfNeeded(decoded, degrees);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                rotated.compress(Bitmap.CompressFormat.JPEG,100,bos);
                byte[] r = bos.toByteArray();
                Utils.tryCloseHandle(bos);
                return r;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to create rotated bitmap: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns a rotated copy and recycles src, or src itself when degrees is 0 or rotation fails;
     * after a successful rotation src must not be used.
     */
    public static Bitmap rotateBitmapIfNeeded(Bitmap src, int degrees) {

        Bitmap dst = src;
        if (degrees == 0) return dst;

        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // The filter flag smooths pixels while rotating.
            dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            recycleBitmapIfNeeded(src);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create rotated bitmap: " + e.getMessage());
        }

        return dst;
    }

    /**
     * Decodes a file downsampled toward the request and scaled by density: inTargetDensity is the
     * device dpi and inDensity is 320 for images wider than 320 and taller than 480, else 160.
     * Example: a 300x400 image on a 480 dpi device with inSampleSize 1 uses inDensity 160 and
     * decodes at three times its size, 900x1200.
     */
    public static Bitmap decodeBitmapFile(Context context, String filename, int reqWidth, int reqHeight) {

        System.gc();

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inTargetDensity = dm.densityDpi;
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        if (options.inSampleSize <= 0) {
            options.inSampleSize = 1;
        }

        if (options.outWidth > 320 && options.outHeight > 480) {
            options.inDensity = 320;
        } else {
            options.inDensity = 160;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // 16 KB scratch buffer for the decoder.
        options.inTempStorage = new byte[16*1024];
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * inDensity stays unset, so BitmapFactory takes the density of the resource's drawable folder
     * and scales to the device dpi.
     */
    public static Bitmap decodeBitmapResource(Context context, int resId, int reqWidth, int reqHeight) {

        System.gc();

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inTargetDensity = dm.densityDpi;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        if (options.inSampleSize <= 0) {
            options.inSampleSize = 1;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inTempStorage = new byte[16*1024];
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * The bounds pass reads the stream, so reset must rewind it before the real decode; a stream
     * that cannot reset makes this log and return null.
     */
    public static Bitmap decodeBitmapStream(Context context, InputStream stream, int reqWidth, int reqHeight) {
        try {
            System.gc();

            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inTargetDensity = dm.densityDpi;
            BitmapFactory.decodeStream(stream, null, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            if (options.inSampleSize <= 0) {
                options.inSampleSize = 1;
            }

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inTempStorage = new byte[16 * 1024];
            stream.reset();

            return BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception e) {
            Log.e(TAG, "Failed to decode bitmap stream: " + e.getMessage());
            return null;
        }
    }

    /**
     * A BitmapDrawable's own bitmap is returned without redrawing; any other drawable is drawn
     * once at its intrinsic size onto a new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size report a non-positive value, so a 1x1 bitmap is used to
        // keep createBitmap from failing.
        if (width <= 0 || height <= 0) {
            width = height = 1;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Writes the bitmap in the given format at quality 80, creating the file if absent; returns
     * false if the file cannot be created or any exception occurs, and the finally block closes
     * the stream even when compress throws.
     */
    public static boolean saveBitmap(Bitmap bitmap, String filename, Bitmap.CompressFormat type) {

        try {
            Log.d(TAG, "Caching image to " + filename);
            File file = new File(filename);
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    Log.e(TAG, "Failed to create file: " + filename);
                    return false;
                }
            }

            FileOutputStream fos = new FileOutputStream(filename); // The filename/path to save to cache
            try {
                bitmap.compress(type, 80, fos); // Save the bitmap
            } finally {
                fos.close();
            }
            return true;
        } catch (Exception e) {
            // Ignore the error and just log it
            Log.e(TAG, "Failed to save image to " + filename);
            return false;
        }
    }



}
