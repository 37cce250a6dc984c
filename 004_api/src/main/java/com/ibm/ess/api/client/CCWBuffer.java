package com.ibm.ess.api.client;

import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.ParameterConstants;

import java.io.UnsupportedEncodingException;

/**
 * This abstract class is used to build CCW bytes to be transmitted to the ESS.
 */
public abstract class CCWBuffer extends ByteFunctions implements ParameterConstants {
  public static final int DEVICE_TYPE_CKD = 1;
  public static final int DEVICE_TYPE_FB = 2;
  public int NUMBER_OF_BYTES_IN_BITMAP = 39;
  public int NUMBER_OF_BYTES_IN_PUBLIC_KEY = 9;
  public int NUMBER_OF_BYTES_IN_DIGITAL_SIGNATURE = 7;
  

  private final int ccwType;
  private byte[] ccwBuffer = null;
  private byte[] ccwIdentifierBuffer;
  private int ccwBufferActualSize = MAX_CCW_BUFFER_BYTE_SIZE;
  private final int[] commandOptions;
  // should we precede this ccw with a throttleMessage CCW
  private boolean throttle;

  /**
   * Maximum size of the CCW buffer in bytes.
   */
  public static final int MAX_CCW_BUFFER_BYTE_SIZE = 2048;
  /** This is the DSO suborder built as the first byte of the CCW Command */
  public static final int DSO_SUBORDER_BYTE = 0;

  /**
   * Constructor accepting the CCW type, an int array describing the command, the ccw identifier buffer,
   * and the first byte of the ccw buffer (the suborder)
   * 
   * @param ccwType is the type of CCW
   * @param dsoSuborder is the first byte in the ccw buffer
   * @param commandOptions is the int array detailing the command being issued
   * @param ccwIdentifierBuffer is the buffer of ccw identifiers for the command
   */
  public CCWBuffer(final int ccwType, final byte dsoSuborder, final int[] commandOptions,
                   final byte[] ccwIdentifierBuffer) {

    this(ccwType, dsoSuborder, commandOptions, ccwIdentifierBuffer, 0);
  }


  /**
   * A bufferSize of zero or less allocates MAX_CCW_BUFFER_BYTE_SIZE (2048) bytes. The actual size
   * stays 2048 until trimCCWBuffer is called.
   */
  public CCWBuffer(final int ccwType, final byte dsoSuborder, final int[] commandOptions,
                   final byte[] ccwIdentifierBuffer, final int bufferSize) {
    this.ccwType = ccwType;
    this.commandOptions = commandOptions;
    this.ccwIdentifierBuffer = ccwIdentifierBuffer;
    initializeCCWBuffer(bufferSize);
    // The suborder can only be written after initializeCCWBuffer, because ccwBuffer is still null
    // before that call.
    this.ccwBuffer[DSO_SUBORDER_BYTE] = dsoSuborder;
  }


  /**
   * This constructor uses the given array as is. It writes no suborder, and it does not check the
   * actual size against the array length.
   */
  public CCWBuffer(final int ccwType, final byte[] ccwBuffer, final int ccwBufferActualSize,
                   final int[] commandOptions, final byte[] ccwIdentifierBuffer) {
    this.ccwType = ccwType;
    this.ccwBuffer = ccwBuffer;
    this.ccwBufferActualSize = ccwBufferActualSize;
    this.commandOptions = commandOptions;
    this.ccwIdentifierBuffer = ccwIdentifierBuffer;
  }

  /**
   * Allows for setting of the CCW identifiers in byte form.
   * 
   * @param ccwIdentifierBuffer is the byte[] for CCW identifiers.
   */
  protected void setCCWIdentifierBuffer(byte[] ccwIdentifierBuffer) {
    this.ccwIdentifierBuffer = ccwIdentifierBuffer;
  }

  /**
   * Allows subclasses to set single byte values (8 bits) at a specified location.
   * 
   * @param byteLocation is the byte location.
   * @param theValue is the byte value to set.
   */
  protected final void setByteValue(int byteLocation, byte theValue) {
    ccwBuffer[byteLocation] = theValue;
  }

  protected final void setBitValue(int byteLocation, int bitLocation, boolean theValue) {
    if (theValue) {
      // Setting the bit ORs in the mask and clearing it ANDs with the inverse mask, so the other
      // bits of the byte are kept. bitLocation must be 0-7 to index the mask arrays.
      ccwBuffer[byteLocation] = (byte) (ccwBuffer[byteLocation] | MASK_BIT_TURN_ON[bitLocation]);
    } else {
      ccwBuffer[byteLocation] = (byte) (ccwBuffer[byteLocation] & MASK_BIT_TURN_OFF[bitLocation]);
    }
  }

