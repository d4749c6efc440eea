/*
 * Adapts a RandomAccessFile to InputStream, so streams that need reset() and skip() can work on
 * files. reset() seeks back to zero instead of using a mark. skip() seeks rather than reading.
 * available() counts the bytes from the file pointer to the end.
 */
package com.zenvira.whitenoise.library.audio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RAFStream extends InputStream {
	private RandomAccessFile mRAF;

    public RAFStream( RandomAccessFile fFile )
    {
        mRAF = fFile;
    }

    public RAFStream( File fFile ) throws FileNotFoundException
    {
        mRAF = new RandomAccessFile(fFile, "r");
    }
    
	@Override
	public int available() throws IOException
	{
		// The remaining byte count is cast to int, so files past the int range don't give a usable
		// value.
		return (int)(mRAF.length() - mRAF.getFilePointer());
	}

	@Override
	public void close() throws IOException
	{
		mRAF.close();
	}

    public long length() throws IOException
    {
        return mRAF.length();
    }
	
    @Override
    public int read() throws IOException
    {
        return 0;
    }

    @Override
    public void reset() throws IOException
    {
        mRAF.seek(0);
    }

    @Override
    public long skip( long fCount ) throws IOException
    {
        if( fCount <= 0 ) {
            return 0;
        }
        // Seeks even past the end of the file and always reports the full count as skipped.
        mRAF.seek( mRAF.getFilePointer() + fCount );
        return fCount;
    }
	
	@Override
	public int read(byte[] fBuffer, int fOffset, int fCount) throws IOException
	{
		return mRAF.read(fBuffer, fOffset, fCount);
	}
}
