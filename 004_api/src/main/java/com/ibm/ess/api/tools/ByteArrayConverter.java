package com.ibm.ess.api.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;

/**
 * ByteArrayConverter
 * 
 * This class is just a compilation of convenient static methods that are used
 * to convert objects into byte arrays and byte arrays into java objects. The
 * main motivation for this class is to convert ESS data structures to and from
 * byte arrays for storage to the metadata object or conversion to key values
 * for client transmission.
 * 
 */
public final class ByteArrayConverter {

  private final static int BYTE_MASK = 0xFF;
  
  
  /**
   * Number of bytes per java int value.  One of the best kept secrets :)
   */
  public final static int NUMBER_BYTES_PER_INTEGER = 4;
  
  /**
   * Number of bytes that make up a char in java.
   */
  public final static int NUMBER_BYTES_PER_CHAR = 2;
  
  /**
   * Number of bytes per java long value
   */
  public final static int NUMBER_BYTES_PER_LONG = 8;
  
  /**
	 * Number of bits/byte.  If Java ever moves to a base-9 numerical system... 
	 */
	public final static int NUMBER_BITS_PER_BYTE = 8;
	
	/**
	 * Number of bits per byte multiplied by 2.  Makes the code easier to read.
	 */
	private final static int NUMBER_BITS_PER_BYTE_2 = NUMBER_BITS_PER_BYTE * 2;
	
	/**
	 * Number of bits per byte multiplied by 3.  Makes the code easier to read.
	 */
	private final static int NUMBER_BITS_PER_BYTE_3 = NUMBER_BITS_PER_BYTE * 3;
	
	/**
	 * Number of bits per byte multiplied by 4.  Makes the code easier to read.
	 */
	private final static int NUMBER_BITS_PER_BYTE_4 = NUMBER_BITS_PER_BYTE * 4;
	
	/**
	 * Number of bits per byte multiplied by 5.  Makes the code easier to read.
	 */
	private final static int NUMBER_BITS_PER_BYTE_5 = NUMBER_BITS_PER_BYTE * 5;
	
	/**
	 * Number of bits per byte multiplied by 6.  Makes the code easier to read.
	 */
	private final static int NUMBER_BITS_PER_BYTE_6 = NUMBER_BITS_PER_BYTE * 6;
	
	/**
	 * Number of bits per byte multiplied by 7.  Makes the code easier to read.
	 */
	private final static int NUMBER_BITS_PER_BYTE_7 = NUMBER_BITS_PER_BYTE * 7;

  
  /**
   * Builds a byte array from a given object. This conversion uses a
   * Java class called ObjectOutputStream.
   * 
   * If the object cannot be serialized, the IOException is printed to
   * standard error and null is returned.
   * 
   * @param obj
   *          Object to convert to a byte array
   * @return The byte[] that can be stored and later converted back into an
   *         object via buildObjectFromByteArray, or null on failure
   */
  public final static byte[] buildByteArrayFromObject(Object obj) {
    ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
    ObjectOutputStream objOutput = null;

    try {
      objOutput = new ObjectOutputStream(bOutput);
      objOutput.writeObject(obj);
    } catch (IOException ex) {
    		ex.printStackTrace();
      return null;
    }

    return bOutput.toByteArray();
  }

