/*
 * Presents the byte range from offset to offset plus size of another stream as a stream of its
 * own. The constructor checks that range against available() after rewinding the wrapped stream,
 * so available() must report the full source size there, as RAFStream does after a seek to zero.
 * reset() rewinds the source and skips to the offset. read() never returns bytes past the end of
 * the range.
 */
package com.zenvira.whitenoise.library.audio;

import com.zenvira.library.Log;

import java.io.IOException;
import java.io.InputStream;

public class PartialStream extends InputStream {
	private static final String LOG_TAG = "PartialStream";
	
	private InputStream stream;
	private int offset;
	private int size;
	private int pos;
	
	public PartialStream(InputStream fStream, int fOffset, int fSize) throws IOException {
		stream = null;
		if (fStream == null) {
			throw new IOException("Invalid file specified");
		}
		
		stream = fStream;
		stream.reset();
		
		// Make sure our stream has data.
		int fileSize = stream.available();
		if (fileSize == 0) {
			throw new IOException("File has invalid size");
		}
		
		// Set up our data		
		offset = fOffset;
		size = fSize;
		pos = 0;
		
		if ((offset < 0) || (offset >= fileSize)) {
			throw new IOException("Illegal offset specified");
		}
		
		// Example: with a 1000-byte source, offset 900 and size 200 end at 1100, which is
		// rejected.
		if ((offset < 0) || (offset + size > fileSize)) {
			throw new IOException("Illegal data size specified");
		}
		
		reset();
	}

	@Override
	public int read() {
		return -1;
	}
	
	@Override
	public void reset() throws IOException {
		stream.reset();
		stream.skip(offset);
		pos = 0;
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		int remaining = size - pos;
		
		if (remaining <= 0) {
			return -1;
		} else if (byteCount > remaining) {
			// Example: with size 500 and pos 450, a request for 100 bytes is cut to 50, and the
			// next call returns -1.
			byteCount = remaining;
		}
		
		int read = stream.read(buffer,byteOffset, byteCount);
		if (read != byteCount) {
			Log.e(LOG_TAG, "Failed to read the full block of file");
		}
		
		if (read >= 0) {
			pos += read;
		}
		
		return read;
	}
}
