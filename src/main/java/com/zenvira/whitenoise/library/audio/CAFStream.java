/*
 * Turns IMA4-compressed audio held in a CAF container into a plain byte stream that can be read
 * and rewound like any other InputStream. One constructor takes a header that has already been
 * parsed. The other walks the CAF chunk list itself to find the sample rate, channel count, packet
 * remainder and the offset and size of the data chunk. reset() rewinds the wrapped stream and
 * skips to the data offset. Each read() pulls 34-byte compressed blocks, decodes them through
 * IMA4Decoder into 128-byte blocks and copies them out, stopping at the computed decoded length.
 * The wrapped stream must support reset() and skip().
 */
package com.zenvira.whitenoise.library.audio;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.WhiteNoiseData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

public class CAFStream extends InputStream {
    public short Channels = 0;
    public int SamplesPerSec = 0;    
    private int remainder = 0;
    private short BlockAlign = 0;
    private int DataPosition = 0;
    private int DataSize = 0;
    private int length = 0;    
    private int position = 0;
    private int blocklen = 0;
    private int filePosition = 0;
    
    static final private int ID_DESC = 0;
    static final private int ID_PAKT = 1;
    static final private int ID_DATA = 2;
    
    static final private String TAG = "CAFStream";
    
    /**
     * Fixed at one 34-byte block; readBuffer() fills it exactly before each decode.
     */
    byte[] inBuffer = new byte[34]; // 34 byte block length
    byte[] outBuffer = null;
    int outPos = 0;
    
    boolean depletedStream = false;
    
    private IMA4Decoder decoder;
    private InputStream fstream;
    
    // Build the stream from an already parsed sound header
    public CAFStream( WhiteNoiseData.WNDSoundHeader header, InputStream fstream )
    {
        Channels = (short) header.channels;
        SamplesPerSec = header.rate;
        DataSize = header.dataSize;
        DataPosition = header.offset;
        BlockAlign = (short)(34 * Channels);
        
        // Example: DataSize 3400 with one channel gives 100 blocks, or 12800 decoded bytes; a
        // soundSize of 12700 sets remainder to 100 padding bytes. This constructor doesn't call
        // reset(), so the wrapped stream isn't moved to DataPosition until reset() is called.
        int blocks = DataSize/BlockAlign;
        blocklen = 128;
        length = header.soundSize;
        remainder = (blocks * 128) - length;
        
        this.fstream = fstream;
        filePosition = 0;
        decoder = new IMA4Decoder();
    }
    
    /**
     * Always returns an array of fCount bytes, even when the read is short. A read of zero or
     * fewer bytes sets depletedStream, which ends chunk parsing. An IOException throws.
     */
    private byte[] ReadBytes( int fCount ) {
    	try {
	    	byte[] buffer = new byte[fCount];
	    	int bytesRead = fstream.read(buffer);
	    	if( bytesRead <= 0 ) {
	    		depletedStream = true;
	    	} else {
	    		filePosition += bytesRead;
	    	}
	    	
	    	return buffer;
    	} catch( IOException e ) {
    		Log.e(TAG, e.getMessage());
    	}
    	throw new InvalidParameterException("I/O error while reading stream");
    }

    /**
     * Like the other readers here, this relies on ByteBuffer's default big-endian order, which
     * matches CAF's big-endian fields.
     */
    private double ReadFloat64() {
        ByteBuffer bb = ByteBuffer.wrap( ReadBytes( 8 ) );
        return bb.getDouble();
    }

    private String ReadID() {
        return new String( ReadBytes( 4 ) );
    }

    private int ReadInt32() {
        ByteBuffer bb = ByteBuffer.wrap( ReadBytes( 4 ) );        
        return bb.getInt();        
    }

    private long ReadInt64() {
        ByteBuffer bb = ByteBuffer.wrap( ReadBytes( 8 ) );        
        return bb.getLong();
    }

    private int ReadUInt32() {
        ByteBuffer bb = ByteBuffer.wrap( ReadBytes( 4 ) );        
        return bb.getInt();        
    }

    /**
     * Any other chunk type gives -1, and the parser skips that chunk using its size.
     */
    private static int convertId( String fName ) {
        if( fName.equals( "desc" ) ) {
            return ID_DESC;
        } else if( fName.equals( "pakt" ) ) {
            return ID_PAKT;
        } else if( fName.equals( "data" ) ) {
            return ID_DATA;                    
        }
        
        return -1;
    }
    
	private void readBuffer() throws Exception
	{
		int bytesRead = 0;
		int n;
		// Loops over short reads until the full block arrives or the stream returns nothing.
		while( bytesRead < inBuffer.length && (n = fstream.read(inBuffer, bytesRead, inBuffer.length - bytesRead)) > 0 ) {
			bytesRead += n;
		}
		if( bytesRead != inBuffer.length ) {
			throw new Exception("file stream ran out while reading");
		} else {
			filePosition += bytesRead;
			// Stops decoding once the read passes the end of the data chunk, so later chunks are
			// never treated as audio.
			if( filePosition > DataPosition+DataSize ) {
				throw new Exception("file stream exceeded data range");
			} else {
				decoder.setData(inBuffer);
				outBuffer = decoder.GetData();
				// Each 34-byte block must decode to exactly blocklen bytes, since read() sizes its
				// copies from outBuffer.
				if( outBuffer.length != blocklen ) {
					throw new Exception("Decoded block was not correct length");					
				} 
				
				outPos = 0; 
			}
		}		
	}
	