  /**
   * Builds an object from a byte array.
   * 
   * This method assumes you built the byte array using buildByteArrayFromObject
   * above. Way too much can go wrong with a stream to trap all the errors. This
   * method prints them all to standard error and returns null.
   * 
   * @param byteArray
   *          byte[] representation of an object to convert back
   * @return The object that is in byte[] format
   */
  public final static Object buildObjectFromByteArray(byte[] byteArray) {
    ByteArrayInputStream bInput = new ByteArrayInputStream(byteArray);
    ObjectInputStream objInput = null;

    try {
      objInput = new ObjectInputStream(bInput);
      return objInput.readObject();
    } 
    
    catch (StreamCorruptedException ex) {
    		ex.printStackTrace();
    } 
    
    catch (ClassNotFoundException ex) {
    		ex.printStackTrace();
    } 
    
    catch (IOException ex) {
    		ex.printStackTrace();
    }

    return null;
  }
  
  
  /**
   * Builds a byte array from an array of Java ints.
   * 
   * @param integerArray
   *          array of java int values to convert to byte array
   * @return byte aray built from given int array
   */
  public final static byte[] buildByteArrayFromIntArray(int[] integerArray) {
    int intArrLen = integerArray.length;
    byte[] theByteArray = new byte[intArrLen * NUMBER_BYTES_PER_INTEGER];

    for (int i = 0; i < intArrLen; i++) {
      int indexOffset = i * NUMBER_BYTES_PER_INTEGER;
      theByteArray[indexOffset] = (byte) ((integerArray[i] >> NUMBER_BITS_PER_BYTE_3) & BYTE_MASK);
      theByteArray[indexOffset + 1] = (byte) ((integerArray[i] >> NUMBER_BITS_PER_BYTE_2) & BYTE_MASK);
      theByteArray[indexOffset + 2] = (byte) ((integerArray[i] >> NUMBER_BITS_PER_BYTE) & BYTE_MASK);
      theByteArray[indexOffset + 3] = (byte) (integerArray[i] & BYTE_MASK);
    }

    return theByteArray;
  }

  
  /**
   * Builds a byte array from a Java int.
   * 
   * @param integerValue
   *          java int value to convert to byte array
   * @return byte aray built from given int value
   */
  public final static byte[] buildByteArrayFromInteger(int integerValue) {
    byte[] theByteArray = new byte[NUMBER_BYTES_PER_INTEGER];

    theByteArray[0] = (byte) ((integerValue >> NUMBER_BITS_PER_BYTE_3) & BYTE_MASK);
    theByteArray[1] = (byte) ((integerValue >> NUMBER_BITS_PER_BYTE_2) & BYTE_MASK);
    theByteArray[2] = (byte) ((integerValue >> NUMBER_BITS_PER_BYTE) & BYTE_MASK);
    theByteArray[3] = (byte) (integerValue & BYTE_MASK);

    return theByteArray;
  }
  
  public final static byte[] buildTwoByteArrayFromInteger(int integerValue) {
    byte[] theByteArray = new byte[NUMBER_BYTES_PER_CHAR];

    theByteArray[0] = (byte) ((integerValue >> NUMBER_BITS_PER_BYTE) & BYTE_MASK);
    theByteArray[1] = (byte) (integerValue & BYTE_MASK);

    return theByteArray;
  }

  
  /**
   * Builds a Java int array from a byte array
   * 
   * @param byteArray
   *          byte array to convert to int array
   * @return int array built from given byte array
   */
  public final static int[] buildIntArrayFromByteArray(byte[] byteArray) {
    int intArrLen = byteArray.length / 4;
    int[] intArray = new int[intArrLen];

    for (int i = 0; i < intArrLen; i++) {
      int indexOffset = i * NUMBER_BYTES_PER_INTEGER;

      byte b1 = byteArray[indexOffset];
      byte b2 = byteArray[indexOffset + 1];
      byte b3 = byteArray[indexOffset + 2];
      byte b4 = byteArray[indexOffset + 3];

      intArray[i] = ((b1 < 0 ? ~b1 ^ 0xFF : b1) << NUMBER_BITS_PER_BYTE_3) |
                    ((b2 < 0 ? ~b2 ^ 0xFF : b2) << NUMBER_BITS_PER_BYTE_2) |
                    ((b3 < 0 ? ~b3 ^ 0xFF : b3) << NUMBER_BITS_PER_BYTE) | 
                    (b4 < 0 ? ~b4 ^ 0xFF : b4);
    }

    return intArray;
  }
  
  
  /**
   * Builds a 4 byte integer from a given array of bytes.
   * 
   * @param byteArray The array of bytes to be converted to int.
   * @return An integer built from the given byte array.
   */
  public final static int buildIntegerFromByteArray(byte[] byteArray) {  	
    byte b1 = byteArray[0];
    byte b2 = byteArray[1];
    byte b3 = byteArray[2];
    byte b4 = byteArray[3];
    
    return ((b1 < 0 ? ~b1 ^ 0xFF : b1) << NUMBER_BITS_PER_BYTE_3) | 
           ((b2 < 0 ? ~b2 ^ 0xFF : b2) << NUMBER_BITS_PER_BYTE_2) | 
           ((b3 < 0 ? ~b3 ^ 0xFF : b3) << NUMBER_BITS_PER_BYTE)   | 
           (b4 < 0 ? ~b4 ^ 0xFF : b4);
  }
  
