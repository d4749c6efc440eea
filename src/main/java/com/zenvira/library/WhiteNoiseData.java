package com.zenvira.library;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a wnd pack: a 20-byte header of five little-endian ints, then one 28-byte header of seven
 * ints per sound, then sound data at absolute byte offsets.
 */
public class WhiteNoiseData {
	
	/** Debug logging tag */
	public static final String LOG_TAG = "WhiteNoiseData";
	
	/** No flags */
	public static final int WND_FLAGS_NONE = 0;
	/** Exported content */
	public static final int WND_FLAGS_EXPORT = 1;
	
	/** Data is stored in PCM format */
	public static final int WND_FORMAT_PCM = 1;
	/** Data is stored in CAF format */
	public static final int WND_FORMAT_CAF = 2;

	private Context mContext = null;
	/** A read only copy of the entire wnd file. */
	private InputStream mInputStream = null;
	/** The file header */
	private WNDFileHeader mPackHeader = new WNDFileHeader();
	/** Sound headers */
	private ArrayList<WNDSoundHeader> mSoundHeaders = new ArrayList<WNDSoundHeader>();
	private int mFileSize = 0;

	public class WNDFileHeader {
		/** Magic with ASCII 'wnd' */
		public int magic;
		/** File version */
		public int version;
		/** Number of sound headers */
		public int sounds;
		/** File flags */
		public int flags;
		/** Checksum */
		public long checksum;
	};

	public class WNDSoundHeader {
		/** format of the file, see WND_FORMAT_* constants */
		public int format;
		/** bits per sample */
		public int bits;
		/** channel count */
		public int channels;
		/** the sample rate */
		public int rate;
		/** offset of the sound data (in bytes) */
		public int offset;
		/** amount of unpacked data (in bytes) */
		public int dataSize;
		/** amount of sound data (in bytes) */
		public int soundSize;
	}

	/**
	 * Initialize with a context and file.
	 * @param context The calling context
	 * @param file The files to extract sounds from
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public WhiteNoiseData(Context context, File file) throws FileNotFoundException,
			IOException {
		mContext = context;
		
		// Checked before the stream is opened, so a null context never opens the file.
		if (mContext == null) {
			throw new IllegalArgumentException("Invalid context.");
		}

		FileInputStream fileStream = new FileInputStream(file);
		try {
			byte[] fileBytes = new byte[(int) file.length()];
			new DataInputStream(fileStream).readFully(fileBytes);
			mInputStream = new ByteArrayInputStream(fileBytes);
		} finally {
			fileStream.close();
		}
		_decodeFileStream();
	}

	/**
	 * Initialize with an internal context and a stream.
	 * @param context The calling context
	 * @param stream An open input stream
	 * @throws IOException
	 */
	public WhiteNoiseData(Context context, InputStream stream)
			throws IOException {
		
		mContext = context;
		if (mContext == null) {
			throw new IllegalArgumentException("Invalid context.");
		}
		
		if (stream == null) {
			throw new IllegalArgumentException("Invalid stream.");
		}
		
		// Stored, not wrapped; later sound reads reset and read this same stream, so it must stay
		// open and support reset.
		mInputStream = stream;
		_decodeFileStream();
	}

	/**
	 * Initialize with an internal context
	 * @param context The calling context.
	 * @param resource A valid resource.
	 * @throws IllegalArgumentException
	 * @throws Resources.NotFoundException
	 * @throws IOException
	 */
	public WhiteNoiseData(Context context, int resource)
			throws IllegalArgumentException, IOException {
		
		mContext = context;
		if (mContext == null) {
			throw new IllegalArgumentException("Invalid context.");
		}
		
		Resources res = context.getResources();
		mInputStream = res.openRawResource(resource);
		_decodeFileStream();
	}

