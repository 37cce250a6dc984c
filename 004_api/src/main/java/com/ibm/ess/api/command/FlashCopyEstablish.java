package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.FlashCopyEstablishOptions;
import com.ibm.ess.api.command.result.FlashCopyResult;

/**
 * Used to send the CCW for Flash Copy Establish commands to the
 * system.  This is used to pair the source and
 * the target volumes together with the flash options
 * that were passed in.
 * 
 */
public final class FlashCopyEstablish extends LSSCCWBuffer implements FlashCopyEstablishOptions {
    
  /**
   * <pre>
   * FlashCopyEstablish
   * 
   * Note: Both the Source and Target lengths must be the 
   * same or else an Exception will be thrown.
   * 
   * Example:
   *    Source--&gt;5,5,5
   *    Target--&gt;2,3,4
   *            _________
   *            Pair 1
   * </pre>
   * 
   * @param options                    Command options.
   * @param sourceLogicalSubsystem     Source LSS number.
   * @param sourceVolumeID             Source volume number.
   * @param targetLogicalSubsystem     Target LSS number.
   * @param targetVolumeID             Target volume number.
   * @param sourceLssDeviceType        Source LSS device type.
   * @param sequenceNumber             Sequence number.
   * @exception CommandCreationException          This exception is thrown when the CCW's were not able
   *                                              to be created.
   */
  public FlashCopyEstablish(final int[] options,
      final int sourceLogicalSubsystem,
      final int[] sourceVolumeID,
      final int targetLogicalSubsystem,
      final int[] targetVolumeID,
      final int sourceLssDeviceType,
      final int sequenceNumber)
  throws CommandCreationException {
    super(options, sourceVolumeID);
    if (sourceVolumeID == null) {
      throw new CommandCreationException("SourceVolumeID input is null");
    }
    if (targetVolumeID == null) {
      throw new CommandCreationException("TargetVolumeID input is null");
    }
    // Pairs are matched by index: sourceVolumeID[i] is paired with targetVolumeID[i].
    if (sourceVolumeID.length != targetVolumeID.length) {
      throw new CommandCreationException("SourceVolumeID length (" +
          sourceVolumeID.length + ") is not equal to TargetVolumeID length (" +
          targetVolumeID.length + ")");
    }
    // Because the lengths are already equal, this one check rejects empty input for both arrays.
    if (sourceVolumeID.length == 0) {
      throw new CommandCreationException("SourceVolumeID/TargetVolumeID length is zero");
    }
    
    // createCCWBuffers reads element 0, so the null and length checks must come first.
    final CCWBuffer[] ccws = createCCWBuffers(options, sourceLogicalSubsystem,
    		sourceVolumeID, targetLogicalSubsystem, targetVolumeID, sourceLssDeviceType,
    		sequenceNumber);
    
    setCCWBuffers(ccws);
  }
 
  /**
   * <pre>
   * FlashCopyEstablish
   * 
   * Note: Enter only Source Volume.
   * </pre>
   * 
   * @param options                      Command options.
   * @param sourceLogicalSubsystem       Source LSS number.
   * @param sourceVolumeID               Source volume number.
   * @param sourceLssDeviceType          Source LSS device type.
   *
   */
  public FlashCopyEstablish(final int[] options,
          final int sourceLogicalSubsystem,
          final int[] sourceVolumeID,
          final int sourceLssDeviceType)
  throws CommandCreationException {
    // Sequence 0 means FlashCopyEstablishCCW writes no sequence number.
    this(options, sourceLogicalSubsystem,
        sourceVolumeID, sourceLssDeviceType, 0);
  }
  
  public FlashCopyEstablish(final int[] options,
          final int sourceLogicalSubsystem,
          final int[] sourceVolumeID,
          final int sourceLssDeviceType, 
          final int sequence)
  throws CommandCreationException {
    super(options, sourceVolumeID);
    if (sourceVolumeID == null) {
      throw new CommandCreationException("SourceVolumeID input is null");
    }
    if (sourceVolumeID.length == 0) {
      throw new CommandCreationException("SourceVolumeID/TargetVolumeID length is zero");
    }
    // The checks above guarantee at least one volume, which createCCWBuffers needs for element 0.
    final CCWBuffer[] ccws = createCCWBuffers(options, sourceLogicalSubsystem,
        sourceVolumeID, sourceLssDeviceType, sequence);
    setCCWBuffers(ccws);
  }
  
