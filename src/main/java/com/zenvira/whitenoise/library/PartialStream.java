/*
 * Presents a window of another resettable InputStream as a stream of its own: size bytes starting
 * at offset. Bulk reads are limited to the window and counted in pos, and reset rewinds the
 * wrapped stream to the window start. The wrapped stream must support reset back to its beginning.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.library.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an InputStream to use a subset of the file as the data source
 */

public class PartialStream extends InputStream
{
    private static final String LOG_TAG = "PartialStream";

    private InputStream stream;
    private int offset, size, pos;

    public PartialStream(InputStream file, int offset, int size) throws IOException
    {
        this.stream = null;
        if ( file == null )
            throw( new IOException("Invalid file specified" ) );

        stream = file;
        stream.reset();

        // The bounds are checked against available() right after reset, so the wrapped stream must
        // report its whole length there. For a 1000 byte source, offset 900 and size 200 is
        // rejected.
        long flen = stream.available();
        if ( flen == 0 )
            throw( new IOException("File has invalid size" ) );

        this.offset = offset;
        this.size = size;
        this.pos = 0;

        if ( this.offset < 0 || this.offset >= flen )
            throw( new IOException("Illegal offset specified") );
        if ( this.offset < 0 || this.offset + this.size > flen )
            throw( new IOException("Illegal data size specified") );

        reset();
    }

    @Override
    public int read() {
        // Single-byte reads are not supported
        return -1;
    }

    @Override
    public int read ( byte[] dest, int offset, int len ) throws IOException
    {
        if ( size - pos <= 0 )
        {
            return -1;
        }

        // Clamps the request to the window. For example, with size 50 and pos 40, a request for 20
        // bytes reads only 10, and the next call returns -1.
        if ( len > ( size - pos ) )
            len = size - pos;

        int read = stream.read( dest, offset, len );
        if ( read != len )
        {
            // We failed to read the amount we desired
            Log.e(LOG_TAG, "Failed to read the full block of file" );
        }

        if ( read >= 0 )
            pos += read;

        return read;
    }

    @Override
    public void reset() throws IOException
    {
        stream.reset();
        // Skipping from the wrapped stream's start puts it at the window's first byte, which is
        // where pos 0 points.
        stream.skip( offset );
        pos = 0;
    }
}