	private void _decodeFileStream() throws IOException {
		DataInputStream dataIS = new DataInputStream(mInputStream);

		// Taken before any read, so it includes the 20 header bytes; the checksum and both bound
		// checks depend on this value.
		mFileSize = dataIS.available();

		// Read in the pack header
		mPackHeader.magic = reversedInt(dataIS.readInt());
		// DataInputStream reads big-endian, so each value is byte-swapped to get the file's
		// little-endian value.
		mPackHeader.version = reversedInt(dataIS.readInt());
		mPackHeader.sounds = reversedInt(dataIS.readInt());
		mPackHeader.flags = reversedInt(dataIS.readInt());
		// Kept unsigned in a long so it compares equal to toUnsigned of the computed value even
		// when bit 31 is set.
		mPackHeader.checksum = toUnsigned(reversedInt(dataIS.readInt()));

		// Must run after the five header fields and mFileSize are set, and before any sound header
		// is read.
		if (!isValid()) {
			throw new IllegalArgumentException("Resource is not a valid wnd file. It may be corrupt.");
		}

		// Each sound header is 7 ints following the 5 int pack header
		if (mPackHeader.sounds < 0 || (long) mPackHeader.sounds * 28L > (long) mFileSize - 20L) {
			// Reached for a negative count or when the headers alone would overrun the file; long
			// math keeps e.g. 100,000,000 × 28 = 2,800,000,000 from wrapping.
			throw new IllegalArgumentException("Resource is not a valid wnd file. It may be corrupt.");
		}

		// Read in the sound headers
		for (int soundIdx = 0; soundIdx < mPackHeader.sounds; soundIdx++) {
			// Fields are read in file order; reordering these reads shifts every later field of
			// the 28-byte record.
			WNDSoundHeader soundHeader = new WNDSoundHeader();

			soundHeader.format = reversedInt(dataIS.readInt());
			soundHeader.bits = reversedInt(dataIS.readInt());
			soundHeader.channels = reversedInt(dataIS.readInt());
			soundHeader.rate = reversedInt(dataIS.readInt());
			soundHeader.offset = reversedInt(dataIS.readInt());
			soundHeader.dataSize = reversedInt(dataIS.readInt());
			soundHeader.soundSize = reversedInt(dataIS.readInt());

			// List index equals file order; getSound and getBytesForSound use it as the position.
			mSoundHeaders.add(soundHeader);
		}

		// Reset the stream
		mInputStream.reset();
	}

	/**
	 * magic was already swapped once on read; swapping it back puts the first file byte in the
	 * first character.
	 */
	private String getMagicString() {
		// Check if its a wnd file
		int magicShift = reversedInt(mPackHeader.magic);
		byte[] magicByte = { (byte) (magicShift >>> 24),
				(byte) (magicShift >>> 16), (byte) (magicShift >>> 8),
				(byte) magicShift };
		String magicString = new String(magicByte);

		// trim drops leading or trailing chars up to U+0020, so a padding byte in that range still
		// leaves "wnd".
		return magicString.trim();
	}

	/**
	 * Reverses the order of bytes in a 32bit integer
	 * assuming that it is a Java int. 
	 */
	private static int reversedInt(int i) {
		// Example: 0x11223344 becomes 0x44332211. b4 masks after the arithmetic shift to drop sign
		// extension.
		int b1 = i & 255;
		int b2 = (i & 65280) << 8;
		int b3 = (i & 16711680) >> 8;
		int b4 = (i >> 24) & 255;

		return (b1 << 24) | b2 | b3 | (b4);
	}
	
	/**
	 * Converts a 32bit integer to a 64bit long
	 * in the range of an unsigned 32bit integer.
	 * @param i
	 * @return unsigned 32bit integer
	 */
	private static long toUnsigned(int i) {
		// Example: -1 becomes 4294967295.
		return ((long)i) & 0xffffffffL;
	}

	/**
	 * Checks if this wnd resource is valid and can be read
	 * from.
	 * @return True if the WND file is valid, false otherwise
	 */
	public boolean isValid() {
		// Check if its a wnd file
		boolean isValid = false;
		String magicString = getMagicString();
		// Case-insensitive, so "WND" passes too.
		if (magicString.equalsIgnoreCase("wnd")) {
			// All operands are int, so the product wraps modulo 2^32 before widening; the file's
			// writer must compute the same wrapped value. Example: size 100, 2 sounds, flags 0,
			// version 1 gives magic × 100 × 3 × 1 × 1.
			long computedChecksum = mPackHeader.magic
					* mFileSize * (mPackHeader.sounds + 1)
					* (mPackHeader.flags + 1) * mPackHeader.version;

			// Compute unsigned hash
			computedChecksum = toUnsigned((int) computedChecksum);
		
			// If they check, then its probably valid
			if (computedChecksum == mPackHeader.checksum) {
				isValid = true;
			}
		}

		return isValid;
	}

