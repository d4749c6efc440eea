package com.zenvira.library;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

/**
        Reads IMA4 compressed audio data, either from a CAF container or from
        a region described by a WhiteNoiseData sound header, and returns the
        decoded bytes.
 **/
public class CAFStream extends InputStream {

  /**
   * Codes returned by convertId. Any other tag maps to -1 and its chunk is skipped.
   */
  private static final int ID_DESC = 0;
  private static final int ID_PAKT = 1;
  private static final int ID_DATA = 2;
  
  // Samplerate detected from the DESC (file)
  public int SamplesPerSec = 0;

  // How many channels
  public short Channels = 0;
  
  // Total Bytes in the data pool (dependend on channel length)
  private int DataSize = 0;
  
  // Trailing frames that are not part of the sound.
  private int remainder = 0;

  // Block alignment size very important in reading the data.
  // Block align is the number of encoded bytes in a block for all channels.
  private short BlockAlign = 0; 

  // Offset for where we should start reading the datastream.
  // if this is 0 then there was an error loading this data.
  // DataSize *should* correlate to the number of bytes remaining in the array.
  private int DataPosition = 0;

  // Length is the number of decoded bytes will be available.  
  private int length = 0;

  // The position is the number of consumed bytes.
  private int position = 0; 

  // Handle for the file or datastream
  private InputStream fstream;
  // Decompressor - does the work of reading the raw frame data.
  private IMA4Decoder decoder; 

  // Decoded size of a block in bytes.
  private int blocklen = 0;

  // File position in bytes.
  private int filePosition = 0;
  
  // The encoded input block and the decoded block data
  byte inBuffer[] = new byte[34];
  /**
   * Holds one decoded IMA4 block. A 34-byte packet decodes to 64 samples of 16 bits, which is 128
   * bytes (blocklen).
   */
  byte outBuffer[] = null;
  
  // The read position within the outbuffer
  int outPos = 0;

  private static final String TAG = "CAFStream";
  
  boolean depletedStream = false;

