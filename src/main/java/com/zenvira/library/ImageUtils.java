package com.zenvira.library;

import a.j.a.a_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Common utilities for manipulating images.
 */
public class ImageUtils {

    public static final String TAG = "ImageUtils";

    /**
     * Plain mutable width/height pair.
     */
    public static class Size {
        public int width = 0;
        public int height = 0;
        public Size(int w, int h) {
            width = w;
            height = h;
        }
    }

    /**
     * Calculates the largest possible sample size by checking the min and max
     * values of the bitmap.
     *
     * @param options
     *            , the options containing the original width and height.
     * @param reqWidth
     *            , the required storing width for the image.
     * @param reqHeight
     *            , the required storing height for the image.
     * @return the largest possible sample size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // options must come from a bounds-only decode so that outWidth/outHeight are set. A
        // non-positive requested size always yields 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes a bitmap file into a bitmap resource up to your requested width and height. The
     * resulting bitmap will be as close to the requested size as possible to conserve memory.
     *
     * @param context
     *            , the current context.
     * @param requestedImageFile
     *            , the file of the image that needs to be loaded.
     * @param reqWidth
     *            , the requested width of the final bitmap resource.
     * @param reqHeight
     *            , the requested height of the final bitmap resource.
     * @return the requested bitmap if possible, null otherwise.
     */
    public static Bitmap decodeBitmapFile(Context context, String requestedImageFile, int reqWidth, int reqHeight) {
        // Obtain the dimensions of the image without loading it as a bitmap
        System.gc();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // The first pass reads only the dimensions and allocates no pixels. The second pass reuses
        // these options with inJustDecodeBounds cleared.
        opts.inTargetDensity = metrics.densityDpi;

        BitmapFactory.decodeFile(requestedImageFile, opts);

        opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);
        if (opts.inSampleSize <= 0) {
            opts.inSampleSize = 1;
        }

        // Load the bitmap using the new sample size
        if (opts.outWidth > 320 && opts.outHeight > 480) {
            opts.inDensity = 320;
        } else {
            opts.inDensity = 160;
        }
        // Decodes that fail return null.
        opts.inJustDecodeBounds = false;
        opts.inTempStorage = new byte[16 * 1024];
        opts.inPurgeable = true;

