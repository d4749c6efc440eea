/*
 * Reads a packed sound archive: a 20-byte header of five little-endian ints, then one 28-byte
 * header of seven little-endian ints per sound, with each sound's audio bytes found at an offset
 * counted from the point the stream resets to. Each constructor only obtains an InputStream and
 * then calls _decodeFileStream. That method reads and validates the pack header, loads the sound
 * headers into mSoundHeaders and resets the stream. The stream stays open and shared:
 * getBytesForSound resets it and skips forward on every call, so calls must not overlap. An
 * unacceptable magic, version, flags, count or checksum makes the constructor throw
 * IllegalArgumentException.
 */
package com.zenvira.whitenoisebase;

import android.content.Context;
import android.content.res.Resources;

import com.zenvira.library.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class WhiteNoiseData {

    public static final String LOG_TAG = "WhiteNoiseData";

    public static final int WND_VERSION = 1;
    public static final int WND_FORMAT_PCM = 1;
    public static final int WND_FORMAT_CAF = 2;

    public static final int WND_FLAGS_NONE = 0;
    public static final int WND_FLAGS_EXPORT = 1;

    public class WNDFileHeader {
        public int  magic;
        public int  version;
        public int  sounds;
        public int  flags;
        public long checksum;
    }

    public class WNDSoundHeader {
        public int format;
        public int bits;
        public int channels;
        public int rate;
        public int offset;
        public int dataSize;
        public int soundSize;
    }

    private WNDFileHeader      mPackHeader = new WNDFileHeader();
    private Context            mContext;
    private ArrayList<WNDSoundHeader> mSoundHeaders = new ArrayList<WNDSoundHeader>();


    /**
     * Kept for the object's lifetime because getBytesForSound reads audio from it on demand after
     * decoding.
     */
    private InputStream        mInputStream;

    /**
     * Byte count reported by available() before any header was read; it feeds the checksum and
     * bounds every sound's offset plus dataSize.
     */
    private int                mFileSize;

    public WhiteNoiseData(final Context context, final File file) throws FileNotFoundException,IOException
    {
        mContext = context;
        if (mContext == null)
        {
            throw new IllegalArgumentException("Invalid context.");
        }
        FileInputStream fileStream = new FileInputStream(file);
        try
        {
            // The whole file is loaded into a ByteArrayInputStream, whose reset returns to byte 0,
            // which the later reset-and-skip reads depend on.
            byte[] fileBytes = new byte[(int) file.length()];
            new DataInputStream(fileStream).readFully(fileBytes);
            mInputStream = new ByteArrayInputStream(fileBytes);
        }
        finally
        {
            fileStream.close();
        }
        _decodeFileStream();
    }

    public WhiteNoiseData(final Context context, final InputStream stream)  throws IOException {
        mContext = context;
        if (mContext == null)
        {
            throw new IllegalArgumentException("Invalid context.");
        }
        if (stream == null)
        {
            throw new IllegalArgumentException("Invalid stream.");
        }
        mInputStream = stream;
        _decodeFileStream();
    }

    public WhiteNoiseData(final Context context, final int resourceID) throws IllegalArgumentException,IOException
    {
        mContext = context;
        if (mContext == null)
        {
            throw new IllegalArgumentException("Invalid context.");
        }

        Resources resources = context.getResources();
        mInputStream = resources.openRawResource(resourceID);
        _decodeFileStream();
    }


    private void _decodeFileStream() throws IOException {
        DataInputStream dataStream = new DataInputStream(mInputStream);
        // Taken before reading anything, so for a ByteArrayInputStream it equals the full length
        // of the data.
        mFileSize = dataStream.available();

        // DataInputStream reads big-endian, so each field is byte-swapped to recover the
        // little-endian value stored in the file.
        mPackHeader.magic  = reversedInt(dataStream.readInt());
        mPackHeader.version = reversedInt(dataStream.readInt());
        mPackHeader.sounds = reversedInt(dataStream.readInt());
        mPackHeader.flags  = reversedInt(dataStream.readInt());
        mPackHeader.checksum = reversedInt(dataStream.readInt());
        // The checksum is kept as its unsigned 32-bit value so it can be compared with the masked
        // result in validChecksum.
        mPackHeader.checksum = toUnsigned((int)mPackHeader.checksum);

        // Validation needs mFileSize and all five header fields, so it runs only after they are
        // read and before any sound header is trusted.
        if (!isValid()) {
            throw new IllegalArgumentException("Resource is not a valid wnd file, invalid header.");
        }

        for (int i = 0; i < mPackHeader.sounds; i++) {
            WNDSoundHeader soundHeader = new WNDSoundHeader();
            soundHeader.format  = reversedInt(dataStream.readInt());
            soundHeader.bits    = reversedInt(dataStream.readInt());
            soundHeader.channels= reversedInt(dataStream.readInt());
            soundHeader.rate    = reversedInt(dataStream.readInt());
            soundHeader.offset  = reversedInt(dataStream.readInt());
            soundHeader.dataSize= reversedInt(dataStream.readInt());
            soundHeader.soundSize=  reversedInt(dataStream.readInt());
            mSoundHeaders.add(soundHeader);
        }
        // Rewinds so sound offsets can be measured from the stream's reset point by
        // getBytesForSound.
        mInputStream.reset();
    }

    private String getMagicString()
    {
        // Swaps the stored magic back to the order it was read in, so the four bytes come out in
        // file order.
        final int magic = reversedInt(mPackHeader.magic);
        byte[] magic_bytes = new byte[] {
                (byte)(magic >>> 24),
                (byte)(magic >>> 16),
                (byte)(magic >>> 8),
                (byte)magic
        };
        String magic_str = new String(magic_bytes);
        // trim drops leading and trailing characters at or below a space, so a four-byte field can
        // compare equal to a three-letter name.
        return magic_str.trim();
    }

    private static int reversedInt(int i) {
        // Reverses byte order, e.g. 0x01000000 becomes 0x00000001; the final mask stops sign
        // extension from the arithmetic shift of a negative value.
        int rI = (i & 0xff) << 24  | (i & 0xff00) << 8  | (i & 0xff0000) >> 8  | (i >> 24) & 0xff;
        return rI;
    }

    private static long toUnsigned(int unsignedInt) {
        // Masking keeps the low 32 bits as a non-negative long, e.g. -1 becomes 4294967295.
        return ((long) unsignedInt) & 0xffffffffL;
    }

    /**
     * Accepts the magic "wnd" in any case, version at most 1, flags at most 1 and at most 1024
     * sounds.
     */
    public boolean validHeader()
    {
        if (!getMagicString().equalsIgnoreCase("wnd"))
        {
            return false;
        }

        if (mPackHeader.version > WND_VERSION) return false;

        if (mPackHeader.flags > WND_FLAGS_EXPORT) return false;
        if (mPackHeader.sounds > 1024) return false;

        return true;
    }

    public boolean validChecksum()
    {
        // The product is computed in int arithmetic and wraps before widening, then only its low
        // 32 bits are kept. For example, with 2 sounds, flags 0 and version 1, the expected value
        // is magic × fileSize × 3 × 1 × 1.
        long calculatedChecksum = mPackHeader.magic * mFileSize * (mPackHeader.sounds+1) * (mPackHeader.flags+1) * mPackHeader.version;
        calculatedChecksum = toUnsigned((int)calculatedChecksum);
        return (calculatedChecksum == mPackHeader.checksum);
    }

    public boolean isValid() {
        return validHeader() && validChecksum();
    }

    public double getDuration(int index)
    {
        if (index >= 0 && index < mSoundHeaders.size())
        {
            WNDSoundHeader sound = mSoundHeaders.get(index);
            if (sound.soundSize == 0 || sound.channels == 0 || sound.bits == 0) return 0;
            // Bytes divided by channels and by bytes per sample give frames, and frames over rate
            // give seconds. For example, 176400 bytes, 2 channels, 16 bits and 44100 Hz give
            // 176400 / 2 / 2 / 44100 = 1.0 second.
            double duration = (double)sound.soundSize / (double)sound.channels / (sound.bits / 8) / sound.rate;
            return duration;
        }
        else
        {
            Log.e(LOG_TAG,"Failed to read data from white noise file because of illegal index");
        }
        return 0;
    }

    public byte[] getBytesForSound(int index) {
        byte[] soundData;

        try {
            // An index outside the list is not caught here and propagates as
            // IndexOutOfBoundsException.
            WNDSoundHeader sound = mSoundHeaders.get(index);
            // The sum is done in long so a large offset plus dataSize cannot wrap to a small int
            // and pass the file-size check.
            if (sound.offset < 0 || sound.dataSize < 0 || (long)sound.offset + (long)sound.dataSize > mFileSize) {
                Log.e(LOG_TAG,"Failed to read audio data because of invalid sound bounds");
                return null;
            }
            soundData = new byte[sound.dataSize];
            mInputStream.reset();
            // skip may move fewer bytes than asked, so it is called repeatedly until the full
            // offset has been passed.
            for (int skipped = 0; skipped < sound.offset; skipped += mInputStream.skip(sound.offset - skipped)) ;
            new DataInputStream(mInputStream).readFully(soundData, 0, soundData.length);
        } catch (IOException e) {
            Log.e(LOG_TAG,"Failed to read audio data!");
            soundData = null;
        }

        return soundData;
    }

    public InputStream createStreamForSound(int index)
    {
        byte[] data = getBytesForSound(index);
        return data == null? null : new ByteArrayInputStream(data);
    }

    public InputStream getBackingStream() {
        return mInputStream;
    }

    public int getVersion()
    {
        return mPackHeader.version;
    }

    /**
     * Returns the low 32 bits of the unsigned checksum, so values above Integer.MAX_VALUE come
     * back negative.
     */
    public int getChecksum()
    {
        return (int)mPackHeader.checksum;
    }

    public long getFileSize()
    {
        return mFileSize;
    }

    public int getMagic()
    {
        return mPackHeader.magic;
    }

    public int getFlags()
    {
        return mPackHeader.flags;
    }

    public int getSoundCount()
    {
        return mSoundHeaders.size();
    }

    public WNDSoundHeader getSound(int index)
    {
        return mSoundHeaders.get(index);
    }
}
