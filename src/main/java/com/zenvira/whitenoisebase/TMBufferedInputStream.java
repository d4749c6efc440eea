/*
 * A BufferedInputStream whose reset rewinds the wrapped stream and empties the local buffer,
 * instead of returning to a mark in the buffer.
 */
package com.zenvira.whitenoisebase;

import com.zenvira.library.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TMBufferedInputStream extends BufferedInputStream {
    public static String TAG = "TMBufferedInputStream";

    public TMBufferedInputStream(InputStream in) {
        super(in);
        markpos=0;
        marklimit=0;
    }

    public TMBufferedInputStream(InputStream in, int size) {
        super(in, size);
        Log.d(TAG, "Allocating buffered input stream with size: " + size);
        markpos=0;
        marklimit=0;
    }

    /**
     * Zeroing pos and count makes the next read refill from the rewound wrapped stream; in.reset()
     * throws IOException if that stream cannot reset.
     */
    @Override
    public void reset() throws IOException {
        in.reset();
        pos = 0;
        count = 0;
    }
}
