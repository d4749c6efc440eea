/*
 * Decides which sound and scene assets are installed and allowed, finds their audio and image
 * files on disk, and builds pictures, thumbnails and playback threads from them. Each image getter
 * tries the same chain of sources: a bundled resource, then a prepared device image, then an image
 * generated from a base image, then a default drawable. A generated image is saved as PNG under
 * the name the earlier lookup step searches for, so the next call loads it directly. Generated
 * images are subsampled while decoding, cropped around a focus point by calculateCutFrame and
 * drawn by createCutBitmap. The audio type read from a file's first four bytes decides how
 * createAudioThread wraps the stream. The public static fields are shared settings read by these
 * methods, so callers set them before loading anything.
 */
package com.zenvira.library;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SoundInfoUtils {

    private static final String LOG_TAG = "SoundInfoUtils";

    // This will define how we scale down high resolution images.
    public static int TARGET_DENSITY = 0;

    // This will define a filter for what sounds we support in this build.
    // If empty, everything is valid.
    public static String SOUND_FILTER = "";

    /**
     * Sample rate passed to AudioThread when the file does not supply one. CAF and WND files
     * overwrite it from their headers, so in practice only WAV sounds use it.
     */
    public static int DEFAULT_SAMPLE_RATE = 22050;

    /**
     * A sound passes if it is a bundled resource, or if an audio file exists for it and its name
     * passes SOUND_FILTER. An empty filter lets every installed file pass.
     */
    public static boolean isValidSound(Context context, SoundInfo sound) {
        boolean result = true;
        // Resource sounds skip both the file check and the filter and are always valid.
        if (sound.isResource() == false) {
            String filename = findAudioFileWithName(context, sound.filename);
            if (null == filename) {
                result = false;
            }
            else if (SOUND_FILTER.length() > 0) {
                // The filter is a plain substring test, not a list match. For example, with a
                // filter of "rain,ocean", a sound named "rain" passes, and so does any name that
                // occurs inside that string.
                String check = sound.filename;
                if (canDelete(context,sound)) {
                    // Imported sounds all have the same filename,
                    // but because they are deletable, let them pass the filter.
                    check = "import";
                }
                // Deletable imports are tested as "import", so the filter must contain that word
                // for imported sounds to show up.
                result = SOUND_FILTER.contains(check);
            }
        }
        return result;
    }

    /**
     * Only file-based sounds can be deleted. For WND files the decision comes from the file's own
     * flags. For every other type it comes from the SoundInfo. Any failure while reading the WND
     * header leaves the result false.
     */
    public static boolean canDelete(Context ctx, SoundInfo sound) {
        boolean result = false;
        if (sound.isResource() == false) {

            // The type comes from the first four bytes of the file (see getAudioType). Code 2 is
            // WND.
            int type = getAudioType(ctx, sound);
            if (type == 2) { // WND
                InputStream stream = null;
                try {
                    stream = createFileStream(ctx, sound);
                    WhiteNoiseData wnd = new WhiteNoiseData(ctx, stream);
                    // A WND file is deletable only if its header flags equal 1 and the sound
                    // itself is removable. Both conditions must hold.
                    if (wnd.getFlags() == 1) {
                        if (sound.isRemovable()) {
                            result = true;
                        }
                    }
                }
                catch (FileNotFoundException ex) {
                    Log.e(LOG_TAG,"File not found: " + ex.getMessage());
                }
                catch (IOException ex) {
                    Log.e(LOG_TAG,"Error reading file: " + ex.getMessage());
                }
                catch (NullPointerException ex) {
                    Log.e(LOG_TAG,"Error reading file: " + ex.getMessage());
                }
                catch (IllegalArgumentException ex) {
                    Log.e(LOG_TAG,"Error reading file: " + ex.getMessage());
                }
                finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        }
                        catch (IOException ex) {
                            Log.e(LOG_TAG,"Error closing file: " + ex.getMessage());
                        }
                    }
                }
            }
            else {
                // For CAF, WAV and unrecognised files, removability is taken straight from the
                // sound.
                result = sound.isRemovable();
            }
        }

        return result;
    }

    /**
     * Checks only that one of the .wnd/.caf/.wav files exists. Unlike isValidSound, it ignores
     * SOUND_FILTER and never treats resource sounds as valid by default.
     */
    public static boolean isAudioAvailable(Context ctx, SoundInfo sound) {
        boolean result = false;

        String filename = findAudioFileWithName(ctx, sound.filename);
        if (filename != null) {
            result = true;
        }

        return result;
    }

    /**
     * Mutates the scene by removing every sound that fails isValidSound. It returns false only
     * when nothing is left, so callers should drop the scene in that case.
     */
    public static boolean isValidScene(Context context, SoundScene scene) {
        SoundInfo[] sounds = scene.getAllSounds();

        // The loop walks the array obtained before any removal, and the sounds are fetched again
        // afterwards to count what remains.
        for (int i=0; i<sounds.length; i++) {
            SoundInfo sound = sounds[i];
            if (isValidSound(context,sound) == false) {
                // This sound shouldn't be here. We don't have it installed.
                // Pull it out of the scene so the app doesn't crash.
                scene.removeSound(sound);
            }
        }

        // If this scene has no valid sounds, remove it too.
        SoundInfo[] valid = scene.getAllSounds();
        // An empty scene, whether it started empty or was emptied by the loop above, reports as
        // invalid.
        if (valid.length == 0) {
            return false;
        }

        return true;
    }

    // Asset Helper functions

    public static Bitmap decodeBitmapResource(Context context, int resId, int reqWidth, int reqHeight) {
        // Two-pass decode. The first pass reads only the dimensions, which calculateInSampleSize
        // uses to choose a subsampling factor. The second pass decodes the pixels at that reduced
        // size.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inTargetDensity = SoundInfoUtils.TARGET_DENSITY;
        // With inJustDecodeBounds set, this call allocates no pixels. It only fills outWidth and
        // outHeight.
        BitmapFactory.decodeResource(context.getResources(), resId, options);

        // inJustDecodeBounds must be cleared before the real decode, or the returned bitmap would
        // be null.
        options.inSampleSize = SoundInfoUtils.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
            
        return BitmapFactory.decodeResource(context.getResources(), resId, options);

    }

    /**
     * Same two-pass decode as decodeBitmapResource, but for a file path, plus a source density.
     * inDensity and inTargetDensity together let BitmapFactory scale the result by their ratio.
     */
    public static Bitmap decodeBitmapFile(Context context, String filename, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inTargetDensity = SoundInfoUtils.TARGET_DENSITY;

        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = SoundInfoUtils.calculateInSampleSize(options, reqWidth, reqHeight);

        // Try to load the bitmap as HDPI resolution if more than 320x480
        options.inDensity = 160;
        // Both sides must strictly exceed 320x480 to count as high resolution. For example,
        // 800x1200 gets density 240, while exactly 320x480 stays at 160.
        if (options.outWidth > 320) {
            if (options.outHeight > 480) {
                options.inDensity = 240;
            }
        }

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename,options);

    }

    /**
     * Lookup chain for a single sound's picture. A resource is decoded at the requested size.
     * Otherwise the method tries an existing _android image, then a cropped copy of the base
     * image, then the default noise picture.
     */
    public static Bitmap getPictureForSize(Context context, SoundInfo sound, int reqWidth, int reqHeight) {
        Bitmap result = null;
        if (sound.isResource()) {
            // Simple, just load the resource
            result = decodeBitmapResource(context,sound.picture,reqWidth,reqHeight);
        }
        else {

            // The _android file may be one prepared with the sound or one cached by an earlier
            // call of this method.
            String filename = findDeviceImageFile(context,sound.filename);
            if (filename != null) {
                result = decodeBitmapFile(context,filename,reqWidth,reqHeight);
            }
            else {
                // Check for a base image we can create a picture from.
                filename = findBaseImageFile(context,sound.filename);
                if (filename != null) {
                    // The generated picture ignores reqWidth and reqHeight. It is 640x960, or
                    // 320x480 for low and medium target densities, so the cached file has the same
                    // size for every caller.
                    int width = 640;
                    int height = 960;
                    if (TARGET_DENSITY == 160 ||
                            TARGET_DENSITY == 120) {
                        width = 320;
                        height = 480;
                    }

                    result = createResizedImage(filename,width,height,sound.focusX, sound.focusY);
                    if (result != null) {
                        // Saving as <name>_android.png lets findDeviceImageFile pick it up next
                        // time and skip the crop.
                        String assetName = sound.filename + "_android.png";
                        String androidFile = Utils.getDataDirWithFile(context, assetName);
                        saveBitmap(context,result,androidFile);
                    }
                }

                // This point is reached when there is no base image, or when createResizedImage
                // returned null, for example for images under 100 pixels on a side.
                if (result == null) {
                    // No picture, no pre-processed picture? Then just return the default
                    result = decodeBitmapResource(context,R.drawable.noise_white,reqWidth,reqHeight);
                }
            }
        }

        return result;
    }

    /**
     * Wraps the sized picture in a drawable. The (Resources, Bitmap) constructor is looked up by
     * reflection so the drawable gets the resources' density. If that lookup or call throws
     * anything, the method falls back to the one-argument constructor.
     */
    public static BitmapDrawable getPictureDrawableForSize(Context context, SoundInfo sound, int reqWidth, int reqHeight) {
        Bitmap bm = getPictureForSize(context,sound,reqWidth,reqHeight);
        BitmapDrawable drawable = null;
        try {
            // Reflection keeps this code loadable where that constructor does not exist, with the
            // exception path as the fallback.
            Constructor c = BitmapDrawable.class.getConstructor(Resources.class,Bitmap.class);
            drawable = (BitmapDrawable)c.newInstance(context.getResources(),bm);
        }
        catch (Exception ex) {
            Log.w(LOG_TAG, "Detected older version of Android while loading bitmap. Using deprecated methods.");
            drawable = new BitmapDrawable(bm);
        }
        return drawable;
    }

    /**
     * Same chain as getPictureForSize, but the target size is fixed by TARGET_DENSITY: 320x480 at
     * densities 120 and 160, and 640x960 otherwise.
     */
    public static Bitmap getPicture(Context context, SoundInfo sound) {
        Bitmap result = null;

        // These dimensions serve as both the decode target and the size of any generated picture.
        int width = 640;
        int height = 960;
        if (TARGET_DENSITY == 160 ||
                TARGET_DENSITY == 120) {
            width = 320;
            height = 480;
        }

        if (sound.isResource()) {
            // Simple, just load the resource
            result = decodeBitmapResource(context,sound.picture,width,height);
        }
        else {

            String filename = findDeviceImageFile(context,sound.filename);
            if (filename != null) {
                result = decodeBitmapFile(context,filename,width,height);
            }
            else {
                // Check for a base image we can create a picture from.
                filename = findBaseImageFile(context,sound.filename);
                if (filename != null) {

                    result = createResizedImage(filename,width,height,sound.focusX, sound.focusY);
                    if (result != null) {
                        String assetName = sound.filename + "_android.png";
                        String androidFile = Utils.getDataDirWithFile(context, assetName);
                        saveBitmap(context,result,androidFile);
                    }
                }

                // Unlike the sized variant, the default picture here is decoded at full size,
                // without subsampling.
                if (result == null) {
                    // No picture, no pre-processed picture? Then just return the default
                    result = BitmapFactory.decodeResource(context.getResources(), R.drawable.noise_white);
                }
            }
        }

        return result;
    }

    /**
     * Drawable form of getPicture, using the same reflective constructor with fallback as
     * getPictureDrawableForSize.
     */
    public static BitmapDrawable getPictureDrawable(Context context, SoundInfo sound) {
        Bitmap bm = getPicture(context,sound);
        BitmapDrawable drawable = null;
        try {
            Constructor c = BitmapDrawable.class.getConstructor(Resources.class,Bitmap.class);
            drawable = (BitmapDrawable)c.newInstance(context.getResources(),bm);
        }
        catch (Exception ex) {
            Log.w(LOG_TAG, "Detected older version of Android while loading bitmap. Using deprecated methods.");
            drawable = new BitmapDrawable(bm);
        }
        return drawable;
    }

    /**
     * Thumbnail chain: bundled icon resource, then an existing _thumb image, then an 80x80 rounded
     * thumbnail generated from the base image and cached as _thumb.png, then the default
     * thumbnail.
     */
    public static Bitmap getThumbnail(Context context, SoundInfo sound) {
        Bitmap result = null;

        if (sound.isResource()) {
            // Simple, just load the resource
            result = BitmapFactory.decodeResource(context.getResources(),sound.icon);
        }
        else {
            // Finds either a shipped thumbnail or one cached by an earlier call.
            String filename = findThumbImageFile(context,sound.filename);
            if (filename != null) {
                result = BitmapFactory.decodeFile(filename);
            }
            else {
                // Check for a base image we can create a thumbnail from.
                filename = findBaseImageFile(context,sound.filename);
                if (filename != null) {

                    // The sound's focus point keeps its subject inside the square crop.
                    result = createThumbImage(filename,sound.focusX, sound.focusY);
                    if (result != null) {
                        String assetName = sound.filename + "_thumb.png";
                        String thumbFile = Utils.getDataDirWithFile(context, assetName);
                        saveBitmap(context,result,thumbFile);
                    }
                }

                // Falls back when no base image exists or thumbnail creation failed.
                if (result == null) {
                    // No thumbnail, and no source image to create a thumbnail from.
                    // Just get the default one.
                    result = BitmapFactory.decodeResource(context.getResources(), R.drawable.noise_white_thumb);
                }
            }
        }

        return result;
    }

    /**
     * Drawable form of getThumbnail, using the same reflective constructor with fallback.
     */
    public static BitmapDrawable getThumbnailDrawable(Context context, SoundInfo sound) {
        Bitmap bm = getThumbnail(context,sound);
        BitmapDrawable drawable = null;
        try {
            Constructor c = BitmapDrawable.class.getConstructor(Resources.class,Bitmap.class);
            drawable = (BitmapDrawable)c.newInstance(context.getResources(),bm);
        }
        catch (Exception ex) {
            Log.w(LOG_TAG, "Detected older version of Android while loading bitmap. Using deprecated methods.");
            drawable = new BitmapDrawable(bm);
        }
        return drawable;
    }

    /**
     * Scene thumbnails try more sources than sound thumbnails. The order is a default resource,
     * then a _thumb image, then the base image, then the _android picture, then the default.
     */
    public static Bitmap getThumbnailForScene(Context context, SoundScene scene) {
        Bitmap result = null;

        // A positive value is treated as a resource id, and zero or less means no built-in
        // thumbnail. The same id is then decoded at full size.
        if (scene.getDefaultThumbnail() > 0) {
            // This is a default scene, just load a default thumbnail.
            result = BitmapFactory.decodeResource(context.getResources(),scene.getDefaultThumbnail());
        }
        else {

            String filename = scene.getFilename(context);
            String thumbFilename = findThumbImageFile(context,filename);
            if (thumbFilename != null) {
                result = BitmapFactory.decodeFile(thumbFilename);
            }
            else {
                // Check for a picture we can create a thumnbail from.
                String picFilename = findBaseImageFile(context,filename);
                if (picFilename != null) {
                    // Scenes have no focus point, so the crop is centred at 0.5, 0.5.
                    result = createThumbImage(picFilename,0.5,0.5);
                    if (result != null) {
                        String assetName = filename + "_thumb.png";
                        String thumbFile = Utils.getDataDirWithFile(context, assetName);
                        saveBitmap(context,result,thumbFile);
                    }
                }
                // This also catches a base image that was found but could not be turned into a
                // thumbnail. Both paths cache under the same _thumb.png name.
                if (result == null) {
                    String devicePicFilename = findDeviceImageFile(context,filename);
                    if (devicePicFilename != null) {
                        result = createThumbImage(devicePicFilename,0.5,0.5);
                        if (result != null) {
                            String assetName = filename + "_thumb.png";
                            String thumbFile = Utils.getDataDirWithFile(context, assetName);
                            saveBitmap(context,result,thumbFile);
                        }
                    }
                }

                if (result == null) {
                    // We don't have a thumbnail. Give a default one.
                    result = BitmapFactory.decodeResource(context.getResources(), R.drawable.noise_white_thumb);
                }
            }
        }

        return result;
    }

    /**
     * Drawable form of getThumbnailForScene, using the same reflective constructor with fallback.
     */
    public static BitmapDrawable getThumbnailDrawableForScene(Context context, SoundScene scene) {
        Bitmap bm = getThumbnailForScene(context,scene);
        BitmapDrawable drawable = null;
        try {
            Constructor c = BitmapDrawable.class.getConstructor(Resources.class,Bitmap.class);
            drawable = (BitmapDrawable)c.newInstance(context.getResources(),bm);
        }
        catch (Exception ex) {
            Log.w(LOG_TAG, "Detected older version of Android while loading bitmap. Using deprecated methods.");
            drawable = new BitmapDrawable(bm);
        }
        return drawable;
    }

    /**
     * Scene picture chain: default image resource, then an existing _android image, then a collage
     * of the scene's sounds, which is cached as _android.png.
     */
    public static Bitmap getPictureForScene(Context context, SoundScene scene) {
        Bitmap result = null;

        int width = 640;
        int height = 960;
        if (TARGET_DENSITY == 160 ||
                TARGET_DENSITY == 120) {
            width = 320;
            height = 480;
        }

        // A positive default image id marks a built-in scene.
        if (scene.getDefaultImage() > 0) {
            // Simple, just load the resource
            result = decodeBitmapResource(context,scene.getDefaultImage(),width,height);
        }
        else {
            String filename = scene.getFilename(context);
            String picFilename = findDeviceImageFile(context, filename);
            if (picFilename != null) {
                result = decodeBitmapFile(context,picFilename,width,height);
            }
            else {
                // The collage is built from the sounds' own pictures. Its result is null only if
                // the backing bitmap could not be created.
                result = createImageForSceneForSize(context,scene,width,height);

                if (result != null) {
                    String assetName = filename + "_android.png";
                    String androidFile = Utils.getDataDirWithFile(context, assetName);
                    saveBitmap(context,result,androidFile);

                } else {
                    // We don't have any images for this scene. Return the default image.
                    result = decodeBitmapResource(context,R.drawable.noise_white,width,height);
                }
            }
        }
        
        return result;
    }

    /**
     * Drawable form of getPictureForScene, using the same reflective constructor with fallback.
     */
    public static BitmapDrawable getPictureDrawableForScene(Context context, SoundScene scene) {
        Bitmap bm = getPictureForScene(context,scene);
        BitmapDrawable drawable = null;
        try {
            Constructor c = BitmapDrawable.class.getConstructor(Resources.class,Bitmap.class);
            drawable = (BitmapDrawable)c.newInstance(context.getResources(),bm);
        }
        catch (Exception ex) {
            Log.w(LOG_TAG, "Detected older version of Android while loading bitmap. Using deprecated methods.");
            drawable = new BitmapDrawable(bm);
        }
        return drawable;
    }

    /**
     * Like getPictureForScene, but decodes existing images at the requested size.
     */
    public static Bitmap getPictureForSceneForSize(Context context, SoundScene scene, int reqWidth, int reqHeight) {
        Bitmap result = null;

        if (scene.getDefaultImage() > 0) {
            // Simple, just load the resource
            result = decodeBitmapResource(context, scene.getDefaultImage(), reqWidth, reqHeight);
        }
        else {
            String filename = scene.getFilename(context);
            String picFilename = findDeviceImageFile(context, filename);
            if (picFilename != null) {
                result = decodeBitmapFile(context,picFilename,reqWidth,reqHeight);
            }
            else {
                // The collage is still built at the fixed 640x960 or 320x480 size, so the cached
                // _android.png is the same whichever size was requested.
                int width = 640;
                int height = 960;
                if (TARGET_DENSITY == 160 ||
                        TARGET_DENSITY == 120) {
                    width = 320;
                    height = 480;
                }

                result = createImageForSceneForSize(context,scene,width,height);

                if (result != null) {
                    String assetName = filename + "_android.png";
                    String androidFile = Utils.getDataDirWithFile(context, assetName);
                    saveBitmap(context,result,androidFile);

                } else {
                    // We don't have any images for this scene. Return the default image.
                    result = decodeBitmapResource(context, R.drawable.noise_white, reqWidth, reqHeight);
                }
            }
        }
        
        return result;
    }

    /**
     * Drawable form of getPictureForSceneForSize, using the same reflective constructor with
     * fallback.
     */
    public static BitmapDrawable getPictureDrawableForSceneForSize(Context context, SoundScene scene, int reqWidth, int reqHeight) {
        Bitmap bm = getPictureForSceneForSize(context,scene, reqWidth, reqHeight);
        BitmapDrawable drawable = null;
        try {
            Constructor c = BitmapDrawable.class.getConstructor(Resources.class,Bitmap.class);
            drawable = (BitmapDrawable)c.newInstance(context.getResources(),bm);
        }
        catch (Exception ex) {
            Log.w(LOG_TAG, "Detected older version of Android while loading bitmap. Using deprecated methods.");
            drawable = new BitmapDrawable(bm);
        }
        return drawable;
    }

    // Audio types: 0 = CAF, 1 = WAV, 2 = WND, 3 = unknown
    public static int getAudioType(Context ctx, SoundInfo sound) {
        // Stays empty if opening or reading fails. In that case, including when createFileStream
        // returned null and read threw, the method returns 3 (unknown).
        String type = "";
        try {
            // Load the first four bytes of this file and read the
            // header type.
            byte[] buffer = new byte[4];
            InputStream stream = createFileStream(ctx,sound);
            stream.read(buffer);
            // trim strips bytes at or below the space character from both ends, so a three-letter
            // tag such as "wnd" still matches when its fourth byte is such a byte.
            type = new String(buffer).trim();
            stream.close();
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "Error reading sound type: " + ex.getMessage());
        }

        // Matching ignores case, so "RIFF" maps to WAV (1) and "caff" maps to CAF (0).
        if (type.equalsIgnoreCase("riff")) {
            return 1;
        }
        else if (type.equalsIgnoreCase("caff")) {
            return 0;
        }
        else if (type.equalsIgnoreCase("wnd")) {
            return 2;
        }
        return 3;
    }

    /**
     * Returns a raw resource stream for bundled sounds, or a RAFStream over the first matching
     * .wnd/.caf/.wav file. Any failure is logged and yields null, so callers must check.
     */
    public static InputStream createFileStream(Context ctx, SoundInfo sound) {
        InputStream stream = null;
        try {
            if (sound.isResource()) {
                    stream = ctx.getResources().openRawResource(sound.sound);
            }
            else {
                // If no audio file exists, this is null and the RandomAccessFile constructor
                // throws. The catch below turns that into a null stream.
                String filename = findAudioFileWithName(ctx, sound.filename);
                RandomAccessFile f = new RandomAccessFile(filename,"r");
                stream = new RAFStream(f);
            }
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "Unable to open audio stream: " + ex.getMessage());
        }
        return stream;
    }

    // Audio Thread creation functions.
    public static AudioThread createAudioThread(Context ctx, SoundInfo sound, int bufferScale) throws Exception {
        // Builds a playback thread in four steps: identify the format, wrap the stream so only
        // sample data is read, take the sample rate from the header where there is one, then
        // attach a buffered input. It throws instead of returning null when the type is unknown or
        // the file cannot be opened.
        AudioThread result = null;

        int type = getAudioType(ctx, sound);

        // Unknown types are rejected before any stream is opened, so no stream is left open on
        // this path.
        if (type == 3) {
            throw new Exception("Failed to get audio type");
        }

        InputStream stream = createFileStream(ctx, sound);
        if (stream == null) {
            throw new Exception("Failed to get audio stream");
        }

        int rate = DEFAULT_SAMPLE_RATE;
        // available() is taken as the whole stream length here. It is used below to compute the
        // WAV data length.
        int size = stream.available();

        // For example, a 44,144-byte WAV file yields a stream that starts at offset 44 and reads
        // 44,100 bytes of sample data at DEFAULT_SAMPLE_RATE.
        if (type == 1) { // WAV: skip the 44 byte header
            PartialStream x = new PartialStream(stream,44,size-44);
            stream = x;
        }
        else if (type == 0) { // CAF
            // The CAF stream reads the file's header and supplies its own sample rate.
            CAFStream caf = new CAFStream(stream);
            rate = caf.SamplesPerSec;
            stream = caf;
        }
        else if (type == 2) { // WND
            // WND containers are opened as a WhiteNoiseData, and only the first sound header
            // (index 0) is played. Its rate and size replace the defaults.
            WhiteNoiseData data = new WhiteNoiseData(ctx, stream);
            WhiteNoiseData.WNDSoundHeader header = data.getSound(0);
            rate = header.rate;
            size = header.soundSize;

            // Header format 2 is decoded through CAFStream using the header. Any other format is
            // read as the raw byte range given by the header's offset and data size.
            if (header.format == 2) {
                InputStream x = new CAFStream(header, stream);
                stream = x;
            }
            else {
                PartialStream x = new PartialStream(stream,header.offset,header.dataSize);
                stream = x;
            }
        }
        // The rate must be final before this constructor runs, because the thread's buffer size is
        // obtained from it on the next line.
        result = new AudioThread(sound,bufferScale,rate);

        int size2 = result.getBufferSize();
        // The buffered reader holds four of the thread's buffers, so reads from the file happen in
        // larger chunks than playback consumes.
        TMBufferedInputStream input = new TMBufferedInputStream(stream,size2 * 4);

        int pPriority = result.getPriority();
        Log.d(LOG_TAG,"AudioThread current priority = " + pPriority);
        // Playback threads always run at maximum priority. The old value is only logged.
        pPriority = Thread.MAX_PRIORITY;
        Log.d(LOG_TAG, "AudioThread new Priority = " + pPriority);
        result.setPriority(pPriority);

        // The thread gets its input only after its priority is set, and it is returned without
        // being started.
        result.setInput(input);

        return result;
    }

    // Bitmap Tools
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        // Each side's ratio is rounded to the nearest integer. For example, a 1000x2000 image
        // requested at 640x960 gives hr = round(2.08) = 2 and wr = round(1.56) = 2.
        int hr = (int)Math.round((float)height / (float)reqHeight);
        int wr = (int)Math.round((float)width / (float)reqWidth);

        int inSampleSize = 1;

        // The smaller ratio wins, so the more constrained side decides. For example, 3000x1000 at
        // 640x960 gives hr 1 and wr 5, so the sample size is 1. BitmapFactory treats any value at
        // or below 1 as no subsampling.
        if (hr < wr) {
            inSampleSize = hr;
        }
        else {
            inSampleSize = wr;
        }

        return inSampleSize;
    }

    /**
     * Decodes a resource subsampled toward the requested size, cuts a region of the target's
     * aspect ratio around the focus point, and scales it to exactly reqWidth x reqHeight. It
     * returns null for images under 100 pixels on either side, or if the decode fails.
     */
    public static Bitmap createResizedImage(Context ctx, int resId, int reqWidth, int reqHeight, double focusX, double focusY) {
        Bitmap result = null;

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // Turning off density scaling keeps outWidth and outHeight in the same pixel units as the
        // decoded bitmap, which the cut frame depends on.
        bmOptions.inScaled = false;
        BitmapFactory.decodeResource(ctx.getResources(), resId, bmOptions);
        // Images under 100 pixels on either side are rejected, and callers then fall back to
        // defaults.
        if (bmOptions.outWidth >= 100 &&
            bmOptions.outHeight >= 100) {

            bmOptions.inSampleSize = SoundInfoUtils.calculateInSampleSize(bmOptions, reqWidth, reqHeight);
            // inJustDecodeBounds is still true here, so this pass only refreshes outWidth and
            // outHeight to the subsampled size. The cut frame is then computed in the coordinates
            // of the bitmap that is actually decoded.
            BitmapFactory.decodeResource(ctx.getResources(), resId, bmOptions);
            RectF cutFrame = calculateCutFrame(bmOptions, reqWidth, reqHeight, focusX, focusY);

            bmOptions.inJustDecodeBounds = false;
            Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), resId, bmOptions);
            if (bm != null) {

                RectF newFrame = new RectF(0,0,reqWidth,reqHeight);
                result = createCutBitmap(bm,newFrame,cutFrame,0);

            }

        }
        return result;
    }

    /**
     * Reads the EXIF Orientation tag through reflection on android.media.ExifInterface. Any
     * failure returns 0, including a missing class or a missing tag, where parsing null throws.
     */
    public static int getOrientation(String filePath) {
        int result = 0;
        try {
            Class exifClass = Class.forName("android.media.ExifInterface");
            Constructor exifConstruct = exifClass.getConstructor(String.class);
            Method attribMethod = exifClass.getMethod("getAttribute", String.class);
            Object exifInstance = exifConstruct.newInstance(filePath);
            String attribValue = (String)attribMethod.invoke(exifInstance, "Orientation");
            // The tag is stored as a decimal string, so it is parsed to its integer value.
            result = Integer.parseInt(attribValue);
        }
        catch (Exception ex) {
            Log.w(LOG_TAG, "Failed to read image orientation: " + ex.getMessage());
        }
        return result;
    }

    /**
     * File version of the resource variant above, with the same size floor and the same two bounds
     * passes. It also rotates the output to match the EXIF orientation.
     */
    public static Bitmap createResizedImage(String filename, int reqWidth, int reqHeight, double focusX, double focusY) {
        Bitmap result = null;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        bmOptions.inScaled = false;
        BitmapFactory.decodeFile(filename, bmOptions);
        if (bmOptions.outWidth >= 100 &&
                bmOptions.outHeight >= 100) {

            bmOptions.inSampleSize = SoundInfoUtils.calculateInSampleSize(bmOptions, reqWidth, reqHeight);
            BitmapFactory.decodeFile(filename, bmOptions);
            RectF cutFrame = calculateCutFrame(bmOptions, reqWidth, reqHeight, focusX, focusY);

            bmOptions.inJustDecodeBounds = false;
            Bitmap bm = BitmapFactory.decodeFile(filename, bmOptions);
            if (bm == null) {
                return null;
            }

            // Reading the orientation opens the file a third time through ExifInterface.
            int orientation = getOrientation(filename);

            int degrees = 0;

            // EXIF orientation 3 maps to 180 degrees, 6 to 90 and 8 to 270. Any other value,
            // including 1 (normal) and 0 (unreadable), leaves the image unrotated.
            switch (orientation) {
                case 3: {
                    degrees = 180;
                    break;
                }

                case 6: {
                    degrees = 90;
                    break;
                }

                case 8: {
                    degrees = 270;
                }
            }

            RectF newFrame = new RectF(0, 0, reqWidth, reqHeight);
            result = createCutBitmap(bm, newFrame, cutFrame, degrees);
            
        }
        return result;
    }

    /**
     * Finds the largest source rectangle with the output's aspect ratio, centred on the focus
     * point as far as the image edges allow. Focus values outside 0..1 are reset to the centre.
     */
    public static RectF calculateCutFrame(BitmapFactory.Options options, int width, int height, double focusX, double focusY) {

        int oWidth = options.outWidth;
        int oHeight = options.outHeight;

        // assume range 0-1
        if (focusX > 1.0 || focusX < 0) {
            focusX = 0.5;
        }
        if (focusY > 1.0 || focusY < 0) {
            focusY = 0.5;
        }

        // The focus is converted from a fraction to source pixels.
        focusX = focusX * oWidth;
        focusY = focusY * oHeight;

        float wDiff = oWidth - width;
        float hDiff = oHeight - height;

        float sRatioNormal = 1.0f;

        // The side with the smaller excess over the target sets the scale. For example, a 1000x800
        // source and a 640x960 target give wDiff 360 and hDiff -160, so the ratio is 800/960 =
        // 0.833 and the frame is about 533x800.
        if (wDiff <= hDiff) {
            // Add vertical margins
            sRatioNormal = (float)oWidth/(float)width;
        }
        else {
            // Add Horizontal margins
            sRatioNormal = (float)oHeight/(float)height;
        }

        // The frame keeps the target's aspect ratio and fits inside the source along the chosen
        // side. xMax and yMax are how far it can slide before it crosses the far edge.
        RectF frame = new RectF(0,0,sRatioNormal*width, sRatioNormal*height);
        float xMax = oWidth - frame.width();
        float yMax = oHeight - frame.height();

        float cCenterX = frame.centerX();
        float cCenterY = frame.centerY();

        // Subtracting half the frame size centres the frame on the focus. Continuing the example,
        // a centred focus gives deltaX = 500 - 266.7 = 233.3 and deltaY = 400 - 400 = 0.
        double deltaX = focusX - cCenterX;
        double deltaY = focusY - cCenterY;

        // Keep the origin between the 0 edge and the max
        if (deltaX < 0) {
            deltaX = 0;
        }
        else if (deltaX > xMax) {
            deltaX = xMax;
        }

        if (deltaY < 0) {
            deltaY = 0;
        }
        else if (deltaY > yMax) {
            deltaY = yMax;
        }

        // The frame keeps its size and moves its top-left corner to the clamped offset.
        frame.offsetTo((float)deltaX,(float)deltaY);

        // Correct any small overshoot of float conversion.
        if (frame.width() > oWidth) {
            frame.right = oWidth;
        }
        if (frame.height() > oHeight) {
            frame.bottom = oHeight;
        }

        return frame;
    }

    /**
     * Draws the cutFrame region of bm scaled to fill newFrame, on a fresh ARGB bitmap the size of
     * newFrame. The canvas is rotated about the centre of newFrame by rotateAngle degrees first.
     */
    public static Bitmap createCutBitmap(Bitmap bm, RectF newFrame, RectF cutFrame, int rotateAngle) {
        Bitmap result = null;

        int width = (int)newFrame.width();
        int height = (int)newFrame.height();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        // The canvas is filled with opaque grey first, so any area the drawn image does not cover
        // shows grey instead of transparency.
        canvas.drawColor(0xff888888);
        canvas.save();
        // The canvas is saved before rotating, so the rotation applies only to this draw and is
        // undone by restore.
        canvas.rotate(rotateAngle,newFrame.centerX(),newFrame.centerY());
        Matrix matrix = new Matrix();
        // FILL maps the cut rectangle exactly onto the output, scaling each axis independently, so
        // cut frames from calculateCutFrame keep their proportions.
        matrix.setRectToRect(cutFrame,newFrame, Matrix.ScaleToFit.FILL);
        canvas.drawBitmap(bm, matrix, null);
        canvas.restore();

        result = bitmap;

        return result;
    }

    /**
     * Builds an 80x80 thumbnail: a 72x72 crop (80 minus a 4-pixel inset on each side) clipped to a
     * rounded square with a 16-pixel corner, over a grey rounded shadow. It returns null if the
     * crop or the bitmap fails.
     */
    public static Bitmap createThumbImage(String filename, double focusX, double focusY) {
        Bitmap result = null;

        int w = 80;
        int h = 80;
        int inset = 4;
        int corner = 16;
        int shadowSize = 2;
        int blurSize = 1;

        int shadowColor = 0xFF505050;

        // Both sides use h, which makes the crop square. With the defaults it is 72x72.
        Bitmap thumb = createResizedImage(filename,h-inset*2,h-inset*2,focusX,focusY);

        if (thumb != null) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                Canvas c = new Canvas(bitmap);
                // Alpha 1 gives an almost fully transparent black fill.
                c.drawARGB(1,0,0,0);

                // With the defaults the shadow rectangle spans 1,1 to 73,73. The shadow layer
                // draws it offset by 2 pixels and blurred by 1.
                RectF frame = new RectF(inset-3,inset-3,w-inset-3,w-inset-3);
                Paint shadow = new Paint();
                shadow.setColor(shadowColor);
                shadow.setAntiAlias(true);
                shadow.setShadowLayer(blurSize, shadowSize, shadowSize, shadowColor);
                c.drawRoundRect(frame,corner,corner,shadow);

                frame = new RectF(0,0,h-inset*2,h-inset*2);

                Path p = new Path();
                p.addRoundRect(frame,corner,corner, Path.Direction.CW);

                // The clip confines the image to the rounded square at 0,0 to 72,72, so its
                // corners match the rounded shadow.
                c.clipPath(p);

                c.drawBitmap(thumb,0,0,null);

                result = bitmap;

            }
        }


        return result;
    }

    /**
     * Makes a collage of the scene's sound pictures on a grey canvas. Each picture is cropped to a
     * tile size and drawn at the left/top of its Rect, and only those two fields of each Rect are
     * read. Sounds without a picture leave their tile grey.
     */
    public static Bitmap createImageForSceneForSize(Context ctx, SoundScene scene, int reqW, int reqH) {
        Bitmap result = null;

        int canvasW = reqW;
        int canvasH = reqH;

        SoundInfo[] items = scene.getAllSounds();

        ArrayList<Rect> cutFrames = new ArrayList<Rect>();

        int width = 0;
        int height = 0;

        // Four or more sounds use a 2x2 grid of half-size tiles. For example, a 640x960 canvas
        // gives 320x480 tiles at lefts 0 and 321 and tops 0 and 480. A fifth origin sits at
        // 160,240, centred on the canvas.
        if (items.length >= 4) {

            width = canvasW/2;
            height = canvasH/2;

            cutFrames.add(new Rect(0,0,width,height));
            cutFrames.add(new Rect(width+1,0,width,height));
            cutFrames.add(new Rect(0,height,width,height));
            cutFrames.add(new Rect(width+1,height,width,height));
            cutFrames.add(new Rect(canvasW/2 - width/2,canvasH/2 - height/2,width,height));
        }
        else {

            // With fewer than four sounds, the canvas is split into full-height columns. For
            // example, three sounds on 640 pixels give 213-pixel columns starting at x = 0, 214
            // and 428.
            width = canvasW / items.length;
            height = canvasH;
            cutFrames.add(new Rect(0,0,width,height));
            cutFrames.add(new Rect(width+1,0,width,height));
            cutFrames.add(new Rect(width+width+2,0,width,height));
        }

        Bitmap bitmap = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xff888888);

        for (int i=0; i<items.length; i++) {

            SoundInfo info = items[i];
            Rect r = cutFrames.get(i);

            Bitmap source = null;

            if (info.isResource()) {

                // Resource sounds are cropped from their picture resource using their focus point.
                source = SoundInfoUtils.createResizedImage(ctx,info.picture,width,height,info.focusX, info.focusY);

            }
            else {

                String filename = findBaseImageFile(ctx,info.filename);
                if (filename != null) {
                    source = SoundInfoUtils.createResizedImage(filename,width,height,info.focusX, info.focusY);
                }
            }

            if (source != null) {
                // A picture that could not be loaded is skipped, and the grey background shows in
                // its place.
                canvas.drawBitmap(source, r.left, r.top, null);
            }

        }

        result = bitmap;

        return result;
    }

    // Asset Management Functions

    public static String findAudioFileWithName(Context ctx, String filename) {
        // Returns the first existing audio file among <name>.wnd, <name>.caf and <name>.wav, tried
        // in that order inside the directory Utils.getDataDirWithFile resolves, or null if none
        // exists.
        String dirPath = Utils.getDataDirWithFile(ctx,filename);

        String test = dirPath + ".wnd";
        File f = new File(test);
        if (f.exists() == false) {
            test = dirPath + ".caf";
            f = new File(test);
            if (f.exists() == false) {
                test = dirPath + ".wav";
                f = new File(test);
                if (f.exists() == false) {
                    test = null;
                }
            }
        }

        return test;
    }

    public static String findDeviceImageFile(Context ctx, String filename) {
        // Returns the first existing device-sized picture among _android.jpg, _android.jpeg and
        // _android.png, or null. Generated pictures are cached as the .png variant.
        String dirPath = Utils.getDataDirWithFile(ctx,filename);

        String test = dirPath + "_android.jpg";
        File f = new File(test);
        if (f.exists() == false) {
            test = dirPath + "_android.jpeg";
            f = new File(test);
            if (f.exists() == false) {
                test = dirPath + "_android.png";
                f = new File(test);
                if (f.exists() == false) {
                    test = null;
                }
            }
        }

        return test;
    }

    public static String findBaseImageFile(Context ctx, String filename) {
        // Returns the first existing source image among .jpg, .jpeg and .png with no suffix, or
        // null. Pictures and thumbnails are generated from this image.
        String dirPath = Utils.getDataDirWithFile(ctx,filename);

        String test = dirPath + ".jpg";
        File f = new File(test);
        if (f.exists() == false) {
            test = dirPath + ".jpeg";
            f = new File(test);
            if (f.exists() == false) {
                test = dirPath + ".png";
                f = new File(test);
                if (f.exists() == false) {
                    test = null;
                }
            }
        }

        return test;
    }

    public static String findThumbImageFile(Context ctx, String filename) {
        // Returns the first existing thumbnail among _thumb.jpg, _thumb.jpeg and _thumb.png, or
        // null. Generated thumbnails are cached as the .png variant.
        String dirPath = Utils.getDataDirWithFile(ctx,filename);

        String test = dirPath + "_thumb.jpg";
        File f = new File(test);
        if (f.exists() == false) {
            test = dirPath + "_thumb.jpeg";
            f = new File(test);
            if (f.exists() == false) {
                test = dirPath + "_thumb.png";
                f = new File(test);
                if (f.exists() == false) {
                    test = null;
                }
            }
        }

        return test;
    }

    /**
     * Deletes one file of each kind: audio, thumbnail, device picture and base image.
     */
    public static void removeAssets(Context ctx, SoundInfo sound) {
        // Clean up the asset dir of sound artifacts.
        String filename = findAudioFileWithName(ctx, sound.filename);
        // Each lookup returns only the first matching extension. If both a .jpg and a .png exist,
        // only the .jpg is removed by this call. The results of the deletes are ignored.
        if (filename != null) {
            File f = new File(filename);
            f.delete();
        }
        filename = findThumbImageFile(ctx, sound.filename);
        if (filename != null) {
            File f = new File(filename);
            f.delete();
        }
        filename = findDeviceImageFile(ctx, sound.filename);
        if (filename != null) {
            File f = new File(filename);
            f.delete();
        }
        filename = findBaseImageFile(ctx, sound.filename);
        if (filename != null) {
            File f = new File(filename);
            f.delete();
        }
    }

    /**
     * Same cleanup as removeAssets, keyed by the scene's file name instead of a sound's.
     */
    public static void removeAssetsForScene(Context ctx, SoundScene scene) {
        // Clean up the asset dir of scene artifacts.
        String sceneFilename = scene.getFilename(ctx);
        String filename = findAudioFileWithName(ctx, sceneFilename);
        if (filename != null) {
            File f = new File(filename);
            f.delete();
        }
        filename = findThumbImageFile(ctx, sceneFilename);
        if (filename != null) {
            File f = new File(filename);
            f.delete();
        }
        filename = findDeviceImageFile(ctx, sceneFilename);
        if (filename != null) {
            File f = new File(filename);
            f.delete();
        }
        filename = findBaseImageFile(ctx, sceneFilename);
        if (filename != null) {
            File f = new File(filename);
            f.delete();
        }
    }

    /**
     * Writes the bitmap as a PNG to the given path, creating the file if needed. Any error is
     * logged and swallowed, so callers carry on with the in-memory bitmap whether or not the cache
     * was written.
     */
    public static void saveBitmap(Context ctx, Bitmap bm, String filename) {
        try {
            File f = new File(filename);
            if (f.exists() == false) {
                f.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(filename);

            // PNG is lossless, so the quality value of 60 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 60, out);

            out.close();
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "Unable to save image to " + filename);
        }

    }

}
