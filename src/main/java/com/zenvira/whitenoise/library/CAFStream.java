/*
 * Decodes an IMA4-compressed CAF audio stream into a plain byte stream of decoded samples. The
 * stream-only constructor walks the CAF chunks to find the format, the data offset and size, and
 * the trailing remainder. The other constructor takes these values from a sound header instead.
 * read() pulls one 34-byte compressed block at a time through IMA4Decoder, which yields 128
 * decoded bytes, and copies them out until the decoded length is reached. reset() rewinds fstream
 * with its own reset and skips to DataPosition.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.WhiteNoiseData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

//Encapsulates a compressed CAF file into an InputStream.
public class CAFStream extends InputStream {

	private static final String TAG = "CAFStream";

	public short Channels = 0;
	public int SamplesPerSec = 0;
	
	private int remainder = 0;
	private short BlockAlign = 0;
	private int DataPosition = 0;
	private int DataSize = 0;
	private int length = 0;
	private int position = 0;
	private int blocklen = 0;
	
	private InputStream fstream;
	private IMA4Decoder decoder;
	private int filePosition;
    
    private static final int ID_DESC = 0;
	private static final int ID_PAKT = 1;
	private static final int ID_DATA = 2;
    
	/**
	 * Holds one compressed block for one channel, so each refill decodes exactly 34 bytes whatever
	 * the channel count.
	 */
	byte[] inBuffer = new byte[34];
	/**
	 * The current decoded block, with outPos as the read cursor into it; null means no block has
	 * been decoded yet.
	 */
	byte[] outBuffer = null;
	int outPos = 0;
    
	public CAFStream(WhiteNoiseData.WNDSoundHeader header, InputStream stream) {
		Channels = (short)header.channels;
		SamplesPerSec = header.rate;
		DataSize = header.dataSize;
		DataPosition = header.offset;
		// One 34-byte block per channel, so stereo frames span 68 bytes.
		BlockAlign = (short)(Channels * 34);
        
		int numBlocks = DataSize / BlockAlign;
		blocklen = 128;
		length = header.soundSize;
		// Here remainder is derived, not read: the decoded bytes in whole blocks minus the sound
		// size the header reports.
		remainder = (numBlocks * blocklen) - length;
        
		fstream = stream;
		filePosition = 0;
		decoder = new IMA4Decoder();
	}
    
	/**
	 * Sets depletedStream when nothing could be read; the chunk loop in the parsing constructor
	 * stops on that flag.
	 */
	private byte[] ReadBytes(int length)
	{
		try {
			byte[] buffer = new byte[length];
			int read = fstream.read(buffer);
            
			if(read <= 0) {
				depletedStream = true;
			}else {
				filePosition += read;
			}
			return buffer;
		} catch (IOException ex) {
			Log.e(TAG,ex.getMessage());
		}
		throw new InvalidParameterException("I/O error while reading stream");
	}
    
	/**
	 * ByteBuffer reads big-endian by default, which matches the CAF byte order.
	 */
	private double ReadFloat64() { return ByteBuffer.wrap(this.ReadBytes(8)).getDouble(); }
	private String ReadID() { byte[] bt = this.ReadBytes(4); return new String(bt);}
	private int ReadInt32() { return ByteBuffer.wrap(this.ReadBytes(4)).getInt(); }
	private long ReadInt64() { return ByteBuffer.wrap(this.ReadBytes(8)).getLong(); }
	private int ReadUInt32() { return ByteBuffer.wrap(this.ReadBytes(4)).getInt(); }
    
	private static int convertId(String id)
	{
		if(id.equals("desc"))
			return ID_DESC;
		if(id.equals("pakt"))
			return ID_PAKT;
		if(id.equals("data"))
			return ID_DATA;
        
		return -1;
	}
    
	boolean depletedStream = false;
	private void readBuffer() throws Exception
	{
		int read = fstream.read(inBuffer);
		if(read != inBuffer.length)
		{
			throw new Exception("file stream ran out while reading");
		}
		filePosition += read;
        
		// filePosition counts from the start of the file, so passing DataPosition + DataSize means
		// the block ran past the data chunk.
		if(filePosition > DataPosition + DataSize)
		{
			throw new Exception("file stream exceeded data range");
		}
        
		decoder.setData(inBuffer);
        
		outBuffer = decoder.GetData();
		if(outBuffer.length != blocklen)
			throw new Exception("Decoded block was not correct length");
        
		outPos = 0;
	}
    
	/**
	 * InputStream.skip may skip less than asked, so this repeats until the full count is skipped
	 * or the stream ends, which sets depletedStream.
	 */
	private void skip(int length) {
		try {
			int read = (int)fstream.skip(length);
			while(read < length)
			{
				long skipped = fstream.skip(length - read);
				if(skipped <= 0)
				{
					// A skip of zero does not tell the end of the stream apart from a stall, so a
					// single-byte read settles it, and that byte counts as skipped.
					if(fstream.read() < 0)
					{
						depletedStream = true;
						break;
					}
					skipped = 1;
				}
				read += skipped;
			}
			filePosition += read;
		} catch (IOException e) {
			Log.e(TAG,e.getMessage());
		}
	}
    
	public CAFStream(InputStream stream) throws InvalidParameterException {
        
		fstream = stream;
        
		String head = ReadID();
		if(!head.equals("caff"))
			throw new InvalidParameterException("Invalid caff header");
        
		// Skips the 2-byte version and 2-byte flags that follow the "caff" tag.
		skip(4);
        
		DataSize = 0;
        
		while(!depletedStream)
		{
			String id = ReadID();
			switch(convertId(id))
			{
                    
				case ID_DESC:
					long desc_len = ReadInt64();
					if(desc_len != 32)
						throw new InvalidParameterException("invalid desc size");
                    
					SamplesPerSec = (int)ReadFloat64();
                    Log.d(TAG,"SamplesPerSec = " + SamplesPerSec);
                    
					id = ReadID();
					if(!id.equals("ima4"))
						throw new InvalidParameterException("ima4 not found");
                    
					// Skips format flags, bytes per packet and frames per packet; with rate, ID,
					// channels and the final 4 bytes this consumes the 32 bytes checked above.
					skip(12);
                    
					Channels = (short)ReadUInt32();
                    
					if(Channels < 1 || Channels > 2)
						throw new InvalidParameterException("illegal channel info found");
                    
					BlockAlign = (short)(34 * Channels);
                    
					skip(4);
					break;
                    
				case ID_PAKT:
					long pakt_len = ReadInt64();
					if(pakt_len != 24)
						throw new InvalidParameterException("invalid pakt size");
                    
					skip(20);
                    
					// The last field of the 24-byte pakt body, after skipping the packet count,
					// the valid-frame count and the priming count.
					remainder = ReadInt32();
					break;
                    
				case ID_DATA:
                    // The data chunk size includes a 4-byte edit count, which is skipped so that
                    // DataPosition lands on the first audio block.
                    long data_len = ReadInt64() - 4;
                    
					skip(4);
                    
					DataPosition = filePosition;
					DataSize = (int)data_len;
					// The payload is skipped, not read, so that chunks after the data chunk are
					// still parsed.
					skip((int)data_len);
					break;
                    
				default:
					skip((int)ReadInt64());
					break;
			}
		}
        
		Log.d(TAG,"Finished reading stream, position = " + filePosition);
        
		if (DataPosition == 0 || DataSize == 0){
			throw new InvalidParameterException("No data");
		}
        
		// For example, DataSize 3400 in stereo gives 50 frames of 68 bytes, so 100 blocks and
		// 12800 bytes; with remainder 10 the length is 12780.
		int numBlocks = (DataSize / BlockAlign) * Channels;
		blocklen = 128;
		length = (numBlocks * blocklen) - (remainder * 2);
        
		Log.d(TAG,"Uncompressed Length: " + length);
        
		decoder = new IMA4Decoder();
        
		// Parsing consumed the stream, so it is rewound to the data start before any read.
		reset();
	}
    
	@Override
	public int read(byte[] buffer, int offset, int length) {
        
		final int left = this.length - position;
        
		// Requests are clamped to what remains; at position 12700 of 12780, a request for 4096
		// bytes copies 80.
		length = Math.min(length, left);
        
		if (length <= 0){
			return -1;
		}
        
		int read = 0;
		try {
			while(read < length)
			{
				if(outBuffer == null || outPos >= outBuffer.length)
					this.readBuffer();
                
				int chunk = Math.min(length - read, outBuffer.length - outPos);
				System.arraycopy(outBuffer, outPos, buffer, offset + read, chunk);
                
				read += chunk;
				outPos += chunk;
			}
            
			position += read;
            
		} catch (Exception exception) {
			Log.e(TAG,exception.getMessage());
			position += read;
			return read > 0 ? read : -1;
		}
        
		return length;
	}
    
	@Override
	public int read() throws IOException {
		return 0;
	}
    
	@Override
	public void reset() {
		position = 0;
        
		outBuffer = null;
		outPos = 0;
        
		try {
			fstream.reset();
			skip(DataPosition);
			// skip() adds to the old filePosition, so the position is set outright to keep the
			// range check in readBuffer measured from the file start.
			filePosition = DataPosition;
		} catch (Exception exception) {
			Log.e(TAG,exception.getMessage());
		}
	}
}