  /**
   * This method takes a given byte array and returns an int based on the
   * size of the array.  In some cases, java likes to read what appear to 
   * be ints as bytes.  Therefore, this method will allow for lengths of 
   * byte, 16-bit, 32-bit or 64-bit (truncated to int).
   * 
   * @param byteArray The byte array to be converted into an int.
   * @throws IllegalArgumentException if the array is null or its length is not 1, 2, 4 or 8 bytes.
   * @return The integer representation of the given byte array
   */
  public final static int buildIntFromByteArray(byte[] byteArray){
  	if (null == byteArray) {
  		throw new IllegalArgumentException("Byte array was null");
  	}
  	
  	switch (byteArray.length){
  		case 1: //Single byte b/c java likes mucking around thinking everything is a byte. 
  			return convertByteToInt(byteArray[0]);
  		case 2: //Two byte b/c java likes things to be bytes or 4 bytes
  			return buildIntFromTwoBytes(byteArray);
  		case 4: //Four bytes...yay
  			return buildIntegerFromByteArray(byteArray);
  		case 8: //8 bytes are read as a long and truncated to int
  			return (int) getLongFromByteArray(byteArray);
  		default:
  			throw new IllegalArgumentException("Byte array must be 1, 2 or 4 bytes long");  				
  	}
  } 
  
  /**
   * Builds an int from a byte array that is two bytes long.  Java likes mucking 
   * around treating everything as a byte.
   * 
   * @param byteArray The array of bytes to be converted to int.
   * @throws IllegalArgumentException if byte array is not length 2.
   * @return An integer built from the given byte array.
   */
  public final static int buildIntFromTwoBytes(byte[] byteArray) {
  	if (byteArray.length != 2) {
  		throw new IllegalArgumentException("Byte array must be 2 bytes. " +
  				"It was " + byteArray.length + " byte(s).");
  	}
  	
    byte b1 = byteArray[0];
    byte b2 = byteArray[1];

    return (b1 < 0 ? ~b1 ^ 0xFF : b1) << NUMBER_BITS_PER_BYTE |
           (b2 < 0 ? ~b2 ^ 0xFF : b2);
  }

  /** builds int base on the byte length
   * @param bytes this can be 0 to 4 bytes
   * @return a interger value, or -1 if more than 4 bytes are given
   */
  public static final int getIntegerFromByteArray(byte[] bytes)
  {
    
    int numOfBytes = bytes.length;
    if (numOfBytes > 4)
    {
      // too many bytes for an int
      return -1;
    }

    int returnValue = 0;
    byte byteValue  = -1;
    
    
    for (int i = 0; i < numOfBytes; i++)
    {
      byteValue = bytes[i];
      returnValue |= (byteValue < 0 ? ~byteValue ^ 0xFF : byteValue) << (((numOfBytes - (i + 1)) * 8 ));
    }  
    
    return returnValue;
  }
  		
  /**
   * Convenience method for converting java longs into byte arrays.
   * 
   * @param theLong
   *          java long used to create the byte array
   * @return byte array built from the given java long
   */
  public final static byte[] buildByteArrayFromLong(long theLong) {
    byte[] theByteArray = new byte[8];

    int maskConversion = 255;

    theByteArray[0] = (byte) ((int) ((theLong >> NUMBER_BITS_PER_BYTE_7) & (long) maskConversion));
    theByteArray[1] = (byte) ((int) ((theLong >> NUMBER_BITS_PER_BYTE_6) & (long) maskConversion));
    theByteArray[2] = (byte) ((int) ((theLong >> NUMBER_BITS_PER_BYTE_5) & (long) maskConversion));
    theByteArray[3] = (byte) ((int) ((theLong >> NUMBER_BITS_PER_BYTE_4) & (long) maskConversion));
    theByteArray[4] = (byte) ((int) ((theLong >> NUMBER_BITS_PER_BYTE_3) & (long) maskConversion));
    theByteArray[5] = (byte) ((int) ((theLong >> NUMBER_BITS_PER_BYTE_2) & (long) maskConversion));
    theByteArray[6] = (byte) ((int) ((theLong >> NUMBER_BITS_PER_BYTE) & (long) maskConversion));
    theByteArray[7] = (byte) ((int) (theLong & (long) maskConversion));

    return theByteArray;
  }