	/**
	 * Repeats until the full count is reported as skipped, or a skip makes no progress, which
	 * sets depletedStream.
	 */
	private void skip( int fCount ) {
        try {
	    	int skipped = (int)fstream.skip(fCount);
	    	while( skipped != fCount ) {
	    		int step = (int)fstream.skip(fCount-skipped);
	    		if( step <= 0 ) {
	    			depletedStream = true;
	    			break;
	    		}
	    		skipped += step;
	    	}
	    	
	    	filePosition += skipped;
    	} catch( IOException e ) {
    		Log.e(TAG, e.getMessage());
    	}
	}
	
    public CAFStream( InputStream fstream) throws InvalidParameterException         
    {
        this.fstream = fstream;
               
        // A CAF file starts with the four-byte "caff" tag followed by the version and flags
        // fields, which are skipped.
        String id = ReadID();
        if( !id.equals("caff") ) {
            throw new InvalidParameterException("Invalid caff header");
        } else {
            // Skip version
            skip( 4 );
            DataSize = 0;
            
            // Chunks are read one after another until a read returns no bytes; each one is a
            // four-byte type and an eight-byte size.
            while( !depletedStream ) {
                id = ReadID();
                int item = convertId( id );
                switch( item ) 
                {
                    case ID_DESC:
                    {
                        long size = ReadInt64();
                        
                        if( size != 32 ) { // desc section is invalid at this location
                            throw new InvalidParameterException("invalid desc size");
                        } else {
                            // The desc layout read here is: sample rate as a double, format tag,
                            // then 12 bytes of format flags, bytes per packet and frames per
                            // packet, then channels per frame and the 4-byte bits per channel.
                            SamplesPerSec = (int)ReadFloat64();
                            Log.d(TAG,"SamplesPerSec = " + Integer.toString(SamplesPerSec) );
                            
                            id = ReadID();
                            if( !id.equals("ima4") ) {
                                throw new InvalidParameterException("ima4 not found");
                            } else {
                                skip(12);
                                
                                Channels = (short) ReadUInt32();
                                if( (Channels < 1) || (Channels > 2) ) {
                                    throw new InvalidParameterException("illegal channel info found");
                                }
                                
                                BlockAlign = (short)(34 * Channels);
                               	skip(4); 
                            }
                        }
                    }
                    break;
                    case ID_PAKT:
                    {
                        // Read past this section and gather packet info
                        long size = ReadInt64();
                        
                        if( size != 24 ) { // pakt section is invalid at this location
                            throw new InvalidParameterException("invalid pakt size");
                        } else {
                            // Skips the packet count, valid frame count and priming frames to
                            // reach the remainder frames field.
                            skip(20);
                            remainder = ReadInt32();
                        }
                    }
                    break;
                    case ID_DATA:
                    {
                        // Read past this section and allocate buffer
                        long size = ReadInt64();
                        
                        // The data chunk's size includes a four-byte edit count before the audio,
                        // so that is skipped and left out of DataSize.
                        DataSize = (int)(size-4); 
                        skip(4); // skip extra 4 byte part
                        DataPosition = filePosition; // Position of data we should seek to
                        // Skips over the audio so parsing can reach any chunk after it.
                        skip( DataSize );
                    }
                    break;
                    default:
                    {
                        long size = ReadInt64();
                        skip( (int) size );
                    }
                    break;
                }
            }
            
            Log.d(TAG, "Finished reading stream, position = " + filePosition);

            if( DataPosition == 0 || DataSize == 0 ) {
                throw new InvalidParameterException("No data");
            }
        
            // Example: DataSize 3400 with one channel gives 100 blocks, or 12800 bytes; a
            // remainder of 10 makes length 12780.
            int blocks = (DataSize/BlockAlign) * Channels;
            blocklen = 128;
        	length = (blocks * 128) - remainder*2; // Returns the number of bytes
            
            Log.d(TAG,"Uncompressed Length: " + Integer.toString(length));
            
            // Create decoding stuff
            decoder = new IMA4Decoder();
            // Leaves the wrapped stream at the start of the audio, ready for the first read().
            reset();
        }        
    }

	@Override
	public int read() throws IOException {
		return 0;
	}
		
	@Override
	public void reset() {
		position = 0;
		// Discards any partly consumed decoded block so the next read decodes from the first
		// block.
		outBuffer = null;
		outPos = 0;
		try {
			fstream.reset();		
			filePosition = 0;
			skip(DataPosition);
		} catch(Exception e ) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	// Read to byte array
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
	{
		// Reads are capped at the decoded length, and -1 is returned once it is reached or when
		// no bytes could be decoded.
		// Bytes left in a decoded block carry over to the next call.
		int read = Math.min(byteCount, length-position);
		if(read<=0)
			return -1;
		
		int n = 0;
		try
		{
			// Example: with length 12780 and position 12700, a request for 256 bytes is cut to 80;
			// the loop decodes blocks as needed and leaves any unused bytes in outBuffer for the
			// next call.
			while(n<read) {
				if(outBuffer==null || outPos>=outBuffer.length) {
					readBuffer();
				}
				
				int copyBytes = Math.min(read-n, outBuffer.length-outPos);
				
				System.arraycopy(outBuffer, outPos, buffer, byteOffset+n, copyBytes);
				
				n+=copyBytes;
				outPos+=copyBytes;
			}
			
			position += n;
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage());
			position += n;
			// A decode or stream failure partway through returns the bytes already copied, or -1
			// if there were none.
			return n > 0 ? n : -1;
		}
		return read;
	}	
}
