/*
 * Parses a packed sound file from an InputStream and extracts the raw bytes of each sound it
 * holds. The constructor decodes the file at once. It reads a five-int file header, checks the
 * magic and checksum in isValid, bounds the sound count by the file size, and then reads one
 * seven-int header per sound into mSoundHeaders. It then resets the stream, and getBytesForSound
 * later resets it again and skips to each sound's offset. As a result the stream must support
 * reset and stay open until close is called.
 */
package com.zenvira.whitenoise.common;

import android.content.Context;

import com.zenvira.library.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class WhiteNoiseData {
	
	public static final String LOG_TAG = "WhiteNoiseData";
	
	private Context mContext;
	private InputStream mInputStream;
	
	/**
	 * Both are filled only by _decodeFileStream, which runs from the constructors. getFileHeader
	 * and getSound return these same objects, not copies.
	 */
	private WNDFileHeader mPackHeader = new WNDFileHeader();
	private ArrayList<WNDSoundHeader> mSoundHeaders = new ArrayList<WNDSoundHeader>();
	
	/**
	 * Set from available() before any byte is read. The size check, the checksum and the sound
	 * bounds checks all rely on this value.
	 */
	private int mFileSize;
	
	public static final int WND_VERSION = 2;
	public static final int WND_FORMAT_PCM = 1;
	public static final int WND_FORMAT_CAF = 2;
	public static final int WND_FLAGS_NONE = 0;
	public static final int WND_FLAGS_EXPORT = 1;
	
	/**
	 * Fields are in file order, five little-endian ints. The checksum is held as unsigned in a
	 * long.
	 */
	public static class WNDFileHeader {
		public int magic;
		public int version;
		public int sounds;
		public int flags;
		public long checksum;
	}
	
	/**
	 * Seven little-endian ints per sound, in file order. offset counts bytes from the start of the
	 * stream, and dataSize is the number of bytes getBytesForSound returns.
	 */
	public static class WNDSoundHeader {
		public int format;
		public int bits;
		public int channels;
		public int rate;
		public int offset;
		public int dataSize;
		public int soundSize;
	}
	
	private static final int SIZEOF_INT = 4;
	
    /**
     * Both constructors decode immediately. A bad header therefore throws IllegalArgumentException
     * from here, and a failed reset throws IOException.
     */
    public WhiteNoiseData(Context context, InputStream stream) throws IOException {
    	
    	mContext = context;
    	
    	if (mContext == null) {
    		throw new IllegalArgumentException("Invalid Context.");
    	}
    	
		if (stream == null) {
			throw new IllegalArgumentException("Invalid Stream.");
		}
		
		mInputStream = stream;
		
		_decodeFileStream();
    }
    
    public WhiteNoiseData(Context context, int resource) throws IllegalArgumentException, IOException {
    	mContext = context;
    	
    	if (mContext == null) {
    		throw new IllegalArgumentException("Invalid context.");
    	}
    	
    	mInputStream = mContext.getResources().openRawResource(resource);
    	
    	_decodeFileStream();
    }
	
	/**
	 * Read order matters: the file header first, then exactly `sounds` sound headers, because the
	 * stream is consumed sequentially.
	 */
	private void _decodeFileStream() throws IOException {

		mFileSize = mInputStream.available();

		mPackHeader.magic = readInt(mInputStream);
		mPackHeader.version = readInt(mInputStream);
		mPackHeader.sounds = readInt(mInputStream);
		mPackHeader.flags = readInt(mInputStream);
		// readInt returns a signed int, so the checksum is widened as unsigned to match the masked
		// value isValid computes.
		mPackHeader.checksum = toUnsigned(readInt(mInputStream));

		// isValid needs magic, sounds, flags, version and mFileSize, all of which are set by this
		// point.
		if (!isValid()) {
			throw new IllegalArgumentException("Failed to read wnd file. It may be corrupt.");
		}

		// Each sound header takes 7 * 4 = 28 bytes. With 3 sounds that is 84, so a file needs at
		// least 84 + 20 = 104 bytes. The long arithmetic keeps a huge count from wrapping to a
		// small number.
		long headerBytes = (long) mPackHeader.sounds * 7 * SIZEOF_INT;
		if (mPackHeader.sounds < 0 || headerBytes > (long) mFileSize - 5 * SIZEOF_INT) {
			throw new IllegalArgumentException("Failed to read wnd file. It may be corrupt.");
		}

		for (int i = 0; i < mPackHeader.sounds; i++) {
			WNDSoundHeader header = new WNDSoundHeader();
			header.format = readInt(mInputStream);
			header.bits = readInt(mInputStream);
			header.channels = readInt(mInputStream);
			header.rate = readInt(mInputStream);
			header.offset = readInt(mInputStream);
			header.dataSize = readInt(mInputStream);
			header.soundSize = readInt(mInputStream);
			mSoundHeaders.add(header);
		}

		// Returns the stream to its mark so that later reads can be positioned by offset.
		// InputStream's default reset throws IOException.
		mInputStream.reset();
	}
	
	/**
	 * The magic was read little-endian. Reversing it puts its four bytes back in file order before
	 * they become characters.
	 */
	private String getMagicString() {
		int magic = reversedInt(mPackHeader.magic);
		
		byte[] bytes = new byte[] { (byte) (magic >>> 24), (byte) (magic >>> 16), (byte) (magic >>> 8), (byte) magic };
		// trim drops leading and trailing characters at or below space, so a padded fourth byte
		// does not stop the match against "wnd".
		return new String(bytes).trim();
	}
	
	/**
	 * Assembles four bytes little-endian: bytes 01 00 00 00 give 1. A short read or an exception
	 * yields -1, which the caller cannot tell apart from a stored -1.
	 */
	private int readInt(InputStream stream) {
		try {
			byte[] buffer = new byte[4];
			if (stream.read(buffer, 0, SIZEOF_INT) == SIZEOF_INT) {
				return (buffer[0]&0xFF) | ((buffer[1]&0xFF)<<8) | ((buffer[2]&0xFF)<<16) | ((buffer[3]&0xFF)<<24);
			}
		} catch(Exception ex) {
			Log.e(LOG_TAG, "Failed to read int from stream: " + ex.getMessage());
		}
		return -1;
	}
	
    /**
     * Swaps byte order, so 0x11223344 becomes 0x44332211.
     */
    private static int reversedInt(int i) {
        return (i >> 24 & 0xff) | (i & 0xff) << 24 | (i & 0xff00) << 8 | (i & 0xff0000) >> 8;
    }
    
    /**
     * Keeps the low 32 bits as a non-negative long: -1 becomes 4294967295.
     */
    private static long toUnsigned(int x) {
        return ((long) x) & 0xffffffffL;
    }
    
    
    /**
     * Nulling the field makes a second call do nothing.
     */
    public void close() {
    	try {
	    	if (mInputStream != null) {
	    		mInputStream.close();
	    		mInputStream = null;
	    	}
    	} catch(Exception ex) {
    		Log.e(LOG_TAG, "Failed to close stream: " + ex.getMessage());
    	}
    }
    
    /**
     * Wraps the bytes from getBytesForSound in a memory stream, or returns null when those bytes
     * could not be read.
     */
    public InputStream createStreamForSound(int index) {
    	byte[] bytes = getBytesForSound(index);
    	if (bytes == null) {
    		return null;
    	}
    	return new ByteArrayInputStream(bytes);
    }
    
    public InputStream getBackingStream() {
    	return mInputStream;
    }
    
    /**
     * A bad index makes mSoundHeaders.get throw IndexOutOfBoundsException. That exception is not
     * caught here, since only IOException is handled.
     */
    public byte[] getBytesForSound(int index){
    	try {
    		WNDSoundHeader soundHeader = mSoundHeaders.get(index);
	    	
	    	// The long sum keeps offset + dataSize from wrapping before it is compared with the
	    	// file size.
	    	if (soundHeader.offset < 0 || soundHeader.dataSize < 0
	    			|| (long) soundHeader.offset + soundHeader.dataSize > mFileSize) {
	    		Log.e(LOG_TAG, "Failed to read audio data. Invalid offset: " + soundHeader.offset + " data size: " + soundHeader.dataSize);
	    		return null;
	    	}
	    	
	    	byte[] buffer = new byte[soundHeader.dataSize];
	
	    	// Offsets are counted from the stream start, so the position left by any earlier read
	    	// is discarded first.
	    	mInputStream.reset();
	    	
	    	// skip may skip fewer bytes than asked, so it loops. A result of zero or less means
	    	// the offset cannot be reached.
	    	int bytesLeft = soundHeader.offset;
	    	while (bytesLeft > 0) {
	    		long bytesSkipped = mInputStream.skip(bytesLeft);
	    		if (bytesSkipped <= 0) {
	    			Log.e(LOG_TAG, "Failed to read audio data. Unable to reach offset: " + soundHeader.offset);
	    			return null;
	    		}
	    		bytesLeft -= bytesSkipped;
	    	}
	    	
	    	// read may return fewer bytes than requested, so it accumulates until dataSize is
	    	// reached or the stream ends (-1).
	    	int read = 0;
	    	while (read < soundHeader.dataSize) {
	    		int count = mInputStream.read(buffer, read, soundHeader.dataSize - read);
	    		if (count < 0) {
	    			break;
	    		}
	    		read += count;
	    	}
	    	
	    	if (read != soundHeader.dataSize) {
	    		Log.e(LOG_TAG, "Failed to read audio data. Read: " + read + " data size: " + soundHeader.dataSize);
	    		return null;
	    	}
	    	
	    	return buffer;
    	} catch(IOException ex) {
    		Log.e(LOG_TAG, "Failed to read audio data! " + ex.getMessage());
    		return null;
    	}
    }
    
    /**
     * Casting back to int makes checksums above 2147483647 come back negative.
     */
    public int getChecksum() {
    	return (int) mPackHeader.checksum;
    }
    
    public double getDuration(int index) {
    	
    	if (index < 0 || index >= mSoundHeaders.size()) {
    		Log.e(LOG_TAG, "Failed to read data from white noise file because of illegal index");
    		return 0;
    	}
    	
    	WNDSoundHeader header = mSoundHeaders.get(index);
    	// This guard does not check rate.
    	if (header.soundSize == 0 || header.channels == 0 || header.bits == 0) {
    		return 0;
    	}
    	
    	// Gives seconds as bytes / channels / bytes-per-sample / rate. For example, 88200 bytes
    	// with 2 channels, 16 bits and 22050 Hz gives 88200 / 2 / 2 / 22050 = 1.0. bits/8 is
    	// integer division.
    	return (double)header.soundSize / header.channels / (header.bits/8) / header.rate;
    }
    
    public WNDFileHeader getFileHeader() {
    	return mPackHeader;
    }
    
    public long getFileSize() {
    	return mFileSize;
    }
    
    public int getFlags() {
    	return mPackHeader.flags;
    }
    
	public int getMagic() {
		return mPackHeader.magic;
	}
	
	public WNDSoundHeader getSound(int index) {
		return mSoundHeaders.get(index);
	}
    
    public int getSoundCount() {
    	return mSoundHeaders.size();
    }
    
    public int getVersion() {
    	return mPackHeader.version;
    }
    
    /**
     * The magic must read as "wnd" ignoring case, and the stored checksum must match one computed
     * from the header and mFileSize.
     */
    public boolean isValid() {
    	if (!getMagicString().equalsIgnoreCase("wnd")) {
    		return false;
    	}
    	// The product is formed in 32-bit int arithmetic and wraps before it is widened to long.
    	// Only its low 32 bits, taken as unsigned, are compared.
    	long checksum = mPackHeader.magic * mFileSize * (mPackHeader.sounds+1) * (mPackHeader.flags+1) * mPackHeader.version;
    	return toUnsigned((int)checksum) == mPackHeader.checksum;
    }

}