  /**
   * length comes straight from soundSize. Unlike the CAF constructor, this one does not call
   * reset(), so reads start at the stream's current position until reset() skips to offset.
   * Example: dataSize 3400 in mono gives 100 blocks, or 12800 decoded bytes; a soundSize of 12700
   * leaves a remainder of 100.
   */
  public CAFStream(WhiteNoiseData.WNDSoundHeader soundHeader, InputStream stream)
  {
	  Channels = (short) soundHeader.channels;

	  this.SamplesPerSec = (int) soundHeader.rate;
	  DataSize = soundHeader.dataSize;
	  DataPosition = soundHeader.offset;
	  // 34 = the number of bytes read at a time from CAF so its the block length for the decompressor
	  BlockAlign = (short) (Channels * 34);

	  // Number of frames we will read.
	  int i = DataSize / BlockAlign;

	  // Block length is actually 128 bytes
	  blocklen = 128;
	  // Length is in bytes after decompression.
	  length = soundHeader.soundSize;

	  // Number of decoded bytes that are not part of the sound.
	  remainder = (blocklen * i) - length;
	  fstream = stream;
	  filePosition = 0;
	  decoder = new IMA4Decoder();

  }

  
public CAFStream(InputStream stream) throws InvalidParameterException
  {
	  // Keep the stream for all later reads.
	  fstream = stream;
	  String idTag;
	  long idSize;
	  // Verify we have a proper caf header.
	  idTag = ReadID();

	  if(idTag.equals("caff")) {
	   // Skips the 2-byte version and 2-byte flags of the CAF file header.
	   skip(4);
	  } else {
		  throw new InvalidParameterException("Invalid caff header");
	  }
	  
	  // Keep going until we can't anymore.
	  DataSize = 0; // Initialize data
	  // Chunks are read in any order until a read returns no bytes.
	  while(!depletedStream)
	  {
		  idTag = ReadID();

		  switch (convertId(idTag)) {
		  case ID_DESC:
			  idSize = ReadInt64();

			  // The desc chunk is 32 bytes: rate 8, format 4, then flags, bytes per packet and
			  // frames per packet (skipped, 12), channels 4, and bits per channel (skipped, 4).
			  if (idSize != 32){
				  throw new InvalidParameterException( "invalid desc size" );
			  }
			  SamplesPerSec = (int)ReadFloat64();
			  Log.d(TAG, "SamplesPerSec = " + SamplesPerSec);
			  String imaTag = ReadID();
			  if( imaTag.equals("ima4") ==false){
				  throw new InvalidParameterException( "ima4 not found" );
			  }
			  skip(12);
			  Channels = (short)ReadUInt32();
			  // Bad channel error.
			  if( Channels < 1 || Channels > 2 ){
				  throw new InvalidParameterException ( "illegal channel info found" );
			  }

			  // Block align is the size of an encoded block for all channels.
			  BlockAlign = (short)(Channels * 34);
			  skip(4);
			  break;
		  case ID_PAKT:
			  idSize = ReadInt64();
			  // The pakt chunk is 24 bytes: packet count 8 and valid frames 8 (both skipped with 4
			  // of priming frames, 20 in total), then 4 bytes of remainder frames.
			  if( idSize != 24 ){
				  throw new InvalidParameterException("invalid pakt size");
			  }

			  // Skip the packet table data up to the remainder frames.
			  skip(20);

			  remainder = ReadInt32();
			  break;

		  case ID_DATA:
			  // Store the size.
			  idSize = ReadInt64();
			  // The data payload starts with a 4-byte edit count, which is not sound data.
			  DataSize = (int) idSize - 4; // must subtract the editcount.
			  skip(4);
			  // Save the position for loading later.
			  // This should be the position after just after the edit int.
			  DataPosition = filePosition;
			  // Moves past the payload so the loop reads the next chunk header.
			  skip(DataSize); // Skip the point to the next tag
			  break;

		  default:
			  idSize = ReadInt64();
			  skip((int) idSize);
			  break;
		  }

	  }
	  Log.d(TAG, "Finished reading stream, position = " + filePosition);
	  // A DataPosition of 0 means no data chunk was seen.
	  if( DataPosition == 0 || DataSize == 0){
	    throw new InvalidParameterException("No data");
	  }

	  // Example: DataSize 3400 in mono gives 100 blocks, or 12800 bytes. 10 remainder frames at 2
	  // bytes each leave 12780.
	  int i = (DataSize / BlockAlign) * Channels;
	  blocklen = 128;
	  length = blocklen * i;       // Number of bytes left
	  length = length - (remainder * 2); // Subtract left over bytes.

	  Log.d(TAG, "Uncompressed Length: " + length);
	    
	  decoder = new IMA4Decoder();
	  
	  // This requires the fstream to be valid, which we validate.
	  reset();
	  return;
  }
  
  /**
   * ByteBuffer is big-endian by default, which matches the CAF field order.
   */
  private int ReadInt32() {
	  int result = 0;

	  byte[] workbyte = ReadBytes(4);
	  ByteBuffer buffer = ByteBuffer.wrap(workbyte);
	  result = buffer.getInt();

	  return result;
}
  
  private int ReadUInt32() {
	  int result = 0;
	  byte[] workbytes = ReadBytes(4);
	  ByteBuffer buffer = ByteBuffer.wrap(workbytes);
	  result = buffer.getInt();
	  return result;
  }


  private double ReadFloat64() {
	    
	    double result = 0.0;

	    byte[] workBytes = ReadBytes(8);
	    ByteBuffer buffer = ByteBuffer.wrap(workBytes);
	    result = buffer.getDouble();
	    return result;
  }

  private String ReadID() {
	    String result = "";
	    
	    byte[] workBytes = ReadBytes(4);
	    result = new String(workBytes);
	    
	    return result;
  }

  private long ReadInt64() {
	    
	    long result = 0;
	    
	    byte[] workBytes = ReadBytes(8);
	    ByteBuffer bb = ByteBuffer.wrap(workBytes);
	    result = bb.getLong();

	    return result;
	}
	
	private static int convertId(String string) {
		int result = -1;
		if (string.equals("desc")) {
			result = ID_DESC;
		}
		else if (string.equals("pakt")) {
			result = ID_PAKT;
		}
		else if (string.equals("data")) {
			result = ID_DATA;
		}
		
		return result;
	}