  /**
   * This method takes a byte array of up to 8 bytes and converts it to a
   * Java long, treating the bytes as unsigned and big-endian.
   * 
   * @param bytes
   *          byte array to convert to long
   * @return Java long value built from the given byte array, or -1 if more
   *         than 8 bytes are given.
   */
  public final static long getLongFromByteArray(byte[] bytes)
  {
    
    int numOfBytes = bytes.length;
    if (numOfBytes > 8)
    {
      // this is not a valid long value
      return -1l;
    }

    long returnValue = 0l;
    byte byteValue  = -1;
    long shiftValue = -1l;
    
    for (int i = 0; i < numOfBytes; i++)
    {
      byteValue = bytes[i];
      shiftValue = (long) Math.pow(2, ((numOfBytes - (i + 1)) * 8 ));
      returnValue |= (byteValue < 0 ? ~byteValue ^ 0xFF : byteValue) * shiftValue;
    }  
    
    return returnValue;
  }
  

  /**
   * Takes a byte (java signed 8-bit value) and converts it to a java signed
   * 32-bit value. This is necessary because when a byte value is converted
   * to an int, Java converts it and sets the highest bit to 1. This means
   * that java values are 50% signage since the value can be either positive or
   * negative. Since we are not interested in the signage of certain bit values,
   * we need to convert this byte to a value with the highest bit properly set
   * and java converts it as such.
   * 
   * @param theByte
   *          byte value to convert to an integer value with proper signage
   * @return int value of the input byte without any signage
   */
  public final static int convertByteToInt(byte theByte) {
    return BYTE_MASK & (int) theByte;
  }

  /**
   * Takes an array of bytes and converts them to a hex string in the following
   * format: byte[2] {0x19,0x38,}
   * 
   * @param theArray
   *          byte array to convert
   * @return String value of byte array: 'byte[2] {0x19,0x38,}'
   */
  public final static String buildStringFromArray(byte[] theArray) {
    if (theArray == null) {
      return "byte[] = null";
    }

    int arrLength = theArray.length;
    StringBuffer strBuf = new StringBuffer("byte[").append(arrLength).append("] {");

    for (int i = 0; i < arrLength; i++) {
      strBuf.append("0x").append(Integer.toHexString(convertByteToInt(theArray[i]))).append(',');
    }

    strBuf.append('}');

    return strBuf.toString();
  }

  /**
   * This method is identical to the buildStringFromArray method that takes byte
   * arrays, except that the arrays it specifically takes int arrays. For some
   * reason, java arrays don't really follow the polymorphic model very well.
   * Therefore, rather than having an array of objects and iterating them and
   * calling the toString() method, we have a method for each data type of array
   * and iterate accordingly.
   * 
   * @param theArray
   *          int array that needs to be converted to a String
   * @return the String value of the given int array: int[2]
   *         {0x1234,0x9990,}
   */
  public final static String buildStringFromArray(int[] theArray) {
    if (theArray == null) {
      return "int[] = null";
    }

    int arrLength = theArray.length;
    StringBuffer strBuf = new StringBuffer("int[").append(arrLength).append("] {");

    for (int i = 0; i < arrLength; i++) {
      strBuf.append("0x").append(Integer.toHexString(theArray[i])).append(',');
    }

    strBuf.append('}');

    return strBuf.toString();
  }


