package com.zenvira.whitenoisebase;

import com.zenvira.library.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

// CAFStream maps compressed audio data to uncompressed and provides it on a stream
// for playback. Header information and remainder information is passed in
// on the constructor, the stream is read until the header section is ignored
// and then the data section is found and used. offset information and
// remainder is then used to calculate the stream length and used as data is
// needed in read() inside our stream.

public class CAFStream extends InputStream {
	
	private static final String TAG = "CAFStream";
	
	public short Channels = 0;
	public int SamplesPerSec = 0;
	
	private InputStream fstream;
	private IMA4Decoder decoder;

	private int remainder = 0;
	private short BlockAlign = 0;
	
	private int DataPosition = 0;
	private int DataSize = 0;
	private int length = 0;
	private int position = 0;
	private int blocklen = 0;
	private int filePosition = 0;
	
	byte[] inBuffer;
	byte[] outBuffer = null;
	int outPos;
	
	boolean depletedStream;
	
	// Used when we are given ima4 data from a big whitenoise file
	public CAFStream(WhiteNoiseData.WNDSoundHeader soundHeader, InputStream is) {
		
		// Input is consumed in 34-byte blocks, and each block must decode to exactly blocklen
		// bytes.
		inBuffer = new byte[34];
		outBuffer = null;
		outPos = 0;
		depletedStream = false;
		
		Channels = (short)soundHeader.channels;
		SamplesPerSec = soundHeader.rate;
		
		DataSize = soundHeader.dataSize;
		DataPosition = soundHeader.offset;
		BlockAlign = (short) (((int) Channels) * 34);
		
		int blocks = (DataSize / BlockAlign);
		blocklen = 32 * 4;
		
		length = soundHeader.soundSize;
		
		// Example: 100 blocks give 12800 decoded bytes; with soundSize 12780 the remainder is 20.
		// read() is bounded by length alone.
		remainder = ((blocklen * blocks) - length);
		
		fstream = is;
		filePosition = 0;
		
		decoder = new IMA4Decoder();
	}
	
	// Used when we are given ima4 data in a CAF file
	public CAFStream(InputStream stream) throws InvalidParameterException {
		
		inBuffer = new byte[34];
		outBuffer = null;
		outPos = 0;
		depletedStream = false;
		
		fstream = stream;

		// The header is parsed top to bottom once, and anything other than "caff" fails at once.
		String header = ReadID();
	
		if (!header.equals("caff")) {
			throw new InvalidParameterException("Invalid caff header");
		}
		
		// skip over version, unused
		skip(4);
		
		DataSize = 0;
		
		// Each chunk is a 4-character id followed by a big-endian 64-bit size. Chunks are read
		// until a read hits end of stream, so every skipped chunk must carry its real size for
		// later chunks to be found.
		while (!depletedStream) {
			
			String id = ReadID();
			long length = 0;
			int size = 0;
			
			switch (convertId(id)) {
				case ID_DESC:
				{
					length = ReadInt64();
					if (length != 32) {
						throw new InvalidParameterException("invalid desc size");
					}
					
					SamplesPerSec = (int)ReadFloat64();
					
					Log.d(TAG, "SamplesPerSec = " + SamplesPerSec);
					
					// Codec
					id = ReadID();
					
					if (!id.equals("ima4")) {
						throw new InvalidParameterException("ima4 not found");
					}
					
					skip(4+4+4); // flags, bytes per packet, frames per packet
					
					// Extract channel count
					Channels = (short)ReadUInt32();
					// Only mono or stereo is accepted, and BlockAlign is derived from it.
					if (Channels < 1 ||  Channels > 2) {
						throw new InvalidParameterException("illegal channel info found");
					}
					
					BlockAlign = (short) (((int) Channels) * 34);
					
					skip(4); // bits per channel, unused
					break;
					
				}
				case ID_PAKT:
				{
					length = ReadInt64();
					if (length != (12*2)) {
						throw new InvalidParameterException("invalid pakt size");
					}
					
					// skip first 20 bytes: packet count, valid frames, priming frames
					skip(8 + 8 + 4);
					
					// remainder frames - we need this
					remainder = ReadInt32();
					break;
				}
				case ID_DATA:
				{
					length = ReadInt64();
					// The chunk size includes the 4-byte edit count, so DataPosition marks the
					// first audio byte, counted from the stream start.
					DataSize = (int)length-4;
								
					// skip the edit count
					skip(4);
					
					// Set the data position
					DataPosition = filePosition;
					
					// skip over the data
					skip(DataSize);
					
					break;
				}
				default:
				{
					// Skip to the next chunk
					length = ReadInt64();
					size = (int)length;
					skip(size);
					break;
				}
			}
		}
		
		Log.d(TAG, "Finished reading stream, position = " + filePosition);

		// A zero DataPosition means no data chunk was seen, since the file header always comes
		// before it.
		if (DataPosition == 0 || DataSize == 0) {
			throw new InvalidParameterException("No data");
		}
		
		int blocks = (DataSize / BlockAlign) * Channels;
		blocklen = 32 * 4;
		
		// Example: mono DataSize 3400 gives 100 blocks, or 12800 bytes. A remainder of 10 frames
		// subtracts 20, giving 12780.
		length = (blocklen * blocks) - remainder*2;
		
		Log.d(TAG, "Uncompressed Length: " + length);
		
		decoder = new IMA4Decoder();
		
		// Parsing consumed the whole stream, so it is rewound to the data start. fstream must
		// support reset() back to its beginning.
		reset();
	}
	
