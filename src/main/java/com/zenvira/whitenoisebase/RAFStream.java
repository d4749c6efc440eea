/*
 * Exposes a RandomAccessFile as an InputStream, reading at and moving the file's own pointer, so
 * skip, reset and the reads share one position.
 */
package com.zenvira.whitenoisebase;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RAFStream extends InputStream {

	private RandomAccessFile mRAF;
	
	public RAFStream(RandomAccessFile raFile) {
		mRAF = raFile;
	}
	
	@Override
	public long skip(long byteCount) throws IOException {
		if (byteCount <= 0) {
			return 0;
		}
		// Seeks forward and reports the full requested count, even when that lands past the file's
		// end.
		mRAF.seek(mRAF.getFilePointer() + byteCount);
		return byteCount;
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		return mRAF.read(buffer, byteOffset, byteCount);
	}
	
	@Override
	public void close() throws IOException {
		mRAF.close();
	}
	
	@Override
	public void reset() throws IOException {
		mRAF.seek(0);
	}
	
	@Override
	public int available() throws IOException {
		return (int)(mRAF.length() - mRAF.getFilePointer());
	}
	
	@Override
	public int read() throws IOException {
		return 0;
	}
	
	public long length() throws IOException {
		return mRAF.length();
	}
}