  /**
   * Builds a string from the given sense data buffer where the sense data
   * is in byte form rather than the kind of foo support provided in an ESS
   * Return. More often than not you get an array of byte data, not 32-bit
   * Java int values.  This method allows you to get a string value of the
   * given sense data without having to build an interim Java int array.
   *
   * @param senseDataByteArr byte array of sense data returned via storage array
   * @return String value of sense data: 07f9c119-0001be78-7e880913-108baf03-00000719-000c1000-00000bb3-00000000
   */
  public static final String buildSenseDataString(byte[] senseDataByteArr) {
    if (senseDataByteArr == null) {
      return null;
    }

    return buildSenseDataString(buildIntArrayFromByteArray(senseDataByteArr));
  }
  

  /**
   * Joins the given sense data strings and converts the result into a byte array.
   *
   * @param data sense data strings in the format produced by buildSenseDataString
   * @return the sense data bytes, or null if data is null
   */
  public static byte[] buildSense(String[] data) {
    if (null == data) {
      return null;
    }

    StringBuffer bytes = new StringBuffer();

    for (int i = 0; i < data.length; i++) {
      String s = data[i];
      bytes.append(s);
    }

    return parseString(bytes.toString());
  }


  /**
   * Converts a string of hex digits (dashes are ignored) into a byte array,
   * two hex digits per byte.
   *
   * @param bytes hex string such as 07f9c119-0001be78
   * @return the bytes represented by the string
   */
  public static byte[] parseString(String bytes) {
    String senseData = bytes.replaceAll("-", "");
    byte[] byteArray = new byte[senseData.length() / 2];

    for (int i = 0; i < senseData.length(); i += 2) {
      byte upperOctet = Byte.parseByte("" + senseData.charAt(i), 16);
      byte lowerOctet = Byte.parseByte("" + senseData.charAt(i + 1), 16);
      byteArray[i / 2] = (byte) (upperOctet << 4 | lowerOctet);
    }

    return byteArray;
  }


  /**
   * ESS tends to put out sense data as and array of Java Ints.  The format can
   * be very useful in raw form but often times needs to be converted to a String
   * that is not viewed as numbers (0x00781234 -> 00781234).  This method takes the
   * given int array representing the sense data and converts it into a sense data
   * string.
   *
   * @param senseDataIntArr int array to convert to a string
   * @return String value of sense data: 07f9c119-0001be78-7e880913-108baf03-00000719-000c1000-00000bb3-00000000
   */
  public static final String buildSenseDataString(int[] senseDataIntArr) {
    if (senseDataIntArr == null) {
      return null;
    }

    int arrLen = senseDataIntArr.length;
    StringBuffer senseDataBuf = new StringBuffer();

    int fullIntStrLen = 8;
    for (int i = 0; i < arrLen; i++) {
      String senseStr = Integer.toHexString(senseDataIntArr[i]);

      for (int fill = senseStr.length(); fill < fullIntStrLen; fill++) {
        senseDataBuf.append('0');
      }

      senseDataBuf.append(senseStr);

      // append a dash if this is not the last one
      if ((i+1) < arrLen) {
        senseDataBuf.append('-');
      }
    }

    return senseDataBuf.toString();
  }
  
  
  /**
	 * Convenience method for building a user friendly String from a byte array
	 * that is a CCW info buffer.  Each byte is written as two hex digits and a
	 * space is inserted after every four bytes, for example:
	 * 2c48df80 0c30da54
	 * 
	 * The formatting is done to keep the string output short enough to put in
	 * the write log.
	 * 
	 * @param ccw The ccw byte array to convert to a String
	 * @return The CCW String value in the format described
	 */
  public static final String buildCCWInfoString(byte[] ccw) {
		StringBuffer ccwStr = new StringBuffer();
		
		int arrLen = ccw.length;
		String b = null;
		int len = 0;
		
		for(int i = 0; i < arrLen; i++) {
			b = Integer.toHexString(ccw[i]);
			
			if (i > 0 && (i % 4 == 0)) {
				ccwStr.append(" ");
			}
			
			len = b.length();
			
			if (len < 2) {
				ccwStr.append("0").append(b);
			}
			
			else if (len > 2) {
				ccwStr.append(b.substring(len - 2));
			}
			
			else {
				ccwStr.append(b);
			}
		}
		
		return ccwStr.toString();
	}
  
  
  /**
	 * Builds a formatted String from a byte array
	 * 
	 * @param array The byte array to build a String from
	 * @return A String representation for logging/debug purposes
	 */
	public static final String buildByteArrayString(byte[] array) {
		StringBuffer byteStr = new StringBuffer();
		
		int arrLen = array.length;
		String b = null;
		int len = 0;
		
		for(int i = 0; i < arrLen; i++) {
			b = Integer.toHexString(array[i]);
			len = b.length();
			
			if (len < 2) {
				byteStr.append("0").append(b);
			}
			
			else if (len > 2) {
				byteStr.append(b.substring(len - 2));
			}
			
			else {
				byteStr.append(b);
			}
		}
		
		return byteStr.toString();
	}
	