  protected final void setBitValue(int byteBitLocation, boolean theValue) {
    // bitLocation is 0-7
    int bitLocation = byteBitLocation % 8;
    // For byteBitLocation 13, this gives byte 1 and bit 5.
    int byteLocation = byteBitLocation / 8;
    setBitValue(byteLocation, bitLocation, theValue);
    return;
  }

  protected final boolean checkBitValue(int byteLocation, int bitLocation) {
    byte b = ccwBuffer[byteLocation];
    return ByteFunctions.checkBitValue(b, bitLocation);
  }

  /**
   * Method to set multiple bytes in a CCW option.
   * 
   * @param bytes is the byte array of bytes being set.
   * @param startIndex is the location to start setting.
   */
  protected final void setMultipleBytes(byte[] bytes, int startIndex) {
    int arrLen = bytes.length;
    // The bytes go to startIndex through startIndex + length - 1. Writing past the end of the
    // buffer throws ArrayIndexOutOfBoundsException, and the bytes before that point stay written.
    for (int i = 0; i < arrLen; i++) {
      setByteValue(startIndex + i, bytes[i]);
    }
  }

  protected final static byte[] convertIntToTwoBytes(int intVal) {
    return ByteArrayConverter.buildTwoByteArrayFromInteger(intVal);
  }

  /**
   * Generically sets ESS names into the CCW buffer.
   * 
   * @param string is the ESS/LSS/ or CU ID name.
   * @param length is the max length of the string allowed by ESS for the parameter.
   * @param startIndex is the location in the byte array to begin inserting bytes..
   * @throws UnsupportedEncodingException
   * @throws CommandCreationException
   */
  protected final void setBoxNameBytes(final String string, final int length, final int startIndex)
      throws UnsupportedEncodingException, CommandCreationException {

    byte[] bytes = boxNameToBytes(string, length);
    setMultipleBytes(bytes, startIndex);
  }

  /**
   * Converts the ESS Name to bytes.
   * 
   * @param string is the ESS/LSS/ or CU ID name.
   * @param length is the max length of the string allowed by ESS for the parameter.
   * @return the byte array of characters
   * @throws UnsupportedEncodingException
   * @throws CommandCreationException
   */
  public static byte[] boxNameToBytes(String string, int length) throws CommandCreationException,
      UnsupportedEncodingException {
    // trim surrounding whitespace
    string = string.trim();
    byte[] bytes = null;

    // The length is checked after trimming, so surrounding spaces do not count against the limit.
    if (string.length() > length) {
      throw new CommandCreationException("There are too many bytes for the ESS name for: " + string + ", max=" + length);
    }
    // pad with leading zeros if needed
    if (string.length() < length) {
      // Leading '0' characters bring the name to exactly length characters. For example, "AB" with
      // length 4 becomes "00AB".
      string = zeroFillString(length, string);
    }

    // cp037 is a single-byte EBCDIC code page, so the result has one byte per character, which is
    // length bytes.
    bytes = string.getBytes("cp037");
    return bytes;
  }

  /**
   * Insert the subsystem identifier into the CCW byte array.
   * 
   * @param ssid is the subsystem identifier to insert into the byte array.
   * @param startIndex is the byte array location to begin inserting the ssid bytes.
   */
  protected final void setSSIDBytes(final int ssid, final int startIndex) {
    byte[] ssidBytes = ByteArrayConverter.buildTwoByteArrayFromInteger(ssid);
    setMultipleBytes(ssidBytes, startIndex);
  }

  /**
   * Allows sequence numbers to be set in the CCW buffer.
   * 
   * @param sequence is the sequence number.
   * @param startIndex is the location in the byte array to insert the sequence number.
   */
  public final void setSequenceNumber(final int sequence, final int startIndex) {
    // build the buffer from the sequence number
    byte[] sequenceAsByteArr = ByteArrayConverter.buildByteArrayFromInteger(sequence);
    // set the sequence number in the CCW bytes being built
    setMultipleBytes(sequenceAsByteArr, startIndex);
  }

  protected final static String addExtraZeros(final String str) {
    return zeroFillString(4, str);
  }

  /**
   * Zero-fill a string to the min length.
   * 
   * @param minLength minimum length of the string
   * @param str to receive zero fill
   * @return zero filled string with at least min number of characters
   */
  protected final static String zeroFillString(final int minLength, final String str) {

    int length = str.length();
    // The string is never truncated. For example, ("7", 4) gives "0007", and ("12345", 4) returns
    // the input unchanged.
    if (length < minLength) {
      StringBuffer buf = new StringBuffer();
      int numToAdd = minLength - length;
      for (int i = 0; i < numToAdd; i++) {
        buf.append("0");
      }
      return buf.append(str).toString();
    }

    return str;
  }

  /**
   * Initialization of the CCWBuffer to the given size, or to the maximum CCW byte size if no positive size is given.
   */
  private final void initializeCCWBuffer(int bufferSize) {
    if (bufferSize > 0) {
      ccwBuffer = new byte[bufferSize];
    } else {
      ccwBuffer = new byte[MAX_CCW_BUFFER_BYTE_SIZE];
    }
  }

