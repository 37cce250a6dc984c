package com.ibm.ess.api.tools;

import com.ibm.ess.api.tools.io.FccwInputStream;
import com.ibm.ess.api.tools.io.FccwOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The IOTools class provides some common methods for reading input streams in a linear
 * manner as well as writing streams in a certain formatted way.
 * 
 */
public class IOTools {    
        
    /**
     * This method will check to see if a file exists at the provided path and name.
     * @param filePath
     * @param filename
     * @return boolean True of the file exist, false if it doesn't or a SecurityException 
     * is encountered when trying to determine whether or not the file exist.
     */    
	public static boolean doesFileExist(String filePath, String filename) {
		boolean exists = false;
		try {
			// A false result does not prove the file is absent, because a SecurityException also
			// produces false.
			File touchFile = new File(filePath, filename);
			exists = touchFile.exists();
		} catch (SecurityException se) {
			// the file/dir can't be read at all, safe to assume it
			// doesn't exist
			exists = false;
		}
		return exists;
	}	
    
	/**
	 * This method will read the total input buffer from the InputStream and put the
	 * results in the destinationBuffer.
	 * @param totalInputBufferSize
	 * @param input
	 * @param destinationBuffer
	 * @throws IOException
	 */
	public static final void readInputStreamWrapper(int totalInputBufferSize, InputStream input, byte[] destinationBuffer) throws IOException {
		// ensure that we read the ENTIRE string from the InputStream
		int totalBytesRead = 0;
		int bytesRead = 0;
		int bufferIndex = 0;
		byte[] buffer = null;

		while( totalBytesRead < totalInputBufferSize ) {
			// Each pass asks only for the bytes still missing, so the loop never copies past
			// totalInputBufferSize. The destinationBuffer must be at least that long.
			buffer = new byte[totalInputBufferSize-totalBytesRead];
			bytesRead = input.read( buffer );
			// If the stream ends before the full size is read, an IOException is thrown; a partial
			// result is never returned.
			if( bytesRead < 0 ) {
				throw new IOException( "Unexpected EOF when reading from the InputStream" );
			}
			// A single read may return fewer bytes than requested, so the loop keeps reading until
			// the full count has arrived.
			totalBytesRead += bytesRead;
			// copy the read bytes into the destinationBuffer at the current index
			System.arraycopy( buffer, 0, destinationBuffer, bufferIndex, bytesRead );
			bufferIndex += bytesRead;
		}
	}

	/**
	 * This method will read the total input buffer from the FccwInputStream and put the
	 * results in the destinationBuffer.
	 * @param totalInputBufferSize
	 * @param input
	 * @param destinationBuffer
	 * @throws IOException
	 */
	public static final void readInputStreamWrapper(int totalInputBufferSize, FccwInputStream input, byte[] destinationBuffer) throws IOException {
		// ensure that we read the ENTIRE string from the FccwInputStream
		int totalBytesRead = 0;
		int bytesRead = 0;
		int bufferIndex = 0;
		byte[] buffer = null;

		while( totalBytesRead < totalInputBufferSize ) {
			// Each pass asks only for the bytes still missing. The destinationBuffer must be at
			// least totalInputBufferSize long.
			buffer = new byte[totalInputBufferSize-totalBytesRead];
			bytesRead = input.read( buffer );
			if( bytesRead < 0 ) {
				throw new IOException( "Unexpected EOF when reading from the InputStream" );
			}
			totalBytesRead += bytesRead;
			// copy the read bytes into the destinationBuffer at the current index
			System.arraycopy( buffer, 0, destinationBuffer, bufferIndex, bytesRead );
			bufferIndex += bytesRead;
		}
	}
	
    /**
     * This method writes the supplied string to the OutputStream provided.
     */
	public static final void writeStringToOutput( OutputStream output, String theString ) throws IOException {
		byte[] theBytes;
		if( theString == null ) {
			// A null string is written as a zero length with no bytes after it, so the reader gets
			// back "" and not null.
			theBytes = new byte[0];
		} else {
			// The prefix counts bytes, not characters. With a multi-byte default charset, a string
			// of 3 characters can write a prefix larger than 3.
			theBytes = theString.getBytes();
		}
		// write the size of the string first
		output.write( ByteArrayConverter.buildByteArrayFromInteger( theBytes.length ) );
		// then write the actual bytes
		output.write( theBytes );
	}		
	
	/**
	 * This method writes the supplied string to the FccwOutputStream provided.
	 */
	public static final void writeStringToOutput( FccwOutputStream output, String theString ) throws IOException {
		byte[] theBytes;
		if( theString == null ) {
			theBytes = new byte[0];
		} else {
			theBytes = theString.getBytes();
		}

		// write the size of the string first
		output.write( ByteArrayConverter.buildByteArrayFromInteger( theBytes.length ) );
		// then write the actual bytes
		output.write( theBytes );
	}			