	// Reads a big-endian 32 bit int
	private int ReadInt32() {
		byte[] workbyte = ReadBytes(4);
		ByteBuffer buffer = ByteBuffer.wrap(workbyte);
		return buffer.getInt();
	}

	// Reads a big-endian 32 bit unsigned int
	private int ReadUInt32() {
		byte[] workbytes = ReadBytes(4);
		ByteBuffer buffer = ByteBuffer.wrap(workbytes);
		return buffer.getInt();
	}

	// Reads a big-endian 64bit float value
	private double ReadFloat64() {
		byte[] workBytes = ReadBytes(8);
		ByteBuffer buffer = ByteBuffer.wrap(workBytes);
		return buffer.getDouble();
	}

	// Reads a 4 character chunk id
	private String ReadID() {
		byte[] workBytes = ReadBytes(4);
		return new String(workBytes);
	}

	// Reads a big-endian signed 64bit int
	private long ReadInt64() {
		byte[] workBytes = ReadBytes(8);
		ByteBuffer bb = ByteBuffer.wrap(workBytes);
		return bb.getLong();
	}

	private static final int ID_DESC = 0;
	private static final int ID_PAKT = 1;
	private static final int ID_DATA = 2;
	
	private static int convertId(String string) {
		int id = -1;
		if (string.equals("desc")) {
			id = ID_DESC;
		} else if (string.equals("pakt")) {
			id = ID_PAKT;
		} else if (string.equals("data")) {
			id = ID_DATA;
		}
		
		return id;
	}
	
	/// Reads raw bytes, marking the stream depleted when nothing is left
	private byte[] ReadBytes(int length) {
		byte[] bs = null;
		try {
			bs = new byte[length];
			int read = fstream.read(bs);
			// A read of zero or fewer bytes marks the stream depleted, which ends the chunk loop.
			if (read <= 0) {
				depletedStream = true;
			} else {
				filePosition += read;
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			bs = null;
		}

		return bs;
	}
	
	// Skip a certain amount of bytes
	private void skip(int length) {
		try {
			int skipped = (int) fstream.skip(length);
			// InputStream.skip may skip fewer bytes than asked, so it is repeated until the full
			// count is reached or the stream ends.
			while (skipped < length) {
				int l = length - skipped;
				int s = (int) fstream.skip(l);
				if (s <= 0) {
					if (fstream.read() < 0) {
						depletedStream = true;
						break;
					}
					s = 1;
				}
				skipped += s;
			}
			filePosition += skipped;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}


	
	@Override
	public void reset() {
		
		position = 0;
		outBuffer = null;
		outPos = 0;
		
		try {
			// Rewinds the source to its start and skips to DataPosition. Decoded state was dropped
			// above, so the next read decodes afresh.
			fstream.reset();
			skip(DataPosition);
			filePosition = DataPosition;
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void readBuffer() throws Exception {

		int read = fstream.read(inBuffer);
		
		// Each decode needs a full block. A short read, or a block reaching past
		// DataPosition+DataSize, throws to the caller.
		if (read != inBuffer.length) {
			throw new Exception("file stream ran out while reading");
		}
		
		filePosition += read;
		
		if (filePosition > (DataPosition+DataSize))
		{
			throw new Exception("file stream exceeded data range");
		}
		
		decoder.setData(inBuffer);
		outBuffer = decoder.GetData();
		
		if (outBuffer.length != blocklen) {
			throw new Exception("Decoded block was not correct length");
		}
		
		outPos=0;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int count) {

		if (length-position < count ) {
			
		}
		
		// Returns -1 once position reaches length. Output stops at length even when the last block
		// decodes more bytes.
		int len = Math.min(count, length - position);
		if (len <= 0) {
			len = -1;
		}
		else
		{
			int pos = 0;
			
			try {
				while (pos < len) {
					
					// Blocks are decoded only when needed, and leftover bytes of a decoded block
					// carry over to the next read.
					if (outBuffer == null || outPos >= outBuffer.length ) {
						// Read and process our buffer
						readBuffer();
					}
					
					int len2 = Math.min(len-pos, outBuffer.length - outPos);
					System.arraycopy(outBuffer, outPos, buffer, offset+pos, len2);
					pos += len2;
					outPos += len2;
				}
				
				position += pos;
			}
			catch(Exception e) {
				position += pos;
				len = (pos > 0) ? pos : -1;
				
				Log.e(TAG, e.getMessage());
			}
		}
		
		return len;
	}

	@Override
	public int read() throws IOException {

		return 0;
	}

}
