/*
 * Static helpers for sound and scene records, covering four jobs. They find a record's audio in
 * packaged assets or app storage, identify the container from its first four bytes, and build a
 * buffered playback thread over it. They decide what a record allows (play, edit, delete, share,
 * upload) from file presence, flags and keys in its data map. They build pictures and thumbnails
 * through a fallback chain of cached file, asset photo, collage and default photo, saving each new
 * result under a name from getPhotoCacheName so later calls find it on disk. Mix edits re-sort the
 * sounds, rebuild the derived fields, write the scene asynchronously and clear its caches before
 * running the caller's callback.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.ImageUtils.Size;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.WhiteNoiseData;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.audio.AudioThread;
import com.zenvira.whitenoise.library.audio.CAFStream;
import com.zenvira.whitenoise.library.audio.PartialStream;
import com.zenvira.whitenoise.library.audio.RAFStream;
import com.zenvira.whitenoise.library.audio.TMBufferedInputStream;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.helpers.PicassoHelper;
import com.zenvira.whitenoise.library.localization.Localization;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.palette.graphics.Palette;

public class SoundInfoUtils
{
    private static final String LOG_TAG = "SoundInfoUtils";

    // Audio types: 0 = CAFF (IMA4), 1 = WAVE (PCM), 2 = WND, 3 = unknown

    public static AudioThread createAudioThread(Context context, SoundInfo wns, int session_id) throws Exception
    {
        // The type probe opens and closes its own stream, so the stream used for playback is
        // opened separately below. Type 3 covers both an unrecognised header and a file that could
        // not be opened, and either one stops here before any playback stream exists.
        int type = getAudioType(context, wns);
        if (type == 3)
        {
            throw new Exception("Failed to get audio type");
        }

        // This fresh stream starts at byte zero, so each wrapper below sees the whole container
        // header. The four bytes the probe read came from a different stream.
        InputStream input_stream = createFileStream(context, wns);
        if (input_stream == null)
        {
            throw new Exception("Failed to get audio stream");
        }

        AudioThread result = null;

        // Size, rate and duration begin as defaults that each branch may replace. Only the WND
        // branch sets a duration; WAVE keeps the default sample rate because its header is not
        // parsed here.
        int size = 0;
        int rate =  WhiteNoiseDefs.Sound.SAMPLE_RATE;
        double duration = 0;

        InputStream process_stream = input_stream;
        // Size starts as whatever available() reports for the newly opened stream. The WAVE branch
        // treats that figure as the whole file length.
        size = input_stream.available();

        if (type == 1)
        {
            // WAVE data follows the 44-byte canonical RIFF header, so a 1,000,044-byte file gives
            // size 1,000,000 and a PartialStream that starts at offset 44.
            size = size - 44;
            process_stream = new PartialStream(input_stream, 44, size);
        }
        else if (type == 0)
        {
            // CAFStream reads the CAF header itself, and its SamplesPerSec replaces the default
            // rate. The size stays at the available() figure taken above.
            CAFStream cafStream = new CAFStream(input_stream);
            process_stream = cafStream;
            rate = cafStream.SamplesPerSec;
        }
        else if (type == 2)
        {
            // For a WND file, playback takes the sound's own index. Its header supplies the rate,
            // the byte size (replacing available()) and the duration. For CAF and WAVE the
            // duration stays 0.
            try
            {
                WhiteNoiseData data = new WhiteNoiseData(context, input_stream);
                WhiteNoiseData.WNDSoundHeader header = data.getSound(wns.soundIndex());
                rate = header.rate;
                size = header.soundSize;
                duration = data.getDuration(wns.soundIndex());

                WhiteNoiseData.WNDSoundHeader selectedSound = header;
                // Sound format: 2 = CAF, 1 = WAVE
                if (selectedSound.format == 2)
                {
                    process_stream = new CAFStream(selectedSound, input_stream);
                }
                else if (selectedSound.format == 1)
                {
                    process_stream = new PartialStream(input_stream, selectedSound.offset, selectedSound.dataSize);
                }
                else
                {
                    Log.e(LOG_TAG, "Attempted to play unknown format: " + selectedSound.format);
                    throw new Exception("Unknown audio format");
                }
            }
            catch (Exception ex)
            {
                // On a WND header failure the caller gets no stream back, so the stream is closed
                // here before the exception is rethrown.
                Utils.tryCloseHandle(input_stream);
                throw ex;
            }
        }

        // The thread is built with the chosen rate and then reports its own buffer size. Length
        // and duration are set before the input stream is attached.
        result = new AudioThread(wns, session_id, rate);
        int buffer_size = result.getBufferSize();
        result.setLength(size);
        result.setDuration(duration);

        int bufferMultiplier = 4;

        // The read-ahead buffer holds four of the thread's buffers. A buffer size of 4096 bytes,
        // for example, gives a 16,384-byte TMBufferedInputStream over the decoding or slicing
        // stream.
        TMBufferedInputStream buffered_input = new TMBufferedInputStream(process_stream, (buffer_size * bufferMultiplier));

        int oldPriority = result.getPriority();
        int newPriority = 10;

        // The priority is changed before the input is attached and before the thread is returned.
        // The old value is kept only for the log line.
        result.setPriority(newPriority);
        result.setInput(buffered_input);

        Log.d(LOG_TAG, "AudioThread priority changed from: " + oldPriority + " to: " + newPriority);

        return result;
    }

    public static String findAssetSoundPath(Context context, SoundInfo wns)
    {
        return findAssetSoundPath(context, wns.filename);
    }

    public static AssetFileDescriptor openAssetFd(Context context, String path)
    {
        // Failures are logged and return null rather than throwing. A descriptor that is returned
        // must later be released through closeAssetFd.
        AssetFileDescriptor result = null;
        try
        {
            AssetManager am = context.getAssets();
            result = am.openFd(path);
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Failed to open asset at path: " + path + "\n" + ex.getMessage());
        }
        return result;
    }

    public static void closeAssetFd(AssetFileDescriptor afd)
    {
        // A null descriptor is ignored and an exception from close() is only logged, so failure
        // paths can call this without checking first.
        if (afd != null)
        {
            try
            {
                afd.close();
            }
            catch (Exception ex)
            {
                Log.e(LOG_TAG, "Failed to close asset file descriptor: " + ex.getMessage());
            }
        }
    }

    public static InputStream openAsset(Context context, String path)
    {
        // A missing asset gives null instead of an exception. tryOpenAsset relies on this to test
        // whether an asset exists.
        InputStream result = null;
        try
        {
            AssetManager am = context.getAssets();
            result = am.open(path);
        }
        catch (Exception ex)
        {
            result = null;
        }
        return result;
    }

    public static int getAudioType(Context context, SoundInfo wns)
    {
        // A null stream from createFileStream still reaches the stream overload, which then
        // reports type 3 without reading anything.
        InputStream input_stream = createFileStream(context, wns);
        int result = getAudioType(input_stream);
        Utils.tryCloseHandle(input_stream);
        return result;
    }

    public static int getAudioType(String path)
    {
        // A null or empty path makes createFileStream return null, which maps straight to type 3.
        InputStream input_stream = createFileStream(path);
        if (input_stream == null)
        {
            return 3;
        }
        int result = getAudioType(input_stream);
        Utils.tryCloseHandle(input_stream);
        return result;
    }

    public static int getAudioType(InputStream input_stream)
    {
        int result = 3;

        // The id stays empty if the stream is null, the read fails or the stream is empty, and an
        // empty id matches no tag, so the result is 3.
        String id = "";
        byte header[] = new byte[4];
        try
        {
            if (input_stream != null)
            {
                if (input_stream.read(header) > 0)
                {
                    // Bytes that were not filled stay zero, and trim() strips characters at or
                    // below space. A "WND" tag followed by a space or zero byte therefore still
                    // compares equal to "wnd". The default charset decodes the bytes.
                    id = new String(header).trim();
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Failed to read audio type from stream: " + ex.getMessage());
        }

        // The tags compare case-insensitively, so "RIFF", "riff" and "Riff" all give type 1.
        if (id.equalsIgnoreCase("riff"))
        {
            result = 1;
        }
        else if (id.equalsIgnoreCase("caff"))
        {
            result = 0;
        }
        else if (id.equalsIgnoreCase("wnd"))
        {
            result = 2;
        }

        return result;
    }

    public static String getAudioTypeName(Context context, SoundInfo wns)
    {
        // The names follow the type comment above the class; any other code is shown in brackets,
        // such as "UNKNOWN (3)".
        int type = getAudioType(context, wns);

        String result = "";
        switch (type)
        {
            case 1:
                result = "PCM";
                break;
            case 0:
                result = "IMA4";
                break;
            case 2:
                result = "WND";
                break;
            default:
                result = "UNKNOWN (" + type + ")";
                break;
        }

        return result;
    }

    public static WhiteNoiseData openSoundDataFile(Context context, SoundInfo wns)
    {
        WhiteNoiseData result = null;
        try
        {
            // Only WND files have the multi-sound header, so any other type gives null before a
            // second stream is opened.
            int type = SoundInfoUtils.getAudioType(context, wns);
            if (type != 2)
            {
                Log.e(LOG_TAG, "Failed to open wnd file header: not a wnd file.");
                return null;
            }

            InputStream stream = createFileStream(context, wns);
            if (stream == null)
            {
                Log.e(LOG_TAG, "Failed to open wnd file header: failed to open stream.");
                return null;
            }

            // If the result is not null, the caller owns it and must close it, as the three header
            // getters below do. An invalid file is closed here before null is returned.
            WhiteNoiseData d = new WhiteNoiseData(context, stream);
            if (!d.isValid())
            {
                Log.e(LOG_TAG, "Failed to open wnd file header: invalid data file.");
                d.close();
                return null;
            }
            result = d;
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Failed to open wnd file header: " + ex.getMessage());
            return null;
        }
        return result;
    }

    public static int getSoundVersion(Context context, SoundInfo wns)
    {
        if (wns == null)
        {
            return -1;
        }

        // A positive "version" in the record's data acts as a cache, while 0 or the default -1
        // leads to reading the file. Example: a missing key gives -1, the header reports 2, and 2
        // is stored and returned.
        int result = wns.getDataInt("version", -1);
        if (result > 0)
        {
            return result;
        }

        WhiteNoiseData.WNDFileHeader header = getSoundFileHeader(context, wns);
        if (header != null)
        {
            wns.setData("version", header.version);
            return header.version;
        }

        // A file that is not WND, or whose header cannot be read, is reported as version 1.
        return 1;
    }

    public static int getSoundChannels(Context context, SoundInfo wns)
    {
        if (wns == null)
        {
            return -1;
        }

        // Same caching rule as the version: only a positive "channels" value is trusted; otherwise
        // the selected sound's header is read and its channel count stored.
        int result = wns.getDataInt("channels", -1);
        if (result > 0)
        {
            return result;
        }

        WhiteNoiseData.WNDSoundHeader sound = getSoundHeader(context, wns);
        if (sound != null)
        {
            wns.setData("channels", sound.channels);
            return sound.channels;
        }

        // Without a readable WND header the sound is assumed to be mono.
        return 1;
    }

    public static int getSoundRate(Context context, SoundInfo wns)
    {
        // Rate is not cached. Every call reopens and re-parses the file, and -1 means no WND
        // header could be read.
        int result = -1;

        WhiteNoiseData.WNDSoundHeader header = getSoundHeader(context, wns);
        if (header != null)
        {
            result = header.rate;
        }

        return result;
    }

    public static WhiteNoiseData.WNDFileHeader getSoundFileHeader(Context context, SoundInfo wns)
    {
        // Each header getter opens its own WhiteNoiseData, copies one value out and closes it.
        // Calling several of them in a row parses the file once per call.
        WhiteNoiseData data = openSoundDataFile(context, wns);
        WhiteNoiseData.WNDFileHeader result = null;
        if (data != null)
        {
            result = data.getFileHeader();
            data.close();
        }
        return result;
    }

    public static WhiteNoiseData.WNDSoundHeader getSoundHeader(Context context, SoundInfo wns)
    {
        WhiteNoiseData data = openSoundDataFile(context, wns);
        WhiteNoiseData.WNDSoundHeader result = null;
        if (data != null)
        {
            // The sound header is chosen by the record's soundIndex, the same index
            // createAudioThread uses for playback.
            result = data.getSound(wns.soundIndex());
            data.close();
        }
        return result;
    }

    public static double getSoundDuration(Context context, SoundInfo wns)
    {
        WhiteNoiseData data = openSoundDataFile(context, wns);

        double result = -1;
        if (data != null)
        {
            // Returns -1 when the file is not a readable WND.
            result = data.getDuration(wns.soundIndex());
            data.close();
        }

        return result;
    }

    public static InputStream createFileStream(Context context, SoundInfo wns)
    {
        InputStream result = null;
        try
        {
            // Assets win over app storage. isAsset and findAssetSoundPath each probe the asset
            // folders, so an asset sound is looked up twice before it is opened.
            if (isAsset(context, wns.filename))
            {
                AssetManager am = context.getAssets();
                String assetPath = findAssetSoundPath(context, wns);
                result = am.open(assetPath);
            }
            else
            {
                // A non-asset sound is searched for under the app's data directories; if none
                // match, the path is null and the path overload returns null.
                String path = findAudioFileWithName(context, wns.filename);
                result = createFileStream(path);
            }
        }
        catch (Exception e)
        {
            // Any failure, including a missing asset between the probe and the open, is logged and
            // turned into null.
            Log.exception(LOG_TAG, "Failed to open audio stream for: " + wns.name, e);
            result = null;
        }
        return result;
    }

    public static InputStream createFileStream(String path)
    {
        InputStream result = null;
        try
        {
            // The file is opened read-only through RandomAccessFile and wrapped as an InputStream;
            // a null or empty path gives null.
            if (path != null && path.length() != 0)
            {
                RandomAccessFile file = new RandomAccessFile(path, "r");
                RAFStream stream = new RAFStream(file);
                result = stream;
            }
        }
        catch (Exception e)
        {
            Log.exception(LOG_TAG, "Failed to open audio stream for: " + path, e);
            result = null;
        }
        return result;
    }

    public static boolean isAsset(Context context, SoundScene scn)
    {
        if (scn == null)
        {
            return false;
        }

        // Mixes are never assets
        if (scn.type == WhiteNoiseDefs.ContentType.MIX)
        {
            return false;
        }

        // A scene counts as an asset when its filename resolves to a packaged audio file in either
        // asset folder.
        String assetPath = findAssetSoundPath(context, scn.filename);
        if (assetPath != null && assetPath.length() > 0)
        {
            return true;
        }

        return false;
    }

    public static String findAssetSoundPath(Context context, String filename)
    {
        String result = null;

        // A null or empty name gives null at once, which isAsset reads as "not an asset".
        if (filename == null || filename.length() == 0)
        {
            return null;
        }

        // Extensions are tried in TYPES order, and for each one sounds/ is tried before alarms/.
        // With two extensions the probes run sounds/name+first, alarms/name+first,
        // sounds/name+second, alarms/name+second, and the first that opens wins.
        for (int i = 0; i < WhiteNoiseDefs.Sound.TYPES.length; i++)
        {
            String test_filename = filename + WhiteNoiseDefs.Sound.TYPES[i];
            String test_path = "sounds/" + test_filename;
            if (tryOpenAsset(context, test_path))
            {
                return test_path;
            }

            test_path = "alarms/" + test_filename;
            if (tryOpenAsset(context, test_path))
            {
                return test_path;
            }
        }

        return result;
    }

    public static String findAudioFile(Context context, SoundInfo wns)
    {
        // The result is either a relative asset path or an absolute file path, so callers must
        // know which kind they received before opening it.
        String asset = findAssetSoundPath(context, wns);
        if (asset != null && asset.length() > 0)
        {
            return asset;
        }

        return findAudioFileWithName(context, wns.filename);
    }

    public static String createPlistFile(Context context, SoundScene scn)
    {
        if (context == null || scn == null)
        {
            return null;
        }

        // A trailing separator is added when missing: "/data/tmp" becomes "/data/tmp/". The export
        // file is then "/data/tmp/." + uid + ".plist", a hidden file that is overwritten on each
        // call.
        String baseDir = Utils.getTempDataDir(context);
        if (baseDir.charAt(baseDir.length() - 1) != File.separatorChar)
        {
            baseDir += File.separator;
        }

        String baseName = "." + scn.uid;
        String appSoundFilePath = baseDir + baseName + ".plist";

        File appSoundFile = new File(appSoundFilePath);

        try
        {
            // The scene's export text is written as-is. Any failure while exporting or writing
            // returns null instead of a path.
            String plistData = scn.export();

            PrintWriter out = new PrintWriter(appSoundFile);
            out.write(plistData);
            out.close();

            Log.d(LOG_TAG, "SHARE DEBUG: Saved plist to path: " + appSoundFile.getAbsolutePath() + " with data:\n" + plistData);
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Failed to create plist file: " + ex.getMessage());
            return null;
        }

        return appSoundFile.getAbsolutePath();
    }

    public static String getClassicUid(SoundScene scn)
    {
        if (scn == null)
        {
            return "";
        }

        // Only sound scenes carry the "classic" key; mixes and any other type give an empty
        // string.
        if (scn.type == WhiteNoiseDefs.ContentType.SOUND)
        {
            return scn.getDataString("classic", "");
        }
        return "";
    }

    public static String getUpgradeUid(SoundScene scn)
    {
        if (scn == null)
        {
            return "";
        }

        // Like getClassicUid, this returns the "upgrade" key for sound scenes only. isStockSound
        // treats any non-empty value as stock.
        if (scn.type == WhiteNoiseDefs.ContentType.SOUND)
        {
            return scn.getDataString("upgrade", "");
        }
        return "";
    }

    public static boolean isCorrupt(Context context, String path)
    {
        boolean result = false;

        // An empty path is not reported as corrupt. Callers that need presence must check it
        // separately, as canDelete does with isSoundMissing.
        if (path == null || path.length() == 0)
        {
            return false;
        }

        int type = getAudioType(path);

        // A WND file is corrupt when its header fails validation or cannot be parsed. WAVE and CAF
        // files are taken as sound once their tag matches.
        if (type == 2)
        {
            InputStream input_stream = null;
            try
            {
                input_stream = createFileStream(path);
                WhiteNoiseData data = new WhiteNoiseData(context, input_stream);
                result = !data.isValid();
            }
            catch (Exception ex)
            {
                Log.exception(LOG_TAG, "Error reading file", ex);
                return true;
            }
            finally
            {
                Utils.tryCloseHandle(input_stream);
            }
        }
        else if (type == 3)
        {
            result = true;
        }

        return result;
    }

    public static boolean canPlay(Context context, String path)
    {
        boolean result = false;

        int type = getAudioType(path);

        // A WND file is playable only when its header is valid and its version is at most 2.
        // Version 3 gives false while version 1 or 2 gives true.
        if (type == 2)
        {
            InputStream input_stream = null;
            try
            {
                input_stream = createFileStream(path);
                WhiteNoiseData data = new WhiteNoiseData(context, input_stream);
                if (!data.isValid())
                {
                    return false;
                }

                // Only data file versions up to 2 are supported
                int version = data.getVersion();
                result = 2 >= version;
            }
            catch (Exception ex)
            {
                Log.exception(LOG_TAG, "Error reading file", ex);
                return false;
            }
            finally
            {
                Utils.tryCloseHandle(input_stream);
            }
        }
        else if (type != 3)
        {
            result = true;
        }

        return result;
    }

    public static boolean isCorrupt(Context context, SoundInfo wns)
    {
        // Only the data directories are searched, so an asset sound resolves to a null path and is
        // reported as not corrupt.
        String path = findAudioFileWithName(context, wns.filename);
        return isCorrupt(context, path);
    }

    public static boolean canPlay(Context context, SoundInfo wns)
    {
        if (wns == null)
        {
            return false;
        }

        // Packaged assets count as playable without being opened.
        if (isAsset(context, wns.filename))
        {
            return true;
        }

        String path = findAudioFileWithName(context, wns.filename);
        if (path == null || path.length() == 0)
        {
            return false;
        }

        return canPlay(context, path);
    }

    public static boolean canDelete(Context context, SoundInfo wns)
    {
        // Packaged assets can never be deleted. A record whose file is missing can be, so that a
        // record with no file behind it can still be removed.
        if (isAsset(context, wns.filename))
        {
            return false;
        }

        if (isSoundMissing(context, wns.filename))
        {
            return true;
        }

        String path = findAudioFileWithName(context, wns.filename);
        return canDeleteAudio(context, path);
    }

    public static boolean canDeleteAudio(Context context, String path)
    {
        if (context == null || path == null || path.length() == 0)
        {
            return false;
        }

        // CAF and WAVE files always give false here. For WND the flags must equal 1 exactly; a
        // value such as 3 still gives false because the test is equality, not a bit test.
        int type = getAudioType(path);

        // If its a WND, then we can only delete it if its an import type
        if (type == 2)
        {
            int flags = 0;
            InputStream input_stream = null;
            try
            {
                input_stream = createFileStream(path);
                WhiteNoiseData data = new WhiteNoiseData(context, input_stream);
                if (!data.isValid())
                {
                    return false;
                }
                // Flags are read before the finally block closes the stream; the decision is made
                // after the stream is gone.
                flags = data.getFlags();
            }
            catch (Exception ex)
            {
                Log.exception(LOG_TAG, "Error reading file", ex);
                return false;
            }
            finally
            {
                Utils.tryCloseHandle(input_stream);
            }

            return flags == 1;
        }
        else
        {
            return false;
        }
    }

    public static boolean canDeleteOrShare(Context context, SoundScene scn)
    {
        if (scn == null)
        {
            return false;
        }

        boolean result = false;

        // Sound scenes follow the same steps as canDelete. Mixes can always be deleted or shared,
        // and any other scene type returns false.
        if (scn.type == WhiteNoiseDefs.ContentType.SOUND)
        {
            if (isAsset(context, scn))
            {
                return false;
            }

            if (isSoundMissing(context, scn.filename))
            {
                return true;
            }

            String path = findAudioFileWithName(context, scn.filename);
            result = canDeleteAudio(context, path);
        }
        else if (scn.type == WhiteNoiseDefs.ContentType.MIX)
        {
            result = true;
        }

        return result;
    }

    public static boolean canEdit(Context context, SoundInfo wns)
    {
        // findAudioFileWithName never searches assets, so an asset-only sound fails this first
        // check and cannot be edited.
        if (!isAudioFileAvailable(context, wns.filename))
        {
            return false;
        }

        if (isStockSound(context, wns))
        {
            return false;
        }

        if (isMarketSound(wns))
        {
            return false;
        }

        // When the record names a device, only that device may edit it; the id is compared without
        // regard to case. Records with no device id are editable only if they are recordings.
        String device_id = wns.getDataString("deviceid", "");
        if (device_id != null && device_id.length() > 0)
        {
            return Utils.getDeviceId(context).equalsIgnoreCase(device_id);
        }

        return isRecording(context, wns);
    }

    public static boolean canEdit(Context context, SoundScene scn)
    {
        if (scn == null)
        {
            return false;
        }

        // A mix is editable unless its flags carry SOUNDS_MARKET; no file checks apply to mixes.
        if (scn.type == WhiteNoiseDefs.ContentType.MIX)
        {
            return !WhiteNoiseDefs.Flags.hasFlag(scn.flags, WhiteNoiseDefs.Flags.SOUNDS_MARKET);
        }

        if (!isAudioFileAvailable(context, scn.filename))
        {
            return false;
        }

        if (isStockSound(context, scn))
        {
            return false;
        }

        if (isMarketSound(scn))
        {
            return false;
        }

        String device_id = scn.getDataString("deviceid", "");
        if (device_id != null && device_id.length() > 0)
        {
            return Utils.getDeviceId(context).equalsIgnoreCase(device_id);
        }

        return isRecording(context, scn);
    }

    public static boolean isRecording(Context context, SoundInfo wns)
    {
        if (wns == null)
        {
            return false;
        }

        if (isAsset(context, wns.filename))
        {
            return false;
        }

        // A recording is a non-asset record whose "recordingVersion" string is non-empty.
        String recordingVersion = wns.getDataString("recordingVersion", "");
        return recordingVersion != null && recordingVersion.length() > 0;
    }

    public static boolean isRecording(Context context, SoundScene scn)
    {
        if (scn == null)
        {
            return false;
        }

        // Mixes are never recordings, whatever their data holds.
        if (scn.type == WhiteNoiseDefs.ContentType.MIX)
        {
            return false;
        }

        if (isAsset(context, scn))
        {
            return false;
        }

        String recordingVersion = scn.getDataString("recordingVersion", "");
        return recordingVersion != null && recordingVersion.length() > 0;
    }

    public static String getRecordingDate(SoundScene scn)
    {
        // Mixes give an empty string. For sounds a null from the data map is also turned into an
        // empty string.
        if (scn.type == WhiteNoiseDefs.ContentType.MIX)
        {
            return "";
        }

        String result = scn.getDataString("recordingDate", "");
        if (result == null)
        {
            result = "";
        }
        return result;
    }

    public static boolean isMarketSound(SoundInfo wns)
    {
        if (wns == null)
        {
            return false;
        }

        // Either the market flag bit or a true "market" boolean in the data marks a sound as
        // market content.
        if (WhiteNoiseDefs.Flags.hasFlag(wns.flags, WhiteNoiseDefs.Flags.SOUNDS_MARKET))
        {
            return true;
        }
        return wns.getDataBoolean("market", false);
    }

    public static boolean isGeneratedSound(Context context, SoundInfo wns)
    {
        if (isAsset(context, wns.filename))
        {
            return false;
        }

        // Only the exact source value "generator", compared without regard to case, marks a
        // generated sound; assets never count. createNewSoundInfo is where "source" is set.
        String source = wns.getDataString("source", "");
        return source != null && source.equalsIgnoreCase("generator");
    }

    public static boolean isMarketSound(SoundScene scn)
    {
        if (scn == null)
        {
            return false;
        }

        if (WhiteNoiseDefs.Flags.hasFlag(scn.flags, WhiteNoiseDefs.Flags.SOUNDS_MARKET))
        {
            return true;
        }
        return scn.getDataBoolean("market", false);
    }

    public static boolean canUploadScene(Context context, SoundScene scn)
    {
        if (context == null || scn == null)
        {
            return false;
        }

        // Only mixes and sounds are uploadable; stock and market content is then excluded.
        if (!scn.isMix() && !scn.isSound())
        {
            return false;
        }

        if (isStockSound(context, scn))
        {
            return false;
        }

        if (isMarketSound(scn))
        {
            return false;
        }

        return true;
    }

    public static boolean isStockSound(Context context, SoundInfo wns)
    {
        if (wns == null)
        {
            return false;
        }

        // We can't edit/export/delete sounds that came with the app
        if (WhiteNoiseDefs.Flags.hasFlag(WhiteNoiseDefs.Flags.SOUNDS_STOCK, wns.flags))
        {
            return true;
        }
        if (wns.getDataBoolean("stock", false))
        {
            return true;
        }
        String upgradeScene = wns.getDataString("upgrade", "");
        if (upgradeScene.length() > 0)
        {
            return true;
        }

        if (isAsset(context, wns.filename))
        {
            return true;
        }

        return false;
    }

    public static boolean isStockSound(Context context, SoundScene wns)
    {
        if (wns == null)
        {
            return false;
        }

        // We can't edit/export/delete sounds that came with the app
        if (WhiteNoiseDefs.Flags.hasFlag(wns.flags, WhiteNoiseDefs.Flags.SOUNDS_STOCK))
        {
            return true;
        }
        if (wns.getDataBoolean("stock", false))
        {
            return true;
        }
        String upgradeScene = wns.getDataString("upgrade", "");
        if (upgradeScene.length() > 0)
        {
            return true;
        }

        if (isAsset(context, wns))
        {
            return true;
        }

        return false;
    }

    public static boolean isAsset(Context context, String filename)
    {
        String assetPath = findAssetSoundPath(context, filename);
        if (assetPath != null && assetPath.length() > 0)
        {
            return true;
        }
        return false;
    }

    public static boolean isValidSound(Context context, SoundInfo wns, String BASE_SOUNDS_PATH)
    {
        // Assets are always valid. Otherwise the sound file must exist under the given base path,
        // or under the default data directories when the base path is null.
        if (isAsset(context, wns.filename))
        {
            return true;
        }

        String path = null;

        if (BASE_SOUNDS_PATH != null)
        {
            path = findAudioFileInDirectory(BASE_SOUNDS_PATH, wns.filename);
        }
        else
        {
            path = findAudioFileWithName(context, wns.filename);
        }

        if (path == null)
        {
            return false;
        }

        // FILTER is a plain string and contains() is a substring test. A non-empty FILTER of
        // "rain,wind" therefore admits the filename "rain" and also "ain". Deletable imports are
        // checked under the name "import" instead of their filename.
        if (WhiteNoiseDefs.Sound.FILTER.length() > 0)
        {
            String filter_name = wns.filename;
            if (canDeleteAudio(context, path))
            {
                filter_name = "import";
            }

            if (!WhiteNoiseDefs.Sound.FILTER.contains(filter_name))
            {
                Log.d(LOG_TAG, "Failed to find " + filter_name + " in filter.");
                return false;
            }
        }

        return true;
    }

    public static boolean isValidScene(Context context, SoundScene scn)
    {
        return isValidScene(context, scn, null);
    }

    public static boolean isValidScene(Context context, SoundScene scn, String BASE_SOUNDS_PATH)
    {
        // Validity here rests only on scn.valid(); the scene's sound files are not looked up.
        if (!scn.valid())
        {
            return false;
        }

        return true;
    }

    public static boolean hasMissingSounds(Context context, SoundScene scn)
    {
        if (scn == null || !scn.valid())
        {
            return false;
        }

        // A sound scene is missing only when it is neither an asset nor found in the data
        // directories.
        if (scn.type == WhiteNoiseDefs.ContentType.SOUND)
        {
            if (isAsset(context, scn))
            {
                return false;
            }

            return isSoundMissing(context, scn.filename);
        }

        if (scn.type == WhiteNoiseDefs.ContentType.MIX)
        {
            // For a mix the database query decides. Any returned entry means at least one member
            // sound is missing.
            List<SoundInfo> missing_sounds = WhiteNoiseDB.sharedInstance().getMissingSounds(scn);
            if (missing_sounds.size() > 0)
            {
                return true;
            }
        }

        return false;
    }

    public static boolean hasMissingSoundsInDirectory(Context context, SoundScene scn, String basePath)
    {
        if (scn == null || !scn.valid())
        {
            return false;
        }

        if (basePath == null || basePath.length() == 0)
        {
            return false;
        }

        if (scn.type == WhiteNoiseDefs.ContentType.SOUND)
        {
            if (isAsset(context, scn))
            {
                return false;
            }

            return isSoundMissingFromDirectory(basePath, scn);
        }

        if (scn.type == WhiteNoiseDefs.ContentType.MIX)
        {
            // A loaded mix checks each member's filename, skipping stock sounds. An unloaded mix
            // checks each sound id as if it were a filename in basePath, with no stock check.
            if (scn.isLoaded())
            {
                for (SoundInfo info : scn.sounds())
                {
                    if (!isStockSound(context, info))
                    {
                        if (isSoundMissingFromDirectory(basePath, info))
                        {
                            return true;
                        }
                    }
                }
            }
            else
            {
                for (String uid : scn.soundIds())
                {
                    if (isSoundMissingFromDirectory(basePath, uid))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean isAudioFileAvailable(Context context, String filename)
    {
        // Only the app's data directories are searched; a null or empty result means no file.
        String path = findAudioFileWithName(context, filename);
        if (path == null || path.length() <= 0)
        {
            return false;
        }
        return true;
    }

    public static boolean isSoundMissing(Context context, String filename)
    {
        // Assets are never missing. Other sounds are missing when no file with any known extension
        // exists in the data directories.
        if (isAsset(context, filename))
        {
            return false;
        }

        return !isAudioFileAvailable(context, filename);
    }

    public static boolean isSoundMissingFromDirectory(String basePath, String filename)
    {
        // Only the one given directory is searched, with the same extension and hidden-name rules
        // as findAudioFileInDirectory.
        String path = findAudioFileInDirectory(basePath, filename);
        return (path == null || path.length() == 0);
    }

    public static boolean isSoundMissingFromDirectory(String basePath, SoundScene scn)
    {
        return isSoundMissingFromDirectory(basePath, scn.filename);
    }

    public static boolean isSoundMissingFromDirectory(String basePath, SoundInfo info)
    {
        return isSoundMissingFromDirectory(basePath, info.filename);
    }

    public static boolean isStereoSound(Context context, SoundScene scn, String path)
    {
        InputStream input_stream = null;
        try
        {
            // A positive cached "channels" value answers directly, so 2 or more means stereo.
            int channels = scn.getDataInt("channels", -1);
            if (channels > 0)
            {
                return channels >= 2;
            }

            // Only WND headers carry a channel count. Other types, and a null or unreadable path
            // (type 3), fall through to false.
            int type = getAudioType(path);
            if (type == 2)
            {
                input_stream = createFileStream(path);
                if (input_stream == null)
                {
                    return false;
                }
                WhiteNoiseData data = new WhiteNoiseData(context, input_stream);
                if (!data.isValid())
                {
                    return false;
                }

                // The sound is chosen by the "packSoundIndex" data key, defaulting to the first
                // sound, and its channel count is cached back into the scene's data.
                int index = scn.getDataInt("packSoundIndex", 0);

                WhiteNoiseData.WNDSoundHeader header = data.getSound(index);
                input_stream.close();

                scn.setData("channels", header.channels);
                return header.channels >= 2;
            }
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Failed to query channels for sound: " + ex.getMessage());
        }
        finally
        {
            Utils.tryCloseHandle(input_stream);
        }
        return false;
    }

    public static String findAssetImagePath(Context context, String filename)
    {
        if (filename == null || filename.length() == 0)
        {
            return null;
        }

        // Only sounds/<name>.jpg is probed; alarms/ has no image lookup.
        String file = filename + ".jpg";
        String dir = "sounds/";

        String path = dir + file;
        if (tryOpenAsset(context, path))
        {
            return path;
        }

        return null;
    }

    public static String findAssetImagePath(Context context, SoundInfo wns)
    {
        return findAssetImagePath(context, wns.filename);
    }

    public static List<JsonObject> findImportsForMissingSounds(Context context, SoundScene scn)
    {
        if (context == null || scn == null)
        {
            return new ArrayList<>();
        }

        ArrayList<JsonObject> result = new ArrayList<>();
        // For each missing sound the expected import name is built with the "wna" extension, and
        // every import entry whose "name" matches it without regard to case is collected. The
        // import list is fetched again for each missing sound, and one entry can be added more
        // than once.
        for (SoundInfo info : WhiteNoiseDB.sharedInstance().getMissingSounds(scn))
        {
            String shareName = WhiteNoiseShare.createShareNameFromLabel(info.shareName(), "wna");
            for (JsonObject entry : WhiteNoiseShare.getImportAbsoluteFileList(context))
            {
                String name = GsonHelper.getStringForKey(entry, "name", "");
                if (name.length() == 0 || !name.equalsIgnoreCase(shareName))
                {
                    continue;
                }
                result.add(entry);
            }
        }
        return result;
    }

    public static String createGroupName(SceneGroup grp)
    {
        if (grp == null)
        {
            return "";
        }

        if (grp.size() == 0)
        {
            // Group type 3 is a playlist
            if (grp.type == WhiteNoiseDefs.ContentType.PLAYLIST)
            {
                return Localization.str("empty_playlist", "Empty Playlist");
            }
            
            return Localization.str("empty_group", "Empty Group");
        }

        StringBuilder builder = new StringBuilder();

        // At most five titles are listed, followed by a localized remainder. Seven members give
        // "A, B, C, D, E and 2 more".
        int maxDescriptionSize = 5;

        int list_size = grp.size();
        int size = Math.min(list_size, maxDescriptionSize);

        for (int i = 0; i < size; i++)
        {
            WNSoundsData wnd = grp.get(i);
            String name = wnd.title();

            if (i > 0)
            {
                builder.append(", ");
            }
            builder.append(name);
        }

        int remaining = list_size - size;
        if (remaining > 0)
        {
            builder.append(" ");
            builder.append(Localization.str("and", "and"));
            builder.append(" ");
            builder.append(remaining);
            builder.append(" ");
            builder.append(Localization.str("more", "more"));
        }

        return builder.toString();
    }


    public static String createGroupDescription(SceneGroup grp)
    {
        if (grp == null)
        {
            return "";
        }

        if (grp.size() == 0)
        {
            if (grp.type == WhiteNoiseDefs.ContentType.PLAYLIST)
            {
                return Localization.str("empty_playlist", "Empty Playlist");
            }

            return Localization.str("empty_group", "Empty Group");
        }

        // Same five-item limit as createGroupName, but prefixed with "Playlist of" or "Group of".
        // Mixes appear as "Custom Mix", and sounds use their localized name instead of their
        // title.
        int max_size = 5;

        StringBuilder builder = new StringBuilder();
        if (grp.type == WhiteNoiseDefs.ContentType.PLAYLIST)
        {
            builder.append(Localization.str("playlist_of", "Playlist of"));
        }
        else
        {
            builder.append(Localization.str("group_of", "Group of"));
        }

        builder.append(" ");

        int list_size = grp.size();
        int size = Math.min(list_size, max_size);

        for (int i = 0; i < size; i++)
        {
            WNSoundsData wnd = grp.get(i);

            if (i > 0)
            {
                builder.append(", ");
            }
            if (wnd.isMix())
            {
                builder.append(Localization.str("custom_mix", "Custom Mix"));
            }
            else
            {
                String name = wnd.localizedName();
                builder.append(name);
            }
        }

        int remaining = list_size - size;
        if (remaining > 0)
        {
            builder.append(" ");
            builder.append(Localization.str("and", "and"));
            builder.append(" ");
            builder.append(remaining);
            builder.append(" ");
            builder.append(Localization.str("more", "more"));
        }

        return builder.toString();
    }

    public static String findAudioFileWithName(Context context, String filename)
    {
        if (context == null || filename == null || filename.length() == 0)
        {
            return null;
        }

        // Utils.getDataDir is searched before the app's files directory, so a file in both places
        // resolves to the first.
        String base_path = Utils.getDataDir(context);
        String data_path_2 = context.getFilesDir().getAbsolutePath();

        String result = null;

        result = findAudioFileInDirectory(base_path, filename);
        if (result != null)
        {
            return result;
        }

        result = findAudioFileInDirectory(data_path_2, filename);
        if (result != null)
        {
            return result;
        }

        return null;
    }

    public static String findAudioFileInDirectory(String basePath, String filename)
    {
        String result = null;
        // For each extension, the plain name is tried and then a dot-prefixed hidden name. "rain"
        // with the first extension gives "rain"+TYPES[0], then ".rain"+TYPES[0]. Names that
        // already start with "." are not given a second dot.
        for (int i = 0; i < WhiteNoiseDefs.Sound.TYPES.length; i++)
        {
            String test_filename = filename + WhiteNoiseDefs.Sound.TYPES[i];
            File test_file = new File(basePath, test_filename);
            if (test_file.exists())
            {
                return test_file.getAbsolutePath();
            }
            if (!test_filename.startsWith("."))
            {
                File hidden_file = new File(basePath, "." + test_filename);
                if (hidden_file.exists())
                {
                    return hidden_file.getAbsolutePath();
                }
            }
        }
        return result;
    }

    public static String findCachedImageFile(Context context, String uid)
    {
        if (context == null || uid == null || uid.length() == 0)
        {
            return null;
        }

        // Cached photos live under the cache "photos" folder as uid plus one of the photo
        // extensions, which is where saveImage writes its .jpg files.
        String base_path = Utils.getCacheDirWithFile(context, "photos", uid);

        for (int i = 0; i < WhiteNoiseDefs.Photo.TYPES.length; i++)
        {
            String test_path = base_path + WhiteNoiseDefs.Photo.TYPES[i];
            File test_file = new File(test_path);
            if (test_file.exists())
            {
                return test_path;
            }
        }

        return null;
    }

    public static String findCachedThumbImageFile(Context context, String uid)
    {
        if (context == null || uid == null || uid.length() == 0)
        {
            return null;
        }

        // Same probe as findCachedImageFile, but under "thumbs", where saveThumbnail writes its
        // .png files.
        String base_path = Utils.getCacheDirWithFile(context, "thumbs", uid);

        for (int i = 0; i < WhiteNoiseDefs.Photo.TYPES.length; i++)
        {
            String test_path = base_path + WhiteNoiseDefs.Photo.TYPES[i];
            File test_file = new File(test_path);
            if (test_file.exists())
            {
                return test_path;
            }
        }

        return null;
    }

    public static String findGeneratedImageFile(Context context, String uid)
    {
        if (context == null || uid == null || uid.length() == 0)
        {
            return null;
        }

        // The data directory is checked before the photo cache for each extension, so an image
        // saved by saveGeneratedImage beats one saved by saveImage under the same name.
        String idir_path = Utils.getDataDirWithFile(context, uid);
        String cache_path = Utils.getCacheDirWithFile(context, "photos", uid);

        for (int i = 0; i < WhiteNoiseDefs.Photo.TYPES.length; i++)
        {
            String test_path = idir_path + WhiteNoiseDefs.Photo.TYPES[i];
            File test_file = new File(test_path);
            if (test_file.exists())
            {
                return test_path;
            }

            test_path = cache_path + WhiteNoiseDefs.Photo.TYPES[i];
            test_file = new File(test_path);
            if (test_file.exists())
            {
                return test_path;
            }
        }

        return null;
    }

    public static String findImageForSound(Context context, SoundInfo wns)
    {
        if (context == null || wns == null)
        {
            return null;
        }

        // Sound images are looked up by the sound's filename, not its uid.
        return findImageFile(context, wns.filename);
    }

    public static String findImageForScene(Context context, SoundScene scn)
    {
        if (context == null || scn == null)
        {
            return null;
        }

        return findImageFile(context, scn.filename);
    }

    private static String findImageFile(Context context, String uid)
    {
        if (context == null || uid == null || uid.length() == 0)
        {
            return null;
        }

        // Only the data directory is searched here; cached photos are not considered.
        String base_path = Utils.getDataDirWithFile(context, uid);

        for (int i = 0; i < WhiteNoiseDefs.Photo.TYPES.length; i++)
        {
            String test_path = base_path + WhiteNoiseDefs.Photo.TYPES[i];
            File test_file = new File(test_path);
            if (test_file.exists())
            {
                return test_path;
            }
        }

        return null;
    }

    private static String formatSlug(String input)
    {
        // Example: "Rain, Thunder's Roll/Night" is lowercased, spaces and slashes become hyphens,
        // and apostrophes and commas are dropped, giving "rain-thunders-roll-night". Null becomes
        // an empty string.
        String output = input;
        if (output == null)
        {
            output = "";
        }

        output = output.toLowerCase();
        output = output.replace(" ", "-");
        output = output.replace("/", "-");
        output = output.replace("'", "");
        output = output.replace(",", "");

        return output;
    }

    public static String createSlug(SoundScene scn)
    {
        if (scn == null)
        {
            return "";
        }

        // Mixes are slugged from "label" values and other scenes from "title", with the record's
        // name as the fallback when the key is absent.
        String key = (scn.isMix() ? "label" : "title");

        // A loaded scene joins the slug of each element with "-", so sounds titled "Rain" and
        // "Ocean Waves" give "rain-ocean-waves". An unloaded scene slugs its own label or title.
        if (scn.isLoaded())
        {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < scn.size(); i++)
            {
                WNSoundsData wnd = scn.get(i);

                String name = wnd.getDataString(key, wnd.name);
                name = formatSlug(name);

                if (builder.length() > 0)
                {
                    builder.append("-");
                }
                builder.append(name);
            }

            return builder.toString();
        }

        return formatSlug(scn.getDataString(key, scn.name));
    }

    public static Bitmap createImageForGroupOfSize(Context context, SceneGroup grp, Size sz)
    {
        List<SoundScene> sounds = grp.scenes();

        int width = sz.width;
        int height = sz.height;

        Log.d(LOG_TAG, "Creating image for " + grp.name + " of size " + width + "x" + height + " sounds: " + sounds.size());

        float density = context.getResources().getDisplayMetrics().density;
        // Padding is one density-independent pixel, so density 2.0 gives a 2-pixel gap between
        // tiles.
        int padding = (int) (1.f * density);
        int max_size = 4;

        // Only the first four scenes are drawn. A fifth scene would get the center rect from
        // createImageRects but is never indexed here.
        int size_count = Math.min(max_size, sounds.size());

        List<Rect> rects = createImageRects(width, height, padding, size_count);

        Bitmap final_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (final_bitmap == null)
        {
            return null;
        }

        Canvas canvas = new Canvas(final_bitmap);
        // The canvas starts black, so a tile whose picture could not be built stays black and the
        // padding gaps show as black lines.
        canvas.drawColor(Color.BLACK);

        for (int i = 0; i < size_count; i++)
        {
            SoundScene wns = sounds.get(i);
            Rect rect = rects.get(i);

            Bitmap bitmap = getPictureForSceneWithSize(context, wns, rect.width(), rect.height());
            if (bitmap != null)
            {
                canvas.save();
                canvas.drawBitmap(bitmap, null, rect, null);
                canvas.restore();
                // Each scene picture is freed right after it is drawn; only the composite is
                // returned.
                ImageUtils.recycleBitmapIfNeeded(bitmap);
            }
            else
            {
                Log.w(LOG_TAG, "Failed to find photo for sound: " + wns.uid + "!");
            }
        }

        return final_bitmap;
    }

    public static Bitmap createImageForSceneForSize(Context context, SoundScene scn, Size sz)
    {
        // Each unique sound gets one tile, and an empty mix gives null so getPictureForScene moves
        // on to the default photo.
        List<SoundInfo> sounds = WhiteNoiseDB.sharedInstance().getUniqueSounds(scn);
        if (sounds.size() <= 0)
        {
            return null;
        }

        int width = sz.width;
        int height = sz.height;

        Log.d(LOG_TAG, "Creating image for " + scn.name + " of size " + width + "x" + height + " sounds: " + sounds.size());

        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (1.f * density);
        int max_size = 5;

        List<Rect> rects = createImageRects(width, height, padding, sounds.size());

        Bitmap final_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (final_bitmap == null)
        {
            return null;
        }

        Canvas canvas = new Canvas(final_bitmap);
        canvas.drawColor(Color.BLACK);

        for (int i = 0; i < sounds.size(); i++)
        {
            SoundInfo wns = sounds.get(i);
            Rect rect = rects.get(i);

            Bitmap bitmap = null;


            Size new_size = new Size(rect.width(), rect.height());
            // The tile source depends on where the sound lives. Assets are cropped from their
            // packaged photo around the sound's focus point. Other sounds use their data-dir
            // image, or else a default or missing-sound photo that is center-cropped to the tile.
            if (isAsset(context, wns.filename))
            {
                bitmap = createResizedImageFromAsset(context, wns.filename, new_size, wns.focusX(), wns.focusY());
            }
            else
            {
                String filename = findImageForSound(context, wns);
                if (filename != null)
                {
                    bitmap = ImageUtils.createResizedImage(filename, new_size, wns.focusX(), wns.focusY());
                }
                else
                {
                    String asset_name = "default_photo";
                    if (isSoundMissing(context, wns.filename))
                    {
                        asset_name = "missing_photo";
                    }

                    Bitmap temp_bitmap = getDefaultPhotoWithName(context, asset_name, new_size, null);
                    if (temp_bitmap != null)
                    {
                        bitmap = createResizedImage(temp_bitmap, new_size, 0.5f, 0.5f, 0);
                        ImageUtils.recycleBitmapIfNeeded(temp_bitmap);
                    }
                }
            }
            if (bitmap != null)
            {
                // The fifth image sits in the center, so outline it
                if ((i + 1) == max_size)
                {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2 * padding);
                    paint.setColor(Color.BLACK);

                    canvas.save();
                    canvas.drawRect(rect, paint);
                    canvas.restore();
                }

                canvas.save();
                canvas.drawBitmap(bitmap, null, rect, null);
                canvas.restore();
                ImageUtils.recycleBitmapIfNeeded(bitmap);
            }
            else
            {
                Log.w(LOG_TAG, "Failed to find photo for sound: " + wns.uid + "!");
            }
        }

        return final_bitmap;
    }

    private static List<Rect> createImageRects(int width, int height, int padding, int count)
    {
        List<Rect> result = new ArrayList<>();

        // Four or more gives a 2x2 grid, with the right and bottom tiles shifted by the padding. A
        // 200x300 canvas with padding 2 gives (0,0,100,150), (102,0,202,150), (0,152,100,302) and
        // (102,152,202,302).
        if (count >= 4)
        {
            int sizeW = width / 2;
            int sizeH = height / 2;

            Rect rect1 = new Rect(0, 0, sizeW, sizeH);
            result.add(rect1);

            int left = rect1.width() + padding;
            int top = 0;

            Rect rect2 = new Rect(left, top, left + sizeW, sizeH);
            result.add(rect2);

            left = 0;
            top = rect1.height() + padding;

            Rect rect3 = new Rect(left, top, sizeW, top + sizeH);
            result.add(rect3);

            left = rect1.width() + padding;
            top = rect2.height() + padding;

            Rect rect4 = new Rect(left, top, left + sizeW, top + sizeH);
            result.add(rect4);

            if (count >= 5)
            {
                // Create center frame
                int size = Math.min(sizeW, sizeH);
                int half = size / 2;
                int cx = sizeW - half;
                int cy = sizeH - half;

                Rect center = new Rect(cx, cy, cx + size, cy + size);
                result.add(center);
            }
        }
        else if (count == 3)
        {
            // Three gives horizontal bands a third of the height each. Height 300 with padding 2
            // gives tops at 0, 102 and (100+2)*2 = 204.
            int sizeH = height / 3;

            Rect rect1 = new Rect(0, 0, width, sizeH);
            result.add(rect1);

            Rect rect2 = new Rect(0, rect1.height() + padding, width, rect1.height() + padding + sizeH);
            result.add(rect2);

            Rect rect3 = new Rect(0, (rect2.height() + padding) * 2, width, (rect2.height() + padding) * 2 + sizeH);
            result.add(rect3);
        }
        else if (count == 2)
        {
            // Two gives half-width columns, and the list holds three rects. Width 200 with padding
            // 2 gives lefts at 0, 102 and (100+2)*2 = 204, and callers with count 2 read only the
            // first two.
            int sizeW = width / 2;

            Rect rect1 = new Rect(0, 0, sizeW, height);
            result.add(rect1);

            Rect rect2 = new Rect(rect1.width() + padding, 0, rect1.width() + padding + sizeW, height);
            result.add(rect2);

            Rect rect3 = new Rect((rect2.width() + padding) * 2, 0, (rect2.width() + padding) * 2 + sizeW, height);
            result.add(rect3);
        }
        else
        {
            // Zero or one gives a single full-frame rect.
            Rect rect1 = new Rect(0, 0, width, height);
            result.add(rect1);
        }

        return result;
    }

    public static Bitmap getThumbnailForScene(Context context, SoundScene scn)
    {
        // The default thumbnail is 80 units square and not rounded.
        return getThumbnailForScene(context, scn, 80, false);
    }

    public static Bitmap getThumbnailForScene(Context context, SoundScene scn, int sz, boolean rounded)
    {
        if (context == null || scn == null)
        {
            return null;
        }

        int size = sz;
        if (size <= 0)
        {
            size = 80;
        }

        // The cache name is the filename plus the size, plus "-rounded" when rounded. "rain" at
        // size 80 rounded gives "rain-80-rounded", looked up among the thumbnail PNGs.
        String cache_name = scn.filename + "-" + size;
        if (rounded)
        {
            // We append some text to the cache name so that both the rounded and non-rounded thumbnails can be cached
            cache_name += "-rounded";
        }

        String cache_path = findCachedThumbImageFile(context, cache_name);
        if (cache_path != null)
        {
            return BitmapFactory.decodeFile(cache_path);
        }

        float focus_x = 0.5f;
        float focus_y = 0.5f;
        // A focus point is read only for sound scenes; mixes are cropped around the center (0.5,
        // 0.5).
        if (scn.type == WhiteNoiseDefs.ContentType.SOUND)
        {
            focus_x = scn.getDataFloat("focusX", 0.5f);
            focus_y = scn.getDataFloat("focusY", 0.5f);
        }

        Bitmap thumb_bitmap = null;

        // First, lets see if we have a cached photo that we can use to generate the thumbnail from
        String photo_path = SoundInfoUtils.findCachedImageFile(context, scn.filename);
        // Sources are tried in order: the cached full photo, then a generated or cached photo at
        // the preferred size, then a picture built at thumbnail size. The first bitmap that yields
        // a thumbnail is saved under cache_name and returned.
        if (photo_path != null)
        {
            thumb_bitmap = SoundInfoUtils.createThumbImageFromFile(context, photo_path, size, focus_x, focus_y, rounded);
            if (thumb_bitmap != null)
            {
                saveThumbnail(context, thumb_bitmap, cache_name);
                return thumb_bitmap;
            }
        }

        // Lets see if we have a generated photo that we can use to generate the thumbnail from
        Size pref_sz = getPreferredPhotoSize(context);
        String gen_photo_path = SoundInfoUtils.findGeneratedImageFile(context, SoundInfoUtils.getPhotoCacheName(scn.filename, pref_sz.width, pref_sz.height));
        if (gen_photo_path != null)
        {
            thumb_bitmap = SoundInfoUtils.createThumbImageFromFile(context, gen_photo_path, size, focus_x, focus_y, rounded);
            if (thumb_bitmap != null)
            {
                saveThumbnail(context, thumb_bitmap, cache_name);
                return thumb_bitmap;
            }
        }

        String gen_photo_path2 = SoundInfoUtils.findGeneratedImageFile(context, SoundInfoUtils.getPhotoCacheName(scn.filename, pref_sz.width, pref_sz.height));
        if (gen_photo_path2 != null)
        {
            thumb_bitmap = SoundInfoUtils.createThumbImageFromFile(context, gen_photo_path2, size, focus_x, focus_y, rounded);
            if (thumb_bitmap != null)
            {
                saveThumbnail(context, thumb_bitmap, cache_name);
                return thumb_bitmap;
            }
        }

        // Either generate or load the photo and use that as the basis for the thumbnail
        Size thumb_size = new Size(size, size);
        // getPictureForScene ends in a default or missing-sound photo, so this usually gives a
        // bitmap. That bitmap is recycled inside createThumbBitmap after being drawn.
        Bitmap temp = getPictureForSceneWithSize(context, scn, thumb_size.width, thumb_size.height);
        if (temp != null)
        {
            thumb_bitmap = createThumbImageFromImage(context, temp, size, focus_x, focus_y, rounded);
            if (thumb_bitmap != null)
            {
                saveThumbnail(context, thumb_bitmap, cache_name);
                return thumb_bitmap;
            }
        }

        // Fall back to the default thumbnail
        thumb_bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_thumb);

        return thumb_bitmap;
    }

    public static String getPhotoCacheName(String filename, int width, int height)
    {
        String cache_name = "";

        String base_name = filename;
        if (base_name == null)
        {
            base_name = "";
        }

        // Example: "rain" at 576x1024 gives "rain-576w-1024h", and a null filename gives
        // "-576w-1024h".
        cache_name = base_name + "-" + width + "w-" + height + "h";

        return cache_name;
    }

    public static Bitmap createThumbImageFromFile(Context context, String file, int sz, float focusX, float focusY, boolean rounded)
    {
        // A size of 0 or less becomes 80. The square side is then converted by
        // Utils.getPixelsForDensity before the file is cropped around the focus point.
        Size thumb_size = new Size((sz <= 0 ? 80 : sz), (sz <= 0 ? 80 : sz));
        thumb_size.width = (int) Utils.getPixelsForDensity(context, thumb_size.width);
        thumb_size.height = (int) Utils.getPixelsForDensity(context, thumb_size.height);
        Bitmap temp_bitmap = ImageUtils.createResizedImage(file, thumb_size, focusX, focusY);
        return createThumbBitmap(temp_bitmap, thumb_size, rounded);
    }

    public static Bitmap createThumbImageFromResource(Context context, int resId, int sz, float focusX, float focusY, boolean rounded)
    {
        // Resource id 0 gives null because there is no resource to decode.
        if (resId == 0)
        {
            return null;
        }

        Size thumb_size = new Size((sz <= 0 ? 80 : sz), (sz <= 0 ? 80 : sz));
        thumb_size.width = (int) Utils.getPixelsForDensity(context, thumb_size.width);
        thumb_size.height = (int) Utils.getPixelsForDensity(context, thumb_size.height);
        Bitmap temp_bitmap = createResizedImage(context, resId, thumb_size, focusX, focusY);
        return createThumbBitmap(temp_bitmap, thumb_size, rounded);
    }

    public static Bitmap createThumbImageFromImage(Context context, Bitmap image, int sz, float focusX, float focusY, boolean rounded)
    {
        // Unlike the file and resource variants, only exactly 0 becomes 80 here. A negative size
        // passes through conversion and is reset to 80 by createThumbBitmap if it stays 0 or less.
        Size thumb_size = new Size((sz == 0 ? 80 : sz), (sz == 0 ? 80 : sz));
        thumb_size.width = (int) Utils.getPixelsForDensity(context, thumb_size.width);
        thumb_size.height = (int) Utils.getPixelsForDensity(context, thumb_size.height);
        return createThumbBitmap(image, thumb_size, rounded);
    }

    private static Bitmap createThumbBitmap(Bitmap source, Size thumb_size, boolean rounded)
    {
        if (source == null)
        {
            return null;
        }

        // Non-positive sizes become 80. The bitmap is a square of the width alone, and the height
        // is not used after this point.
        if (thumb_size.width <= 0)
        {
            thumb_size.width = 80;
        }
        if (thumb_size.height <= 0)
        {
            thumb_size.height = 80;
        }

        Size rect_size = thumb_size;

        Bitmap thumb_bitmap = Bitmap.createBitmap(rect_size.width, rect_size.width, Bitmap.Config.ARGB_8888);
        if (thumb_bitmap == null)
        {
            return null;
        }

        Canvas canvas = new Canvas(thumb_bitmap);
        // The fill has alpha 1 out of 255, so the background is almost fully transparent.
        canvas.drawARGB(1, 0, 0, 0);

        Paint paint = new Paint();
        // For rounded thumbnails, a grey circle filling the square is drawn first. With SRC_IN the
        // source then keeps only the pixels inside that circle, giving a round image on a
        // transparent corner area.
        if (rounded)
        {
            int color = 0xFF505050;

            paint.setColor(color);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            int rect_width = rect_size.width;

            float x = rect_width / 2f;
            float y = x;
            float radius = x;

            canvas.drawCircle(x, y, radius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }

        Rect draw_rect = new Rect(0, 0, rect_size.width, rect_size.width);

        canvas.drawBitmap(source, null, draw_rect, paint);

        // The source is recycled here. Callers give up ownership of the bitmap they pass in and
        // must not draw it again.
        if (!source.isRecycled())
        {
            source.recycle();
        }

        return thumb_bitmap;
    }

    public static Bitmap generateImageFromImage(Context context, String uid, String asset_name, ColorFilter colorFilter)
    {
        // The asset is cropped to the preferred photo size around its center with the given color
        // filter. With a non-null uid it is also saved as uid.jpg in the data directory, where
        // findGeneratedImageFile finds it later.
        Bitmap bitmap = createResizedImageFromAsset(context, asset_name, getPreferredPhotoSize(context), 0.5f, 0.5f, colorFilter);
        if (bitmap != null && uid != null)
        {
            saveGeneratedImage(context, bitmap, uid);
        }
        return bitmap;
    }

    public static void removeCachedImages(Context context, String uid)
    {
        if (context == null || uid == null || uid.length() == 0)
        {
            return;
        }

        // Both cache folders are scanned. Any file whose name contains the uid as a substring is
        // deleted, so uid "ab" also removes "abc-80.png". Images in the data directory are not
        // touched.
        String photos_path = Utils.getCacheDirWithFile(context, "photos", null);
        String thumbs_path = Utils.getCacheDirWithFile(context, "thumbs", null);

        // Matches every cached file whose name contains the uid
        FilenameFilter filter = (dir, name) -> name.contains(uid);

        File[] photos = new File(photos_path).listFiles(filter);
        if (photos != null)
        {
            for (File file : photos)
            {
                if (!file.delete())
                {
                    Log.w(LOG_TAG, "Failed to remove cached photo: " + file);
                }
            }
        }

        File[] thumbs = new File(thumbs_path).listFiles(filter);
        if (thumbs != null)
        {
            for (File file : thumbs)
            {
                if (!file.delete())
                {
                    Log.w(LOG_TAG, "Failed to remove cached thumbnail: " + file);
                }
            }
        }

        // Picasso's memory cache is cleared as well, so image views reload from the changed files
        // instead of memory.
        PicassoHelper.clearMemoryCache();
    }

    private static void saveImage(Context context, Bitmap image, String filename)
    {
        // Photos are cached as JPEG under "photos", the folder findCachedImageFile and
        // findGeneratedImageFile search.
        String path = Utils.getCacheDirWithFile(context, "photos", filename + ".jpg");
        ImageUtils.saveBitmap(image, path, Bitmap.CompressFormat.JPEG);
    }

    private static void saveThumbnail(Context context, Bitmap image, String filename)
    {
        // Thumbnails are stored as PNG so the transparent corners of rounded thumbnails are kept.
        String path = Utils.getCacheDirWithFile(context, "thumbs", filename + ".png");
        ImageUtils.saveBitmap(image, path, Bitmap.CompressFormat.PNG);
    }

    private static void saveGeneratedImage(Context context, Bitmap image, String filename)
    {
        // Generated images go to the data directory, which findGeneratedImageFile checks before
        // the photo cache.
        String path = Utils.getDataDirWithFile(context, filename + ".jpg");
        ImageUtils.saveBitmap(image, path, Bitmap.CompressFormat.JPEG);
    }

    private static boolean tryOpenAsset(Context context, String path)
    {
        boolean result = false;
        try
        {
            // Opening and immediately closing the asset serves as the existence test. Nothing is
            // read.
            InputStream stream = openAsset(context, path);
            if (stream != null)
            {
                stream.close();
                return true;
            }
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Failed to open asset: " + ex.getMessage());
        }
        return result;
    }

    public static InputStream openAssetPhotoStream(Context context, SoundScene scn)
    {
        if (scn == null)
        {
            return null;
        }

        try
        {
            // Only scenes whose type is 0 that resolve to a packaged sound have an asset photo.
            // The returned stream belongs to the caller, who must close it.
            if (scn.type != 0)
            {
                return null;
            }

            if (!isAsset(context, scn))
            {
                return null;
            }

            String image = findAssetImagePath(context, scn.filename);
            if (image == null || image.length() == 0)
            {
                return null;
            }

            return openAsset(context, image);
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Failed to open asset photo: " + ex.getMessage());
        }

        return null;
    }

    public static Bitmap getPictureForSoundWithSize(Context context, SoundInfo wns, int width, int height)
    {
        // The sound is wrapped in a scene so it goes through the same lookup, cache and fallback
        // chain as scenes.
        SoundScene scn = new SoundScene(wns);
        return getPictureForSceneWithSize(context, scn, width, height);
    }

    public static Bitmap getPictureForSceneWithSize(Context context, SoundScene scn, int width, int height)
    {
        return getPictureForScene(context, scn, new Size(width, height), null);
    }

    public static Bitmap getPictureForScene(Context context, SoundScene scn)
    {
        Size pref_size = getPreferredPhotoSize(context);
        return getPictureForSceneWithSize(context, scn, pref_size.width, pref_size.height);
    }

    public static Bitmap getPictureForSceneForViewSize(Context context, SoundScene scn, int viewWidth, int viewHeight)
    {
        // The view size limits decoding as max_size, while the photo size falls back to the
        // preferred size for the screen.
        return getPictureForScene(context, scn, null, new Size(viewWidth, viewHeight));
    }

    public static Bitmap getPictureForGroup(Context context, SceneGroup grp, Size photo_size, Size max_size)
    {
        // A caller's Size is changed in place when its width or height is 0 or less, so a Size
        // passed in may come back filled with the defaults.
        Size default_size = getDefaultPhotoSize();

        Size proposed_size = photo_size;
        if (proposed_size == null)
        {
            proposed_size = default_size;
        }

        if (proposed_size.width <= 0)
        {
            proposed_size.width = default_size.width;
        }
        if (proposed_size.height <= 0)
        {
            proposed_size.height = default_size.height;
        }

        Size proposed_max = max_size;
        if (proposed_max == null)
        {
            proposed_max = new Size(0, 0);
        }

        String uid = grp.uid;
        if (uid == null || uid.length() == 0)
        {
            Log.w(LOG_TAG, "Could not find photo for group that has no filename: " + grp.name + "(" + grp.uid + " )");
            return null;
        }

        Bitmap bitmap = null;

        String cache_name = getPhotoCacheName(uid, proposed_size.width, proposed_size.height);
        // A group picture saved by an earlier call is found here, because saveImage writes to the
        // photo cache that findGeneratedImageFile also searches.
        String generated_path = findGeneratedImageFile(context, cache_name);
        if (generated_path != null)
        {
            bitmap = ImageUtils.decodeBitmapFile(context, generated_path, proposed_size.width, proposed_size.height);
        }
        else
        {
            // A new collage is saved under the size-specific cache name. Only the default-photo
            // fallback is left unsaved, so it is rebuilt on later calls.
            bitmap = createImageForGroupOfSize(context, grp, proposed_size);
            if (bitmap != null)
            {
                saveImage(context, bitmap, cache_name);
            }
            else
            {
                bitmap = getDefaultPhotoWithName(context, "default_photo", proposed_size, proposed_max);
            }
        }
        return bitmap;
    }

    public static Bitmap getPictureForScene(Context context, SoundScene scn, Size photo_size, Size max_size)
    {
        Bitmap result = null;
        // getPreferredPhotoSize returns a new Size on each call, so filling in the caller's zero
        // fields with pref_size values does not affect other callers.
        Size pref_size = getPreferredPhotoSize(context);

        Size proposed_size = photo_size;
        if (proposed_size == null)
        {
            proposed_size = pref_size;
        }


        if (proposed_size.width <= 0)
        {
            proposed_size.width = pref_size.width;
        }
        if (proposed_size.height <= 0)
        {
            proposed_size.height = pref_size.height;
        }

        Size proposed_max = max_size;
        if (proposed_max == null)
        {
            // Without a max size, decoding is bounded by the 576x1024 default. A generated file is
            // therefore decoded at most that large, whatever proposed_size was.
            proposed_max = getDefaultPhotoSize();
        }

        String uid = scn.filename;
        if (uid == null || uid.length() == 0)
        {
            Log.w(LOG_TAG, "Could not find photo for scene that has no filename: " + scn.name + "(" + scn.uid + " )");
            return null;
        }

        String cache_name = getPhotoCacheName(uid, proposed_size.width, proposed_size.height);
        String generated_path = findGeneratedImageFile(context, cache_name);
        if (generated_path != null)
        {
            result = ImageUtils.decodeBitmapFile(context, generated_path, proposed_max.width, proposed_max.height);
        }
        else
        {
            // Fallback order after the cache: the packaged asset photo, then a collage of the
            // mix's sounds, then the default photo, or the missing photo when the scene's file is
            // absent. The first two are saved under cache_name.
            result = getAssetPhotoForScene(context, scn, proposed_size, proposed_max);
            if (result != null)
            {
                saveImage(context, result, cache_name);
            }
            else
            {
                result = createImageForSceneForSize(context, scn, proposed_size);
                if (result != null)
                {
                    saveImage(context, result, cache_name);
                }
                else
                {
                    String asset_name = "default_photo";
                    if (isSoundMissing(context, scn.filename))
                    {
                        asset_name = "missing_photo";
                    }
                    result = getDefaultPhotoWithName(context, asset_name, proposed_size, proposed_max);
                }
            }
        }
        return result;
    }

    public static Bitmap getDefaultPhotoWithName(Context context, String asset_name, Size photo_size, Size max_size)
    {
        Bitmap result = null;
        Size pref_size = getPreferredPhotoSize(context);

        Size proposed_size = photo_size;
        if (proposed_size == null)
        {
            proposed_size = pref_size;
        }

        if (proposed_size.width <= 0)
        {
            proposed_size.width = pref_size.width;
        }
        if (proposed_size.height <= 0)
        {
            proposed_size.height = pref_size.height;
        }

        Size proposed_max = max_size;
        if (proposed_max == null)
        {
            proposed_max = getDefaultPhotoSize();
        }

        // The default photo is cached per asset name and size, like scene photos, so
        // "missing_photo" at 320x480 is stored as "missing_photo-320w-480h".
        String cache_name = getPhotoCacheName(asset_name, proposed_size.width, proposed_size.height);
        String generated_path = findGeneratedImageFile(context, cache_name);
        if (generated_path != null)
        {
            result = ImageUtils.decodeBitmapFile(context, generated_path, proposed_size.width, proposed_size.height);
        }
        else
        {
            result = getAssetPhotoWithName(context, asset_name, proposed_size, proposed_max);
            if (result != null)
            {
                saveImage(context, result, cache_name);
            }
            else
            {
                // The bundled drawable is the last fallback and is decoded at the max size when
                // both its sides are positive, else at the proposed size.
                Size decode_size = proposed_size;
                if (proposed_max.width > 0 && proposed_max.height > 0)
                {
                    decode_size = proposed_max;
                }
                result = ImageUtils.decodeBitmapResource(context, R.drawable.default_photo, decode_size.width, decode_size.height);
            }
        }
        return result;
    }

    public static Bitmap getAssetPhotoWithName(Context context, String asset_name, Size photo_size, Size max_size)
    {
        try
        {
            String asset_path = "sounds/" + asset_name + ".jpg";

            InputStream stream = openAsset(context, asset_path);
            if (stream == null)
            {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A bounds-only decode reads the dimensions without pixels. reset() then returns the
            // stream to the start for the second decode.
            BitmapFactory.decodeStream(stream, null, options);
            stream.reset();

            // When we just want the raw photo from the package, we want to make sure the dimensions are exactly what we want.
            // Otherwise the photo is regenerated with createResizedImageFromAsset
            if (options.outWidth == photo_size.width && options.outHeight == photo_size.height)
            {
                Log.d(LOG_TAG, "Found asset photo with correct size: " + photo_size.width + "x" + photo_size.height);

                Size decode_size = max_size;
                if (decode_size == null || decode_size.width == 0 || decode_size.height == 0)
                {
                    decode_size = new Size(photo_size.width, photo_size.height);
                }

                Bitmap loaded_bitmap = ImageUtils.decodeBitmapStream(context, stream, decode_size.width, decode_size.height);

                stream.close();

                return loaded_bitmap;
            }

            Log.d(LOG_TAG, "Regenerating asset photo for size: " + photo_size.width + "x" + photo_size.height + " from " + options.outWidth + "x" + options.outHeight);

            Bitmap final_photo = createResizedImageFromAsset(context, asset_name, photo_size, 0.5f, 0.5f);
            stream.close();

            return final_photo;
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Failed to get asset photo: " + ex.getMessage());
        }
        return null;
    }


    public static Bitmap getAssetPhotoForScene(Context context, SoundScene scn, Size photo_size, Size max_size)
    {
        try
        {
            InputStream stream = openAssetPhotoStream(context, scn);
            if (stream == null)
            {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.reset();

            // When we just want the raw photo from the package, we want to make sure the dimensions are exactly what we want.
            // Otherwise the photo is regenerated with createResizedImageFromAsset
            if (options.outWidth == photo_size.width && options.outHeight == photo_size.height)
            {
                Log.d(LOG_TAG, "Found asset photo with correct size: " + photo_size.width + "x" + photo_size.height);

                Size decode_size = max_size;
                if (decode_size == null || decode_size.width == 0 || decode_size.height == 0)
                {
                    decode_size = new Size(photo_size.width, photo_size.height);
                }

                Bitmap result = ImageUtils.decodeBitmapStream(context, stream, decode_size.width, decode_size.height);

                stream.close();
                return result;
            }

            // The crop focus comes from the scene's first sound. A scene without one gives null
            // even though its asset photo exists.
            SoundInfo info = scn.get(0);
            if (info != null)
            {
                Log.d(LOG_TAG, "Regenerating asset photo for size: " + photo_size.width + "x" + photo_size.height + " from " + options.outWidth + "x" + options.outHeight);

                Bitmap result = createResizedImageFromAsset(context, scn.filename, photo_size, info.focusX(), info.focusY());
                stream.close();
                return result;
            }
            stream.close();
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Failed to get asset photo: " + ex.getMessage());
        }
        return null;
    }

    public static void sortSounds(List<SoundInfo> list)
    {
        if (list == null)
        {
            return;
        }

        // Sounds are ordered by title with String.compareTo, which is case-sensitive, so "Zebra"
        // sorts before "apple".
        Collections.sort(list, (a, b) -> {
            if (a == b)
            {
                return 0;
            }
            return a.title().compareTo(b.title());
        });
    }

    public static SoundInfo createNewSoundInfo(Context context, String source)
    {
        // The filename is the new uid with a leading dot, the hidden-name form that
        // findAudioFileInDirectory also searches for.
        String recording_uid = Utils.genUUID();
        String filename = "." + recording_uid;

        SoundInfo wns = new SoundInfo();
        wns.uid = recording_uid;
        wns.filename = filename;
        wns.created = DBUtils.getNowSqlDateString();

        wns.setData("uid", recording_uid);
        wns.setData("filename", filename);

        // Storing this device's id is what lets canEdit allow edits on the same device later.
        String deviceId = Utils.getDeviceId(context);
        wns.setData("deviceid", deviceId);

        String languageId = Utils.getCurrentLanguageId();
        if (!languageId.isEmpty())
        {
            wns.setData("language", languageId);
        }

        if (source != null && !source.isEmpty())
        {
            wns.setData("source", source);
        }

        return wns;
    }

    // Creates a new mix
    public static SoundScene createMix()
    {
        // The name is computed while the mix has no sounds. The scene is not loaded, so
        // createMixName queries the database and, for a new uid, gives an empty name.
        SoundScene scn = new SoundScene();
        scn.type = WhiteNoiseDefs.ContentType.MIX;
        scn.uid = Utils.genUUID();
        scn.name = createMixName(scn);
        scn.filename = "." + scn.uid;
        scn.color = 0;
        scn.created = DBUtils.getNowSqlDateString();
        scn.updated = DBUtils.getNowSqlDateString();

        // Create and store the data string for this mix
        scn.save(null);
        scn.data = scn.serialize();

        return scn;
    }

    public static void addMixSound(final SoundScene scn, SoundInfo snd, final BackgroundTask.Callback callback)
    {
        // A single sound is wrapped in a one-element list and handled by addMixSounds.
        List<SoundInfo> list = new ArrayList<>(1);
        list.add(snd);

        addMixSounds(scn, list, callback);
    }

    public static void addMixSounds(final SoundScene scn, List<SoundInfo> snds, final BackgroundTask.Callback callback)
    {
        // Only valid mixes of type 1 with at least one sound to add are changed. On these early
        // returns the callback is never called.
        if (scn == null || !scn.valid() || scn.type != 1 || snds == null || snds.size() == 0)
        {
            return;
        }

        ArrayList<SoundInfo> sounds = scn.sounds();
        for (SoundInfo s : snds)
        {
            if (!s.valid())
            {
                continue;
            }

            // The mix limit is checked before each add. With a limit of 5, four sounds already
            // present and three offered, only the first valid one is added and the loop stops.
            // Duplicates are not checked.
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(AppContext.getApp());
            int max_sounds = engine.getMaxSoundsPerMix();
            if (sounds.size() >= max_sounds)
            {
                break;
            }

            // Each added sound is given default mix settings and a random position before it joins
            // the list.
            s.setDefaultMix();
            s.setRandomPos();

            sounds.add(s);
        }
        // The order matters. The sorted list is saved and loaded first, because createMixName,
        // createMixFilename and createSlug read the loaded elements. Color 0 clears the tint so
        // getTintColorForScene derives a new one.
        sortSounds(sounds);
        scn.save(sounds);
        scn.load(sounds);
        scn.name = createMixName(scn);
        scn.description = createMixDescription(scn);
        scn.filename = createMixFilename(scn);
        scn.slug = createSlug(scn);
        scn.color = 0;
        scn.updated = DBUtils.getNowSqlDateString();

        WhiteNoiseDBAsync async = WhiteNoiseDBAsync.sharedInstance();
        // The callback runs only after the database write finishes and the engine has deleted this
        // scene's caches, so by then no stale images remain.
        async.putScene(scn, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>()
        {
            @Override
            public void onCompleted(Long data)
            {
                // Delete all the cache names for this scene
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(AppContext.getApp());
                engine.deleteCachesAsync(scn.uid, new BackgroundTask.Callback()
                {
                    @Override
                    public void onTaskCompleted()
                    {
                        if (callback != null)
                        {
                            callback.onTaskCompleted();
                        }
                    }
                });
            }
        });
    }

    public static void delMixSound(final SoundScene scn, SoundInfo snd, final BackgroundTask.Callback callback)
    {
        // Same preconditions as addMixSounds, plus a valid sound to remove. Invalid input returns
        // without calling the callback.
        if (scn == null || !scn.valid() || scn.type != 1 || snd == null || !snd.valid())
        {
            return;
        }

        ArrayList<SoundInfo> sounds = scn.sounds();

        // Removal goes through the list's equals() matching. A sound not in the mix leaves the
        // list unchanged, but the scene is still re-saved.
        sounds.remove(snd);

        sortSounds(sounds);
        scn.save(sounds);
        scn.load(sounds);
        scn.name = createMixName(scn);
        scn.description = createMixDescription(scn);
        scn.filename = createMixFilename(scn);
        scn.slug = createSlug(scn);
        scn.color = 0;
        scn.updated = DBUtils.getNowSqlDateString();

        WhiteNoiseDBAsync async = WhiteNoiseDBAsync.sharedInstance();
        async.putScene(scn, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>()
        {
            @Override
            public void onCompleted(Long data)
            {
                // Delete all the cache names for this scene
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(AppContext.getApp());
                engine.deleteCachesAsync(scn.uid, new BackgroundTask.Callback()
                {
                    @Override
                    public void onTaskCompleted()
                    {
                        if (callback != null)
                        {
                            callback.onTaskCompleted();
                        }
                    }
                });
            }
        });
    }

    public static String createMixFilename(SoundScene scn)
    {
        StringBuilder builder = new StringBuilder("");

        List<SoundInfo> sounds;
        // A loaded scene uses its own unique sounds; otherwise the database is asked for them.
        if (scn.isLoaded())
        {
            sounds = scn.uniqueSounds();
        }
        else
        {
            sounds = WhiteNoiseDB.sharedInstance().getUniqueSounds(scn);
        }

        for (int i = 0; i < sounds.size(); i++)
        {
            WNSoundsData wnd = sounds.get(i);

            // Stock sounds are joined by filename, all others by uid
            if ((wnd.type == WhiteNoiseDefs.ContentType.SOUND) && wnd.filename.length() > 0)
            {
                if (builder.length() > 0)
                {
                    builder.append(".");
                }
                builder.append(wnd.filename);
            }
            else if (wnd.uid != null && wnd.uid.length() > 0)
            {
                if (builder.length() > 0)
                {
                    builder.append(".");
                }
                builder.append(wnd.uid);
            }
        }

        return builder.toString();
    }

    public static String createMixDescription(SoundScene scn)
    {
        StringBuilder builder = new StringBuilder();
        // Example: a mix of rain and wind gives the localized "Mix of" followed by "Rain, Wind".
        builder.append(Localization.str("mix_of", "Mix of"));
        builder.append(" ");
        builder.append(SoundInfoUtils.createMixName(scn));
        return builder.toString();
    }

    public static String getModifyDate(SoundScene scn)
    {
        if (scn == null)
        {
            return "";
        }

        // A null from the data map is turned into an empty string as well.
        String result = scn.getDataString("modifyDate", "");
        if (result == null)
        {
            result = "";
        }
        return result;
    }

    public static String createMixName(SoundScene scn)
    {
        if (scn == null)
        {
            return "";
        }

        List<SoundInfo> sounds;
        if (scn.isLoaded())
        {
            sounds = scn.uniqueSounds();
        }
        else
        {
            sounds = WhiteNoiseDB.sharedInstance().getUniqueSounds(scn);
        }

        StringBuilder builder = new StringBuilder();
        // Labels of the unique sounds are joined with ", ", and a mix with no sounds gives an
        // empty name.
        for (int i = 0; i < sounds.size(); i++)
        {
            WNSoundsData wns = sounds.get(i);

            String label = wns.label();
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(label);
        }
        return builder.toString();
    }

    public static Size getPreferredPhotoSize(Context context)
    {
        Size defSize = getDefaultPhotoSize();

        // A null context keeps 576x1024. Otherwise the screen dpi picks 576x1024 for extra-high,
        // 640x960 for high, 320x480 for medium and 160x240 below medium.
        if (context != null)
        {
            int dpi = Utils.getScreenDpi(context);
            if (dpi >= DisplayMetrics.DENSITY_XHIGH)
            {
                defSize.width = 576;
                defSize.height = 1024;
            }
            else if (dpi >= DisplayMetrics.DENSITY_HIGH)
            {
                defSize.width = 640;
                defSize.height = 960;
            }
            else if (dpi >= DisplayMetrics.DENSITY_MEDIUM)
            {
                defSize.width = 320;
                defSize.height = 480;
            }
            else
            {
                defSize.width = 160;
                defSize.height = 240;
            }
        }
        return defSize;
    }

    public static Size getDefaultPhotoSize()
    {
        // A new Size is returned on each call, so callers may change it freely.
        Size result = new Size(576, 1024);
        return result;
    }

    public static Bitmap createResizedImage(Bitmap bitmap, Size final_size, float focusX, float focusY, int bkgColor)
    {
        // System.gc() is requested before each large bitmap operation here.
        System.gc();

        if (bitmap == null)
        {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = bitmap.getWidth();
        options.outHeight = bitmap.getHeight();

        RectF bitmap_rect = ImageUtils.createBitmapRectF(options, bkgColor);
        // The cut frame is the part of the source that fills final_size around the focus point.
        // Null means no frame could be computed, and null is returned. The source bitmap is not
        // recycled here; the caller still owns it.
        Rect from_rect = ImageUtils.calculateCutFrame(bitmap_rect, final_size, focusX, focusY);
        if (from_rect == null)
        {
            return null;
        }

        Rect to_rect = new Rect(0, 0, final_size.width, final_size.height);

        return ImageUtils.createCutBitmap(bitmap, to_rect, from_rect);
    }

    public static Bitmap createResizedImage(Context context, int resId, Size final_size, float focusX, float focusY)
    {
        System.gc();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inScaled = false;

        // Three decodes run in turn: bounds only, bounds again with the computed inSampleSize,
        // then the pixels. inScaled off stops the density scaling that resource decoding would
        // otherwise apply.
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inSampleSize = ImageUtils.calculateInSampleSize(options, final_size.width, final_size.height);
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);

        if (bitmap == null)
        {
            return null;
        }

        Bitmap cut_bitmap = createResizedImage(bitmap, final_size, focusX, focusY, 0);
        // The decoded source is freed once the cropped copy exists; only the copy is returned.
        ImageUtils.recycleBitmapIfNeeded(bitmap);

        return cut_bitmap;
    }

    public static Bitmap createResizedImageFromAsset(Context context, String asset_name, Size final_size, float focusX, float focusY, ColorFilter filter)
    {
        try
        {
            String asset_path = "sounds/" + asset_name + ".jpg";

            System.gc();

            InputStream stream = openAsset(context, asset_path);
            if (stream == null)
            {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inScaled = false;
            // One asset stream is decoded three times, with reset() before each later pass. The
            // second bounds pass records the subsampled dimensions, so the cut frame is computed
            // in the same coordinates as the bitmap decoded next.
            BitmapFactory.decodeStream(stream, null, options);
            stream.reset();

            options.inSampleSize = ImageUtils.calculateInSampleSize(options, final_size.width, final_size.height);
            BitmapFactory.decodeStream(stream, null, options);
            stream.reset();

            RectF bitmap_rect = ImageUtils.createBitmapRectF(options, 0);
            Rect from_rect = ImageUtils.calculateCutFrame(bitmap_rect, final_size, focusX, focusY);
            if (from_rect == null)
            {
                stream.close();
                return null;
            }

            Rect to_rect = new Rect(0, 0, final_size.width, final_size.height);

            options.inJustDecodeBounds = false;
            Bitmap loaded_bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.reset();
            // The color filter, if any, is applied while copying into the cut bitmap. The full
            // decoded bitmap is then freed.
            Bitmap resized_bitmap = ImageUtils.createCutBitmap(loaded_bitmap, to_rect, from_rect, filter);

            ImageUtils.recycleBitmapIfNeeded(loaded_bitmap);

            stream.close();

            return resized_bitmap;
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Failed to load asset image: " + ex.getMessage());
        }

        return null;
    }

    public static Bitmap createResizedImageFromAsset(Context context, String asset_name, Size final_size, float focus_x, float focus_y)
    {
        // Same crop without a color filter.
        return createResizedImageFromAsset(context, asset_name, final_size, focus_x, focus_y, null);
    }

    public static BitmapDrawable getThumbnailDrawableForScene(Context context, SoundScene scn)
    {
        BitmapDrawable result = null;
        // The drawable wraps the default 80-unit, non-rounded thumbnail.
        Bitmap bitmap = getThumbnailForScene(context, scn);
        result = new BitmapDrawable(context.getResources(), bitmap);
        return result;
    }

    public static Bitmap getThumbnailForGroup(Context context, SceneGroup grp, int sz, boolean rounded)
    {
        if (grp == null)
        {
            return null;
        }

        String uid = grp.uid;

        int size = sz;
        if (size <= 0)
        {
            size = 80;
        }

        // Group thumbnails are cached under uid-size, plus "-rounded" when rounded. The rounded
        // flag only changes this cache name, because the picture is taken at size by size as it
        // is.
        String cache_name = uid + "-" + size;
        if (rounded)
        {
            // We append some text to the cache name so that both the rounded and non-rounded thumbnails can be cached
            cache_name += "-rounded";
        }

        String cache_path = findCachedThumbImageFile(context, cache_name);
        if (cache_path != null)
        {
            return BitmapFactory.decodeFile(cache_path);
        }

        Bitmap thumb_bitmap = null;

        Size thumb_size = new Size(size, size);

        // Either generate or load the group photo at thumbnail size
        Bitmap temp = getPictureForGroup(context, grp, thumb_size, thumb_size);
        if (temp != null)
        {
            saveThumbnail(context, temp, cache_name);
            return temp;
        }

        // Fall back to the default thumbnail
        thumb_bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_thumb);

        return thumb_bitmap;
    }

    public static void loadBitmapForSceneIntoImageViewOfSize(Context context, SoundScene scn, int width, int height, ImageView imageView)
    {
        if (scn == null || context == null)
        {
            return;
        }

        // Loads through Picasso at the view size, with a tinted placeholder and the default photo
        // on error.
        createPicassoRequestForImage(context, scn, width, height, true).into(imageView);
    }

    private static RequestCreator createPicassoRequestForImage(Context context, SoundScene scn, int width, int height, boolean err)
    {
        String uid = scn.uid;

        Uri.Builder uriBuilder = new Uri.Builder();
        // The image is requested by a custom URI carrying the scene uid and view size as vw and
        // vh. The shared Picasso instance resolves it through its registered request handlers.
        uriBuilder.scheme("whitenoise")
            .authority("image")
            .appendPath(uid)
            .appendQueryParameter("vw", String.valueOf(width))
            .appendQueryParameter("vh", String.valueOf(height));

        Uri uri = uriBuilder.build();

        Picasso picasso = Picasso.get();
        RequestCreator creator = picasso.load(uri);
        if (err)
        {
            // The placeholder is the tint at half brightness. A tint of 0xFF80C0FF gives argb(255,
            // 64, 96, 127). The tint lookup may load a picture on the calling thread.
            int color = getTintColorForScene(context, scn);

            int colorA = Color.argb(255, Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2);

            ColorDrawable colorDrawable = new ColorDrawable(colorA);

            creator.placeholder(colorDrawable).error(R.drawable.default_photo);
        }
        else
        {
            // Without error handling the request only disables Picasso's fade-in.
            creator.noFade();
        }
        return creator;
    }

    private static RequestCreator createPicassoRequestForThumbnail(int type, String uid, int color, int size, boolean rounded, boolean errorOnFail)
    {
        Uri.Builder uriBuilder = new Uri.Builder();
        // The thumbnail URI carries the type, the size as "s" and rounded as 1 or 0, so rounded
        // and square thumbnails are separate requests.
        uriBuilder.scheme("whitenoise")
            .authority("thumb")
            .appendPath(uid)
            .appendQueryParameter("type", String.valueOf(type))
            .appendQueryParameter("s", String.valueOf(size))
            .appendQueryParameter("rounded", String.valueOf(rounded ? 1 : 0));

        Uri uri = uriBuilder.build();

        Picasso picasso = Picasso.get();
        RequestCreator creator = picasso.load(uri);

        if (errorOnFail)
        {
            int colorA = Color.argb(255, Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2);
            Drawable bg = new ColorDrawable(colorA);
            // Rounded thumbnails get an oval placeholder of the same size, so the placeholder has
            // the same shape as the finished image.
            if (rounded)
            {
                OvalShape oval = new OvalShape();
                oval.resize(size, size);

                ShapeDrawable d = new ShapeDrawable(oval);
                d.getPaint().setColor(colorA);
                bg = d;
            }

            creator.placeholder(bg).error(R.drawable.default_thumb);
        }
        else
        {
            creator.noFade();
        }

        return creator;
    }

    public static void loadThumbnailOfSizeIntoImageView(int type, String uid, int size, boolean rounded, ImageView imageView)
    {
        if (uid == null || uid.length() == 0)
        {
            return;
        }

        // Color 0 halves to 0, so these placeholders are opaque black.
        createPicassoRequestForThumbnail(type, uid, 0, size, rounded, true).into(imageView);
    }


    public static void loadThumbnailOfSizeForSceneIntoImageView(SoundScene scn, int size, boolean rounded, ImageView imageView)
    {
        if (scn == null)
        {
            return;
        }

        String uid = scn.uid;
        int type = scn.type;

        createPicassoRequestForThumbnail(type, uid, scn.color, size, rounded, true).into(imageView);
    }

    public static void loadThumbnailOfSizeForSceneIntoRemoteViews(SoundScene scn, int size, boolean rounded, RemoteViews remoteViews, int viewId, int[] intOfAppWidgetIds)
    {
        if (scn == null)
        {
            return;
        }

        String uid = scn.uid;
        int type = scn.type;
        int color = scn.color;

        // Remote widget views get no placeholder or error image, only noFade.
        createPicassoRequestForThumbnail(type, uid, color, size, rounded, false).into(remoteViews, viewId, intOfAppWidgetIds);
    }


    public static void loadThumbnailOfSizeForSceneIntoTarget(SoundScene scn, int size, boolean rounded, Target target)
    {
        // A null context is replaced by the application inside the overload.
        loadThumbnailOfSizeForSceneIntoTarget(null, scn, size, rounded, target);
    }

    public static void loadThumbnailOfSizeForSceneIntoTarget(Context context, SoundScene scn, int size, boolean rounded, Target target)
    {
        if (scn == null)
        {
            return;
        }

        if (context == null)
        {
            context = CoreApp.getApp();
            if (context == null)
            {
                return;
            }
        }

        // When the sound file is missing, the thumbnail is built synchronously and handed to the
        // target as loaded from disk. The Picasso request is made only if that gives no bitmap or
        // the file exists.
        if (isSoundMissing(context, scn.filename))
        {
            Bitmap bmp = getThumbnailForScene(context, scn, size, rounded);
            if (bmp != null)
            {
                target.onBitmapLoaded(bmp, Picasso.LoadedFrom.DISK);
                return;
            }
        }

        String uid = scn.uid;
        int type = scn.type;
        int color = scn.color;

        createPicassoRequestForThumbnail(type, uid, color, size, rounded, true).into(target);
    }

    public static int getTintColorForScene(Context context, SoundScene scn)
    {
        if (scn == null)
        {
            return Color.WHITE;
        }

        int result = scn.color;

        // No color stored yet, so derive one from the scene's picture
        if ((result & 0x00FFFFFF) == 0)
        {
            Bitmap loadBitmap = getPictureForScene(context, scn);

            if (loadBitmap != null)
            {
                // The dominant palette color of the scene's picture, with white as the fallback,
                // is stored on the scene object for later calls.
                result = Palette.generate(loadBitmap).getDominantColor(Color.WHITE);
                scn.color = result;

                Log.d(LOG_TAG, "Generated color for scene: " + result);
            }

            if ((result & 0x00FFFFFF) == 0)
            {
                return Color.WHITE;
            }
        }

        // The returned color is forced to full alpha: a stored 0x00336699 comes back as
        // 0xFF336699.
        return 0xFF000000 | result;
    }

}
