package com.zenvira.whitenoisebase;

import com.zenvira.library.Log;

import java.io.IOException;
import java.io.InputStream;

public class PartialStream extends InputStream
{
    private static final String LOG_TAG = "PartialStream";

    private InputStream stream = null;
    private int offset, size, pos;

    // Create a new PartialStream that wraps an existing input stream and exposes only a sub-section
    // @param is The stream to wrap
    // @param offsetPos The byte offset to start the stream at.
    // @param dataSize The size of the stream to expose after the offset.
    public PartialStream(InputStream is, int offsetPos, int dataSize) throws IOException {
        // Initialize
        if (is == null)
        {
            throw new IOException("Invalid file specified");
        }
        stream = is;
        stream.reset();
        int fileSize = is.available();
        if (fileSize == 0)
        {
            throw new IOException("File has invalid size");
        }
        offset = offsetPos;
        size = dataSize;
        pos = 0;

        if (offset < 0 || offset >= fileSize)
        {
            throw new IOException("Illegal offset specified");
        }
        if (offset < 0 || offset + size > fileSize)
        {
            throw new IOException("Illegal data size specified");
        }

        // Position in the file
        reset();
    }

    public void reset() throws IOException {
        stream.reset();
        stream.skip(offset);
        pos = 0;
    }

    // Reads a subsection of bytes into buffer, starting at bufferOffset inside the array, and
    // reading up to length bytes from the stream.  The number of bytes actually read is returned
    // as an integer.
    public int read(byte[] buffer, int bufferOffset, int length) throws IOException {
        // Are we at end of file
        int remaining = (size - pos);
        if (remaining <= 0) {
            return -1;
        }

        // Truncate read to number of bytes remaining
        if (length > remaining) {
            length = remaining;
        }

        // Get a block of data
        int count = stream.read(buffer, bufferOffset, length);
        if (count != length)
        {
            Log.e(LOG_TAG, "Failed to read the full block of file");
        }

        // Adjust position
        if (count >=0 ) {
            pos += count;
        }
        return count;
    }

    public int read() {
        return -1;
    }
}