  /**
   * Creates a set of CCW buffers based on the given command options and volume and LSS information.
   * Since the CCWBuffers are the same except minor modifications (specifically the volume IDs),
   * we will create the first CCWBuffer and then copy its contents to the others.
   * 
   * @param options                      Command options.
   * @param sourceLogicalSubsystem       Source LSS number.
   * @param sourceVolumeID               Source volume number.
   * @param targetLogicalSubsystem       Target LSS number.
   * @param targetVolumeID               Target volume number.
   * @param sourceLssDeviceType          Source LSS device type.
   * @param sequenceNumber               Sequence number.
   * 
   * @return The set of CCW buffers.
   */
  private CCWBuffer[] createCCWBuffers(final int[] options, final int sourceLogicalSubsystem,
      final int[] sourceVolumeID, final int targetLogicalSubsystem,
      final int[] targetVolumeID, final int sourceLssDeviceType, 
      final int sequenceNumber)
  {
    final int arrLen = sourceVolumeID.length;
    
    // The runtime element type is FlashCopyEstablishCCW. Storing another CCWBuffer subtype throws
    // ArrayStoreException.
    final CCWBuffer[] flashCopyCCWs = new FlashCopyEstablishCCW[arrLen];
    flashCopyCCWs[0] = new FlashCopyEstablishCCW(options, sourceLogicalSubsystem, 
        sourceVolumeID[0], targetLogicalSubsystem, targetVolumeID[0], sourceLssDeviceType, 
        sequenceNumber);
    
    // The first pair is the template. Its flags, trimmed size and sequence are reused by every
    // copy, and only the volume bytes 4 to 7 are rewritten.
    final byte[] ccwBufferToCopy = flashCopyCCWs[0].getCCWCommandBuffer();
    final int ccwActualSize = flashCopyCCWs[0].getCCWBufferActualSize();
    final int ccwTotalSize = flashCopyCCWs[0].getCCWBufferTotalSize();
    
    for (int i = 1; i < arrLen; i++) {
      // A fresh array per pair keeps each CCW's volume bytes independent. The actual size is
      // passed on so the copies keep the template's trimmed length.
      final byte[] ccwBuffer = new byte[ccwTotalSize];
      System.arraycopy(ccwBufferToCopy, 0, ccwBuffer, 0, ccwTotalSize);
      flashCopyCCWs[i] = new FlashCopyEstablishCCW(options, ccwBuffer, ccwActualSize, 
          sourceLogicalSubsystem, sourceVolumeID[i], targetLogicalSubsystem, targetVolumeID[i], 
          sequenceNumber);
    }
    return flashCopyCCWs;
  }
  
  /**
   * Creates a set of CCW buffers based on the given command options and volume and LSS information.
   * Since the CCWBuffers are the same except minor modifications (specifically the volume IDs),
   * we will create the first CCWBuffer and then copy its contents to the others.
   * 
   * @param options                      Command options.
   * @param sourceLogicalSubsystem       Source LSS number.
   * @param sourceVolumeID               Source volume number.
   * @param sourceLssDeviceType          Source LSS device type.
   * @param sequence                     Sequence number.
   * 
   * @return The set of CCW buffers.
   */
  private CCWBuffer[] createCCWBuffers(final int[] options, final int sourceLogicalSubsystem,
      final int[] sourceVolumeID,
      final int sourceLssDeviceType, final int sequence)
  {
    // These copies use the source-only constructor, so bytes 6 and 7 stay as in the template:
    // 0xFF, from the -1 target values cast to byte.
    int arrLen = sourceVolumeID.length;
    
    final CCWBuffer[] flashCopyCCWs = new FlashCopyEstablishCCW[arrLen];
    flashCopyCCWs[0] = new FlashCopyEstablishCCW(options, sourceLogicalSubsystem, 
        sourceVolumeID[0], sourceLssDeviceType, sequence);
    
    final byte[] ccwBufferToCopy = flashCopyCCWs[0].getCCWCommandBuffer();
    final int ccwActualSize = flashCopyCCWs[0].getCCWBufferActualSize();
    final int ccwTotalSize = flashCopyCCWs[0].getCCWBufferTotalSize();
    
    for (int i = 1; i < arrLen; i++) {
      final byte[] ccwBuffer = new byte[ccwTotalSize];
      System.arraycopy(ccwBufferToCopy, 0, ccwBuffer, 0, ccwTotalSize);
      flashCopyCCWs[i] = new FlashCopyEstablishCCW(options, ccwBuffer, ccwActualSize, 
          sourceLogicalSubsystem, sourceVolumeID[i], sequence);
    }
    return flashCopyCCWs;
  }
    
  @Override
 public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new FlashCopyResult(returnCode, responseData);
  }

  /**
   * Retrieves the value of the byte at the given index of the command buffer.
   * 
   * @param index  The index of the byte to be retrieved.
   * 
   * @return The value of the byte at the given index.
   */
  @Override
  public byte getByte(int index) {
    // Every CCW shares the template's flag bytes, so the first one answers for all of them. The
    // constructors guarantee there is at least one.
    return this.getCCWBuffers()[0].getByte(index);
  }
}