	/*
	 * This method will read a string from the supplied InputStream.  Strings read in from an InputStream are formatted at two parts.
	 * The first four bytes in the InputStream represent the size of the String to be read.  The next x number of bytes from the InputStream represent 
	 * the String itself.
	 */
	public static final String readStringFromInput( InputStream input ) throws IOException {
		byte[] stringSizeBuffer = new byte[4];
		// The reader takes a 4-byte size prefix followed by that many bytes, so the writer on the
		// other side must emit the size before the bytes, in this order.
		readInputStreamWrapper( 4, input, stringSizeBuffer );
		
		int[] stringSize = ByteArrayConverter.buildIntArrayFromByteArray( stringSizeBuffer );

		if( stringSize.length == 0 ) {
			return "";
		} else if( stringSize[0] < 0 ) {
			throw new IOException( "The string size from the input was a negative number: " + stringSize[0] );
		} else {
			// The declared size comes from the stream, so the bytes are read in chunks rather than
			// into one array allocated from that number.
			byte[] stringBuffer = readBytesFromInput( stringSize[0], input );
			// The bytes are decoded with the platform default charset, so writer and reader must
			// share the same default for the text to round-trip.
			return new String( stringBuffer );
		}
	}

	/*
	 * Reads the given number of bytes from the InputStream in chunks, so that storage grows
	 * only with the data actually received.
	 */
	private static byte[] readBytesFromInput( int size, InputStream input ) throws IOException {
		// The chunk is at most 8192 bytes, so a prefix claiming 20000 bytes is read as 8192 + 8192
		// + 3616 and storage grows only as data arrives. A size of 0 skips the loop and returns an
		// empty array.
		byte[] chunk = new byte[Math.min( size, 8192 )];
		ByteArrayOutputStream out = new ByteArrayOutputStream( chunk.length );
		int remaining = size;
		while( remaining > 0 ) {
			int bytesRead = input.read( chunk, 0, Math.min( remaining, chunk.length ) );
			if( bytesRead < 0 ) {
				throw new IOException( "Unexpected EOF when reading from the InputStream" );
			}
			out.write( chunk, 0, bytesRead );
			remaining -= bytesRead;
		}
		return out.toByteArray();
	}
	
	/*
	 * This method will read a string from the supplied FccwInputStream.  Strings read in from an InputStream are formatted at two parts.
	 * The first four bytes in the InputStream represent the size of the String to be read.  The next x number of bytes from the InputStream represent 
	 * the String itself.
	 */
	public static final String readStringFromInput( FccwInputStream input, int max_size ) throws IOException {
		byte[] stringSizeBuffer = new byte[4];
		readInputStreamWrapper( 4, input, stringSizeBuffer );
		
		int[] stringSize = ByteArrayConverter.buildIntArrayFromByteArray( stringSizeBuffer );

		if( stringSize.length == 0 ) {
			return "";
		} else if( stringSize[0] < 0 ) {
			throw new IOException( "The string size from the input was a negative number: " + stringSize[0] );
		} else if(stringSize[0] > max_size){
			throw new IOException( "The string size from the input was greater than supported max buffer size of "+ max_size + " : " + stringSize[0] );
		} else {
			byte[] stringBuffer = new byte[stringSize[0]];
			readInputStreamWrapper( stringSize[0], input, stringBuffer );
			return new String( stringBuffer );
		}
	}	

	/*
	 * This method writes an int to the supplied OutputStream.  Ints are written out with the int converted to a byte array and written out.
	 */
	public static final void writeIntToOutput( OutputStream output, int theInteger ) throws IOException {
		output.write( ByteArrayConverter.buildByteArrayFromInteger( theInteger ) );
	}	

	/*
	 * This method will read an int from the supplied InputStream.  
	 */
	public static final int readIntFromInput( InputStream input ) throws IOException {
		byte[] intByteBuffer = new byte[4];
		// This must match writeIntToOutput on the writing side: four bytes that are turned back
		// into one int.
		readInputStreamWrapper( 4, input, intByteBuffer );
		
		int[] integerVal = ByteArrayConverter.buildIntArrayFromByteArray( intByteBuffer );
		
		return integerVal[0]; 
	}
	
	/**
	 * This method writes a long to an OutputStream as a string.
	 */
	public static final void writeLongToOutput( OutputStream output, long theLong ) throws IOException {
		// The long is sent as decimal text with a length prefix, not as raw bytes. For example,
		// -42 becomes a prefix of 3 followed by "-42".
		writeStringToOutput( output, Long.toString( theLong ) );
	}	
	
	/*
	 * This method will read a long from the supplied InputStream.  Longs are written out and read as Strings.
	 */
	public static final long readLongFromInput( InputStream input ) throws IOException {
		// Text that is not a decimal long throws NumberFormatException, which is not an
		// IOException.
		return Long.parseLong( readStringFromInput( input ) );
	}	
}