	/**
	 * Returns a byte array of the audio data for the
	 * sound index given.
	 * @param position of the sound in the file
	 * @return byte[] of the sound audio data
	 */
	public byte[] getBytesForSound(int position) {
		// Returns null when the header does not fit the file or an IOException occurs; an
		// out-of-range position throws IndexOutOfBoundsException.
		byte[] bytes = null;
		
		try {
			WNDSoundHeader soundHeader = mSoundHeaders.get(position);
			// Sum is done in long so e.g. offset 2,000,000,000 plus dataSize 500,000,000 does not
			// wrap negative.
			if (soundHeader.offset < 0 || soundHeader.dataSize < 0
					|| (long) soundHeader.offset + (long) soundHeader.dataSize > (long) mFileSize) {
				Log.e(LOG_TAG, "Sound header does not fit within the wnd file!");
				return null;
			}
			bytes = new byte[soundHeader.dataSize];
			// Offsets count from the start of the file, so the stream is rewound before skipping.
			mInputStream.reset();

			int skipped = 0; 
			// skip may move fewer bytes than asked, so the remaining count is requested again.
			while (skipped < soundHeader.offset) {
				skipped += mInputStream.skip(soundHeader.offset - skipped);
			}
			
			new DataInputStream(mInputStream).readFully(bytes, 0, soundHeader.dataSize);
		} catch (IOException e) {
			bytes = null;
			Log.e(LOG_TAG, "Failed to read audio data!");
		}

		return bytes;
	}

	/**
	 * Creates a readable stream for a given sound index
	 * @param position
	 * @return InputStream of Audio Data or null if invalid/error
	 */
	public InputStream createStreamForSound(int position) {
		InputStream dataStream = null;

		byte[] bytes = getBytesForSound(position);
		if (bytes != null) {
			dataStream = new ByteArrayInputStream(bytes);
		}

		return dataStream;
	}
	
	/**
	 * Retrieves the Java InputStream used internally
	 * by this class.
	 * @return InputStream used by this class
	 */
	public InputStream getBackingStream() {
		// This is the same stream that getBytesForSound rewinds and reads from.
		return mInputStream;
	}

	/**
	 * Retrieves the version of the WND file based on
	 * the header. This value may be unreliable if file
	 * is invalid.
	 * @return version
	 */
	public int getVersion() {
		return mPackHeader.version;
	}

	/**
	 * Retrieves the checksum from the header.
	 * @return checksum
	 */
	public int getChecksum() {
		// Narrows the unsigned value back to int, so 4294967295 comes back as -1.
		return (int)mPackHeader.checksum;
	}
	
	/**
	 * Retrieves the file size for the WND file.
	 * @return The size of the wnd file in bytes.
	 */
	public long getFileSize() {
		// The available() count captured when the header was decoded.
		return this.mFileSize;
	}

	/**
	 * Retrieves the file magic code which should be
	 * the 3 character word 'wnd' in ASCII in the
	 * most significant bytes of a 32bit integer.
	 * @return Magic integer.
	 */
	public int getMagic() {
		return mPackHeader.magic;
	}

	/**
	 * Returns the flags for the wnd file.
	 * Flags denote things like if the data
	 * is exported.
	 * @return The flags for the file.
	 */
	public int getFlags() {
		return mPackHeader.flags;
	}

	/**
	 * Retrieves the number of sounds in this WND file.
	 * @return The number of sounds.
	 */
	public int getSoundCount() {
		return mSoundHeaders.size();
	}

	/**
	 * Retrieves the WNDSoundHeader for the position
	 * of the sound in the WND resource.
	 * @param position
	 * @return The sound header at the given position
	 */
	public WNDSoundHeader getSound(int position) {
		// Throws IndexOutOfBoundsException for a position outside 0 to getSoundCount() - 1.
		return mSoundHeaders.get(position);
	}
}