  /**
   * A single read may return fewer bytes than asked, and filePosition advances only by the count
   * actually read. A read of zero or end of stream sets depletedStream, which ends the chunk loop.
   * An IOException returns null.
   */
  private byte[] ReadBytes(int length) {
	
	byte data[] = null;  
	try {
	    data = new byte[length];
		int b_read = fstream.read(data);  
		
		if (b_read <= 0) {
			this.depletedStream = true;
		}
		else {
			filePosition = filePosition + b_read;
		}
		
	
	} catch (IOException e) {
		Log.e(TAG, e.getMessage());
		data = null;
	}

	return data;
}


  // Skip a certain number of bytes
  private void skip(int amount) {
	  // InputStream.skip may skip less than asked, so it is retried until it makes no progress.
	  // filePosition advances by the amount actually skipped.
	  try {
		int total = 0;
		
		total =  (int) fstream.skip(amount);
		while ((total != amount))
		{
			int diff = amount - total;
			int skipped = (int) fstream.skip(diff);
			// Stop when the stream has nothing more to skip
			if (skipped <= 0) {
				break;
			}
			total =  total + skipped;
		}
		filePosition += total;
		
		return;
	} catch (IOException e) {
		Log.e(TAG, e.getMessage());
	}
	  
  }


	// Actually not really useful in this case
	@Override
	public int read() throws IOException {
		  return 0;
	}
	 

	// Begins the stream again, using the existing stream freshly
	public void reset() {
	  // Clearing outBuffer forces the next read to decode a fresh block. filePosition is reset so
	  // the range check in readBuffer holds again.
	  position = 0;
	  outBuffer = null;
	  outPos = 0;

	  try {
		  fstream.reset();
		  // Jump to the data area
		  // If we don't do this then reading would start at the beginning.
		  // The end result is corrupted sound.
		  filePosition = 0;
		  skip(DataPosition);
	  }
	  catch (Exception e)
	  {
		  Log.e(TAG, e.getMessage());
	  }
	}

	// Read a block
	private void readBuffer() throws Exception {
		int count = 0;
		while (count < inBuffer.length) {
			int n = fstream.read(inBuffer, count, inBuffer.length - count);
			if (n <= 0) {
				break;
			}
			count += n;
		}
		
		if (count != inBuffer.length) {
			throw new Exception("file stream ran out while reading");
		}
		this.filePosition += count;
		
		// Example: DataPosition 100 and DataSize 3400 end the data at 3500. A block that would end
		// at 3534 is rejected.
		if (this.filePosition > (DataPosition + DataSize)) {
			throw new Exception("file stream exceeded data range");
		}
	  
		decoder.setData(inBuffer);
		outBuffer = decoder.GetData();		
		
		// Every decoded block must have the same length.
		if (outBuffer.length != blocklen) {
			throw new Exception("Decoded block was not correct length");
		}
		outPos = 0;
}

	// Read up to count bytes into buffer starting at offset using the streams data.
	// Returns -1 once all decoded bytes have been consumed.
	public int read(byte[] buffer, int offset, int count)
	{
		int returnData = -1;
		// Limited to the decoded length. Once position reaches length this returns -1, and
		// AudioThread.fill treats that as the end and calls reset() to loop.
		int toRead = Math.min(count, length - position);
		if( toRead > 0 ){
		  returnData = toRead;
		  int current_read = 0;
		  try {

		    while (current_read < toRead){

		    	// Re-read if we are out of sample data
			    if (outBuffer == null || outPos >= outBuffer.length)
			    {
			    	this.readBuffer();
			    }

			    // Get the vals out; reading /available limits
			    int amtLeft = toRead - current_read;
			    int byteLeft = outBuffer.length - outPos;
			    int avail = Math.min(amtLeft, byteLeft);
			    // Recopy the data out
			    System.arraycopy(outBuffer, outPos, buffer, offset + current_read, avail);
			    
			    current_read += avail;
			    outPos += avail;
		    }

		    // We consumed a certain number of bytes, signify that and let the stream decide
		    // wether to continue reading.

		    position += current_read;

		  } catch (Exception e) {
			Log.e(TAG, e.getMessage());
			position += current_read;
			returnData = (current_read > 0) ? current_read : -1;
		  }
		}
		
		return returnData; // returns a -1 value to signify EOF
	}
}
