package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.SafeguardedCopyCheckinCGOptions;
import com.ibm.ess.api.command.result.CheckinCGResult;
import com.ibm.ess.api.server.Logger;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Used to send the CCW for Check In CG command to the system.
 * 
 */
public class CheckinConsistencyGroup extends LSSCCWBuffer implements SafeguardedCopyCheckinCGOptions {
  /**
   * Size in bytes of the volume bitmap.
   */
  private static final int BITMAP_MAX_SIZE = 32;
  
  /**
   * <pre>
   * CheckinConsistencyGroup
   * 
   * Default CheckinConsistencyGroup
   * </pre>
   * 
   * @param options                    Command Options
   * @param sourceBoxName              Source Box Name
   * @param sourceLogicalSubsystem     Logical Subsystem in Hex format.
   *                                   Valid range is 0x00 - 0xff.
   * @param sourceSSID                 Indicates the volumes that you would like checked in as part of this consistency group
   * @param sourceLssDeviceType        Source Device Type
   * @param sequence                   Sequence number.
   * @exception CommandCreationException          This exception is thrown when the CCW's were not able
   *                                              to be created.
   */
  public CheckinConsistencyGroup(int[] options, String sourceBoxName, int sourceLogicalSubsystem, 
      int[] sourceSSID, int sourceLssDeviceType, int sequence)
  throws CommandCreationException {
    super(options, sourceSSID);
    if (sourceSSID == null) {
      throw new CommandCreationException("SourceVolumeID input is null");
    }
    
    if (sourceSSID.length == 0) {
      throw new CommandCreationException("SourceVolumeID/TargetVolumeID length is zero");
    }

    final CCWBuffer[] ccws = createCCWBuffers(options, sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceLssDeviceType, sequence);

    setCCWBuffers(ccws);
  }
  
  /**
   * Creates a set of CCW buffers based on the given command options and volume and LSS information.
   * Since the CCWBuffers are the same except minor modifications. We will create the first CCWBuffer
   * and then copy its contents to the others if the arrLength is greater than one.
   * 
   * @param options                      Command options.
   * @param sourceBoxName
   * @param sourceLogicalSubsystem       Source LSS number.
   * @param sourceSSID                   Source volume number.
   * @param sourceLssDeviceType          Source LSS device type
   * @param sequence
   * 
   * @return The set of CCW buffers.
   * 
   * @throws CommandCreationException    If an error occurred creating a CCW buffer.
   */
  protected CCWBuffer[] createCCWBuffers(final int[] options, final String sourceBoxName, final int sourceLogicalSubsystem,
      final int[] sourceSSID, final int sourceLssDeviceType, int sequence)
  throws CommandCreationException {
    final String METHOD = "createCCWBuffers()";
    
    int arrLen = sourceSSID.length;

    Logger.debug(this, METHOD, "has bitmap options " + hasOption(SGC_DEVICE_BITMAP_VALID) + " arrLEn " + arrLen);
    // Option 18 selects bitmap mode: every volume in sourceSSID is folded into one CCW that
    // carries a 32-byte bitmap, instead of one CCW per volume.
    boolean useBitmap = hasOption(SGC_DEVICE_BITMAP_VALID);
    byte[] bitmap     = null;
    
    /*
     * If the bitmap option is set, send a single CCW buffer + bitmap.
     */
    if (useBitmap) {
      bitmap     = createBitMapFromIntArr(sourceSSID);
      // In bitmap mode the CCW identifier comes from the first volume only. The other volumes are
      // present only as bits in the bitmap.
      super.setCCWIdentifierBuffer(ByteArrayConverter.buildByteArrayFromInteger(sourceSSID[0]));
      // Forcing arrLen to 1 sizes the array below to hold exactly the one bitmap CCW.
      arrLen     = 1;
    }
    
    // The runtime element type is SafeGuardCopyStartCheckinCCW. Storing any other CCWBuffer
    // subtype in this array throws ArrayStoreException.
    final CCWBuffer[] sgcCheckinCCWs = new SafeGuardCopyStartCheckinCCW[arrLen];

    /*
     * Subsequent Copy will do this:
     * get first SafeGuardCopyStartCheckinCCW.
     * get CCW buffer and CCW limits for this one.
     * loop and set CCWBufferData for the rest of them for each arr len.
     */
    sgcCheckinCCWs[0] = new SafeGuardCopyStartCheckinCCW(options, sequence, bitmap, sourceLogicalSubsystem, 
        sourceSSID[0],
        sourceLssDeviceType);

    // Only bitmap mode passes a non-null bitmap, and it returns here with a single CCW.
    if (useBitmap) {
      return sgcCheckinCCWs;
    }
    // Otherwise, go through arrLen and create subsequent CCWBuffers and
    //  send that much data.
    //
    final byte[] ccwBufferToCopy = sgcCheckinCCWs[0].getCCWCommandBuffer();
    // Each later CCW starts as a byte copy of the first one. Sequence and bitmap are not passed to
    // the copies, so they keep whatever the first buffer holds for them.
    final int ccwActualSize = sgcCheckinCCWs[0].getCCWBufferActualSize();
    final int ccwTotalSize = sgcCheckinCCWs[0].getCCWBufferTotalSize();
    
    Logger.debug(this, METHOD, "setting up to use full array of CCW's.");
    //i=1, because we used [0] above.
    for (int i = 1; i < arrLen; i++) {
      // Each CCW gets its own array, so writing the volume into one copy does not change the
      // others.
      final byte[] ccwBuffer = new byte[ccwTotalSize];
      System.arraycopy(ccwBufferToCopy, 0, ccwBuffer, 0, ccwTotalSize);
      sgcCheckinCCWs[i] = new SafeGuardCopyStartCheckinCCW(options, ccwBuffer, ccwActualSize, 
          sourceLogicalSubsystem, sourceSSID[i], sourceLssDeviceType);
    }

    return sgcCheckinCCWs;
  }
  
