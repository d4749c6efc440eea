/*
 * A BufferedInputStream whose constructors start both the mark position and the mark limit at 0.
 */
package com.zenvira.library;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TMBufferedInputStream extends BufferedInputStream {
	public static String TAG = "TMBufferedInputStream";
	
	
	public TMBufferedInputStream(InputStream in) {
		super(in);
		// A markpos of 0 counts as a mark at the buffer start, while the superclass starts at -1,
		// meaning no mark.
		markpos = 0;
		marklimit = 0;
	}
	
	public TMBufferedInputStream(InputStream in, int size) {
		super(in, size);
		Log.d(TAG,"Allocating bufferedinput stream with size: " + size);
		markpos = 0;
		marklimit = 0;
	}	
	
	// Delegates reset directly to the wrapped stream and drops the buffered bytes
	@Override
	public void reset() throws IOException {
		in.reset();
		pos = 0;
		count = 0;
	}
}
