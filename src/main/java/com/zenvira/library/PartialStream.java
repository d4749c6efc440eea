/*
 * Presents size bytes starting at offset of another stream as a stream of its own. The constructor
 * rewinds the wrapped stream and takes available() as its whole length, so the source must rewind
 * to its start on reset and then report every byte as available. reset rewinds and skips to
 * offset, and bulk reads are capped so they stop at the window's end.
 */
package com.zenvira.library;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class PartialStream extends InputStream {
    private static final String LOG_TAG = "PartialStream";
    private InputStream stream = null;
    private int offset;
    private int size;
    private int pos;

    public PartialStream(InputStream s, int offset, int size) throws IOException {
        if (s == null) {
            throw new IOException("Invalid file specified");
        }

        // Get the file size from the stream
        stream = s;
        s.reset();
        // Both bounds are checked against this length: with offset 100 and size 50, a length of
        // 120 is rejected because 100 + 50 > 120, and an offset of 120 or more is rejected
        // outright.
        int fileSize = s.available();
        if (fileSize == 0) {
            throw new IOException("File has invalid size");
        }

        this.offset = offset;
        this.size = size;
        this.pos = 0;

        if (this.offset < 0 || this.offset >= fileSize) {
            throw new IOException("Illegal offset specified");
        }
        if (this.offset < 0 || this.offset + this.size > fileSize) {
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
    public int read(byte[] buffer, int o, int count) throws IOException {
        // pos counts bytes delivered since the last reset; once it reaches size, -1 is returned
        // without touching the wrapped stream.
        int remaining = size - pos;
        int toRead = count;
        int bytesRead;
        if (remaining <= 0) {
            bytesRead = -1;
        } else {
            // If toRead is > than the remaining data, adjust read count
            if (toRead > remaining) {
                toRead = remaining;
            }
            bytesRead = stream.read(buffer, o, toRead);
            // If we didn't read as many bytes as expected
            if (bytesRead != toRead) {
                Log.e(LOG_TAG, "Failed to read the full block of file");
            }
            if (bytesRead >= 0) {
                pos += bytesRead;
            }
        }
        return bytesRead;
    }
}