  /**
   * This will create the entire 32 byte bitmap, of which
   * each bit represents a volume.
   * 
   * @param indexOfCCA
   * @return the bitmap, or null if no volumes were passed in
   */
  private byte[] createBitMapFromIntArr(final int[] indexOfCCA)
  {
    final String METHOD = "createBitMapFromIntArr()";
    
    Logger.entry(this, METHOD, "setting up bitmap");
    
    // The constructor rejects a null sourceSSID, so this branch is not reached through
    // createCCWBuffers.
    if (null == indexOfCCA) {
      Logger.error(this, METHOD, "null sourceSSID passed in");
      return null;
    }
    
    /*
     * This will be a 32 byte bit map.
     */
    final byte[] theBitmap = new byte[BITMAP_MAX_SIZE];
    
    for (int i = 0; i < indexOfCCA.length; i ++) {
      
      Logger.debug(this, METHOD, "" + indexOfCCA[i]);
      
      // Volume 19 maps to byte 2, bit 3. A value of 256 or more gives an index past the 32 bytes
      // and throws ArrayIndexOutOfBoundsException. A duplicate volume sets the same bit again and
      // changes nothing.
      final int index = indexOfCCA[i] / 8;
      
      Logger.debug(this, METHOD, "index " + index);
      
      final int bit = indexOfCCA[i] % 8;
      
      Logger.debug(this, METHOD, "bit " + bit);
      
      final byte theByte = theBitmap[index];
      
      theBitmap[index] = setByteBitValue(theByte, bit, true);
    }
    
    // This is only checked when assertions are enabled.
    assert theBitmap.length == BITMAP_MAX_SIZE;
    
    Logger.exit(this, METHOD, "bitmap set with length of[" + 
        theBitmap.length + "]");
    
    return theBitmap;
  }
  
  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new CheckinCGResult(returnCode, responseData);
  }
}