  /**
   * Trims all excess bytes from the byte array (must be multiple of 4).
   * 
   * @param maxSize is the max size used for the CCW buffer.
   */
  protected final void trimCCWBuffer(int maxSize) {

    // The actual size keeps the unrounded value. For maxSize 13, getCCWBufferActualSize returns 13
    // while the buffer becomes 16 bytes.
    this.ccwBufferActualSize = maxSize;
    maxSize = adjBuffer(maxSize);
    // compare then set to return reference to new and trimmed buffer size
    if (maxSize >= ccwBuffer.length) {
      // The buffer is never grown here. If the rounded size is already at or above the current
      // length, the array and its contents stay as they are.
      return;
    }
    byte[] trimmedCCWBuffer = new byte[maxSize];
    for (int i = 0; i < maxSize; i++) {
      trimmedCCWBuffer[i] = ccwBuffer[i];
    }
    ccwBuffer = trimmedCCWBuffer;
  }

  // rounds up to the next multiple of 4
  private int adjBuffer(int test) {
    // Rounds up to the next multiple of 4. For 13, adj is (4 - 1) % 4 = 3, giving 16. For 16, adj
    // is (4 - 0) % 4 = 0, so the value stays 16 rather than growing to 20.
    int adj = (4 - (test % 4)) % 4;
    return test + adj;
  }
  /**
   * Determines if the given option is set for this CCW.
   */
  protected final boolean hasOption(int option) {
    // This is a linear scan, and duplicate options make no difference.
    int arrLen = commandOptions.length;
    for (int i = 0; i < arrLen; i++) {
      if (commandOptions[i] == option) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * @return a copy of the options for this CCW
   */
  public int[] getOptions(){
    // Unlike getCCWCommandBuffer, this returns a copy, so callers cannot change the stored
    // options.
    int arrLen = commandOptions.length;
    int[] results = new int[arrLen];
    for (int i = 0; i < arrLen; i++) {
      results[i] = commandOptions[i];
    }
    return results;
  }
  
  protected final static boolean hasOption(int[]commandOptionsArray, int option){
    int arrLen = commandOptionsArray.length;
    for (int i = 0; i < arrLen; i++) {
      if (commandOptionsArray[i] == option) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * @return the type of ccw.
   */
  public final int getCCWType() {
    return ccwType;
  }

  /**
   * @return the total number of CCW bytes required by the client.
   */
  public int getCCWBufferTotalSize() {
    // This is the allocated length, which may be rounded up to a multiple of 4, unlike
    // getCCWBufferActualSize.
    return ccwBuffer.length;
  }
  
  /**
   * @return the ccwBuffer as a byte array.
   */
  public byte[] getCCWCommandBuffer() {
    // This is the live array, not a copy, so changes made by callers go straight into the command
    // bytes.
    return ccwBuffer;
  }
  
  /**
   * @return the ccw identifiers in a byte array.
   */
  public final byte[] getCCWIdentifierBuffer() {
    return this.ccwIdentifierBuffer;
  }

  public void setShouldThrottle(boolean throttle){
    this.throttle = throttle;
  }
  
  /**
   * @return indicates whether this CCW should be preceded by a "throttleMessage" CCW
   */
  public boolean shouldThrottle(){
    return throttle;
  }

  /**
   * @return the LSS of the command being issued.
   */
  public abstract int getLSSNumber();

  /**
   * Obtains the number of CCWs for the issued command.
   * 
   * @return the count of active CCWs for this command call.
   */
  public int getNumberCCWs() {
    return 1;
  }

  /**
   * Obtains the actual amount of CCW bytes required by the client for the issued command.
   * 
   * @return the total size of the ccw byte array.
   */
  public int getCCWBufferActualSize() {
    return this.ccwBufferActualSize;
  }
  
  public final CCWReturn buildResultData(int returnCode){
    // No returned data is passed on as an empty array rather than null.
    return buildResultData(returnCode, new byte[0]);
  }
  
  /**
   * Retrieve data from returned bytes.
   * 
   * @param returnCode is the result of the call attempt.
   * @param ccwBytesReturned is the buffer of returned bytes from the call.
   * @return the CCWReturn built from the returned bytes.
   */
  public abstract CCWReturn buildResultData(int returnCode, byte[] ccwBytesReturned);


  public byte getByte(int index){
    byte[]bytes =  getCCWCommandBuffer();
    return bytes[index];
  }
  
  public byte[] getBytes(int index, int size){
    byte[] bytes = new byte[size];
    // Reads the bytes at index through index + size - 1, and throws if that range passes the end
    // of the buffer.
    for(int i = 0; i < size; i++){
      bytes[i] = getByte(index + i);
    }
    return bytes;
  }
  
}