        // Load the bitmap and resize it based on the input width and height.
        return BitmapFactory.decodeFile(requestedImageFile, opts);
    }

    /**
     * Decodes a resource bitmap resource up to your requested width and height.
     * The resulting bitmap will be as close to the requested size as possible
     * to conserve memory.
     *
     * @param context
     *            , the current context.
     * @param resourceId
     *            , the id of the requested resource.
     * @param reqWidth
     *            , the requested width of the final bitmap resource.
     * @param reqHeight
     *            , the requested height of the final bitmap resource.
     * @return the requested bitmap if possible, null otherwise.
     */
    public static Bitmap decodeBitmapResource(Context context, int resourceId, int reqWidth, int reqHeight) {

        // Obtain the dimensions of the image without loading it as a bitmap
        System.gc();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // inDensity is not set here, so decodeResource applies the resource's own density.
        opts.inTargetDensity = metrics.densityDpi;

        BitmapFactory.decodeResource(context.getResources(), resourceId, opts);

        opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);
        if (opts.inSampleSize <= 0) {
            opts.inSampleSize = 1;
        }

        // Load the bitmap using the new sample size
        opts.inJustDecodeBounds = false;
        opts.inTempStorage = new byte[16 * 1024];
        opts.inPurgeable = true;

        // Load the bitmap and resize it based on the input width and height.
        return BitmapFactory.decodeResource(context.getResources(), resourceId, opts);
    }

    /**
     * Decodes a bitmap from the requested image stream as a bitmap resource
     * up to your requested width and height. The resulting bitmap will be as
     * close to the requested size as possible to conserve memory.
     *
     * @param context
     *            , the current context.
     * @param imageStream
     *            , the stream containing the requested image.
     * @param reqWidth
     *            , the requested width of the final bitmap resource.
     * @param reqHeight
     *            , the requested height of the final bitmap resource.
     * @return the requested bitmap if possible, null otherwise.
     */
    public static Bitmap decodeBitmapStream(Context context, InputStream imageStream, int reqWidth, int reqHeight) {

        try {
            // Obtain the dimensions of the image without loading it as a
            // bitmap
            System.gc();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            opts.inTargetDensity = metrics.densityDpi;

            // The bounds pass consumes the stream, so the caller must have placed a mark that
            // reset() can return to. If the stream cannot reset, it is caught below and null is
            // returned.
            BitmapFactory.decodeStream(imageStream, null, opts);

            opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);

            if (opts.inSampleSize <= 0) {
                opts.inSampleSize = 1;
            }

            // Load the bitmap using the new sample size
            opts.inJustDecodeBounds = false;
            opts.inTempStorage = new byte[16 * 1024];
            opts.inPurgeable = true;

            // Re-locate the stream
            imageStream.reset();

            // Load the bitmap and resize it based on the input width and
            // height.
            return BitmapFactory.decodeStream(imageStream, null, opts);
        } catch (Exception e) {
            Log.e(TAG, "Failed to decode bitmap stream: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the stored orientation value. A missing tag or any read failure yields 0.
     */
    public static int getOrientation(String sourceImage) {
        int orientation = 0;
        try {
            a_2 exifInterface = new a_2(sourceImage);
            orientation = exifInterface.a("Orientation", -1);
            if(orientation == -1) {
                orientation = 0;
            }
        } catch (Exception ex) {
            Log.w(TAG, "Failed to read image orientation: " + ex.getMessage());
            orientation = 0;
        }

        return orientation;
    }

    public static void recycleBitmapIfNeeded(Bitmap bitmap) {
        if(bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Existing files are truncated and overwritten. Quality 80 applies to lossy formats only. Any
     * exception gives false.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        try  {
            Log.d(TAG, "Caching image to " + path);
            File file = new File(path);
            if(!file.exists()) {
                if (!file.createNewFile()) {
                    Log.e(TAG, "Failed to create file: " + path);
                    return false;
                }
            }

            FileOutputStream fout = new FileOutputStream(path);
            try {
                bitmap.compress(format, 80, fout);
            } finally {
                fout.close();
            }
        } catch(Exception e) {
            Log.e(TAG, "Failed to save image to " + path);
            return false;
        }
        return true;
    }

    /**
     * On success the source bitmap is recycled, so callers must use only the returned bitmap. If
     * rotation fails, the untouched source is returned.
     */
    public static Bitmap rotateBitmapIfNeeded(Bitmap sourceBitmap, int degrees) {
        if(degrees == 0) {
            return sourceBitmap;
        }

        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
            if(rotatedBitmap != null) {
                recycleBitmapIfNeeded(sourceBitmap);
                return rotatedBitmap;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to create rotated bitmap: " + ex.getMessage());
        }

        return sourceBitmap;
    }

    public static Bitmap rotateBitmapIfNeeded(String path, Bitmap sourceBitmap) {
        try {
            int orientation = getOrientation(path);
            if(orientation == -1) {
                return sourceBitmap;
            }

            int rotateAngle = 0;
            // Orientation 8 maps to 270°, 3 to 180° and 6 to 90°. Any other value leaves the angle
            // at 0, and the source comes back unchanged.
            switch (orientation) {
                case 8: {
                    rotateAngle = 270;
                    break;
                }
                case 3: {
                    rotateAngle = 180;
                    break;
                }
                case 6: {
                    rotateAngle = 90;
                    break;
                }
            }

            return rotateBitmapIfNeeded(sourceBitmap, rotateAngle);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to create rotated bitmap: " + ex.getMessage());
            return sourceBitmap;
        }
    }

}