	/**
	 * Takes a byte array that represents an EBCDIC encoded String and converts
	 * it to a Java String.  If a conversion exception is thrown, null is 
	 * returned. 
	 * @param input The EBCDIC encoded byte array.
	 * @return The Java String as converted from EBCDIC or null if exception.
	 */
	public static String getStringFromEBCDICBytes(byte[] input) {
		String boxName = null;
		
		try {
			boxName = new String(input, "cp037"); // cp037 is an EBCDIC code page
		} 
		
		catch (UnsupportedEncodingException e) {
			Logger.exception("ByteArrayConverter", "getStringFromEBCDICBytes", e);
		}
		
		return boxName;
	}
	
	/**
	 * Takes a Java String and converts it to an EBCDIC encoded byte array.  If a 
	 * conversion exception is thrown, null is returned. 
	 * @param input The Java String to be converted to EBCDIC.
	 * @return The EBCDIC encoded byte array of the Java String or null if exception.
	 */
	public static byte[] getEBCDICBytesFromString(String input) {
		byte[] bytes = null;
		
		try {
			bytes = input.getBytes("cp037"); // cp037 is an EBCDIC code page
		} 
		
		catch (UnsupportedEncodingException e) {
			Logger.exception("ByteArrayConverter", "getEBCDICBytesFromString", e);
		}
		
		return bytes;
	}
	
	public static byte[] buildByteArrayFromPortionOfByteArray(int start,
			int length, byte[] oldArray) {
		byte[] newArray = new byte[length];
		System.arraycopy(oldArray, start, newArray, 0, length);
		return newArray;

	}

	public static int buildByteArrayFromPortionOfByteArray(int start,
			byte[] oldArray) {
		byte[] newArray = new byte[4];
		System.arraycopy(oldArray, start, newArray, 0, 4);
		return buildIntegerFromByteArray(newArray);

	}

	public static byte[] arrayOr(byte[] array1, byte[] array2) {

		if (array1 == null || array2 == null) {
			return array1 ;
		}

		for (int i = 0; i < array1.length && i < array2.length; i++) {
			array1[i] = (byte) ((array2[i] | array1[i]));
		}

		return array1  ;
	}

	public static void traceHexArray(Object callingClass, int prtlen,
			byte[] prtbuf) {

		traceHexArray( callingClass,  prtlen, prtbuf, null);
	}
	
	public static void traceHexArray(Object callingClass, int prtlen,
			byte[] prtbuf, String text) {

		StringBuffer info = new StringBuffer("0x");
		byte tensdigit, onesdigit;
		String hexDigits = "0123456789ABCDEF";

		for (int j = 0; j < prtlen; j++) {
			tensdigit = (byte) ((prtbuf[j] & 0xf0) >> 4);
			onesdigit = (byte) ((((int) prtbuf[j]) % 16));
			if (onesdigit < 0)
				onesdigit += 16;
			info.append(hexDigits.charAt(tensdigit));
			info.append(hexDigits.charAt(onesdigit));

			if (j % 4 == 3) {
				info.append(" ");
			}
		}

		if (text != null) {
			Logger.debug(callingClass, "traceHexArray() | " + text, info.toString());
		} else {
			Logger.debug(callingClass, "traceHexArray()", info.toString());
		}
	}
}
