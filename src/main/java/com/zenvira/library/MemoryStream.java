package com.zenvira.library;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the wrapped stream while copying every chunk into a memory cache. After the wrapped stream
 * ends it is closed, and reads after reset() replay the cache.
 */
public class MemoryStream extends InputStream {
    private static final String LOG_TAG = "MemoryStream";
    /**
     * At most this many bytes are read from the wrapped stream; a longer stream ends there. The
     * cache is allocated once, at full size, per instance.
     */
    public static int CACHE_MAX_SIZE = 3 * 1024 * 1024;

    private InputStream fstream = null;
    private byte[] cache = null;
    private int cachePos = 0;
    private int cacheLength = 0;

    public MemoryStream(InputStream is) {
        fstream = is;
        cache = new byte[CACHE_MAX_SIZE];
        cachePos = 0;
        cacheLength = 0;
    }

    @Override
    public void close() throws IOException {
        if (fstream != null) {
            fstream.close();
            fstream = null;
        }
    }

    @Override
    public long skip(long count) throws IOException {
        try {
            // Only reads the skipped bytes into the cache while the wrapped stream is open. Once
            // reading from the cache, skip does nothing and returns 0.
            if (fstream != null) {
                int skipped = fstream.read(cache, cachePos,
                        (int) Math.max(0, Math.min(count, cache.length - cachePos)));
                if (skipped > 0) {
                    cachePos += skipped;
                    cacheLength += skipped;
                    return skipped;
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
            throw e;
        }
        return 0;
    }

    @Override
    public void reset() throws IOException {
        Log.d(LOG_TAG, "Reset");
        try {
            if (fstream != null) {
                // Before end of stream this rewinds the source, so the cache is refilled from the
                // start.
                fstream.reset();
                cachePos = 0;
                cacheLength = 0;
            } else {
                // After end of stream only the cache cursor rewinds, so the next reads replay the
                // cached bytes.
                cachePos = 0;
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e.getMessage());
            throw e;
        }
    }
    
    @Override
    public int read() throws IOException {
        // Single-byte reads go through the bulk read, so they are cached and replayed too.
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int available = 0;
        try {
            if (fstream != null) {
                available = fstream.read(buffer, byteOffset, Math.min(byteCount, cache.length - cachePos));
                if (available > 0) {
                    // Keep a copy of everything read so it can be replayed from memory
                    System.arraycopy(buffer, byteOffset, cache, cachePos, available);
                    cachePos += available;
                    cacheLength += available;
                    return available;
                } else {
                    // The wrapped stream ended or the cache is full. This call itself returns -1.
                    // Because cachePos now equals cacheLength, the cache returns -1 too until
                    // reset() rewinds it.
                    Log.d(LOG_TAG, "File stream eof, switching to cache.");
                    fstream.close();
                    fstream = null;
                    return -1;
                }
            } else {
                if (cachePos >= cacheLength) {
                    Log.d(LOG_TAG, "Cache eof reached");
                    return -1;
                }

                available = Math.min(byteCount, cacheLength - cachePos);
                System.arraycopy(cache, cachePos, buffer, byteOffset, available);
                cachePos += available;
                return available;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
            throw e;
        }
    }
}
