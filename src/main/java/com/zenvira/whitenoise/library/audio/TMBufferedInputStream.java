/*
 * Buffers another stream but gives reset() a different meaning: it rewinds the wrapped stream and
 * throws away every buffered byte instead of going back to a mark. The wrapped stream must
 * therefore support reset() itself.
 */
package com.zenvira.whitenoise.library.audio;

import com.zenvira.library.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TMBufferedInputStream extends BufferedInputStream {
	public static String TAG = "TMBufferedInputStream";	
	
	public TMBufferedInputStream(InputStream fStream) {
		super(fStream);
		markpos = 0;
		marklimit = 0;
	}
	
	public TMBufferedInputStream(InputStream fStream, int fSize) {
		super(fStream, fSize);        
        Log.d(TAG,"Allocating buffered input stream with size: " + fSize);
        
		markpos = 0;
		marklimit = 0;		
	}
	
	@Override
	public void reset() throws IOException
	{ 
		// Reset the wrapped stream directly instead of the buffer's mark
		in.reset();
		// Clearing pos and count makes the next read refill the buffer from the rewound stream.
		pos = 0;
		count = 0;
	}
}
