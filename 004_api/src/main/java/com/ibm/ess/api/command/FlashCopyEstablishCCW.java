package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.FlashCopyEstablishOptions;
import com.ibm.ess.api.command.result.FlashCopyResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Used to send the CCW for Flash Copy Establish commands to the
 * system.  This is used to pair the source and
 * the target volumes together with the flash options
 * that were passed in.
 * 
 */
final class FlashCopyEstablishCCW extends CCWBuffer implements FlashCopyEstablishOptions {
  /**
   * DSO Suborder for Flash Copy.
   */
  private static final byte DSO_SUBORDER = 72;
  private static final int FC_FLAGS_BYTE_INDEX_0 = 1;
  private static final int FC_FLAGS_BYTE_INDEX_1 = 2;
  private static final int FC_FLAGS_BYTE_INDEX_2 = 3;
  private static final int FC_FLAGS_EXTENDED_BYTE_INDEX_1 = 24;
  private static final int FC_FLAGS_EXTENDED_BYTE_INDEX_2 = 25;
  
  /**
   * Sizes the CCW buffer is trimmed to.
   */
  private static final int
      TRIM_NORMAL = 26,
      TRIM_EXTENDED = 52;
  
  /**
   * The LSS number.
   */
  private final int lssNumber;
  
  private byte [] bitmap; //BitMapRepresentation
  private byte [] pubKey; //PublicKeyRepresentation
  private byte [] digiSignature;  //DigitalSignatureRepresentation
  
  /**
   * Defaults a FlashCopy command.
   * 
   * @param options                    Command options.
   * @param sourceLogicalSubsystem           LSS number.
   * @param sourceVolumeID             Source volume number.
   * @param sourceLssDeviceType        Source LSS device type.
   * @param sequence                   Sequence number.
   */
  public FlashCopyEstablishCCW(final int[] options,
          final int sourceLogicalSubsystem,
          final int sourceVolumeID,
          final int sourceLssDeviceType, 
          final int sequence) {
    // Passing -1 for the target LSS and volume writes (byte)-1, which is 0xFF, into bytes 6 and 7.
    this (
        true, 
        options,
        sourceLogicalSubsystem,
        sourceVolumeID,
        -1, -1,
        sourceLssDeviceType,
        sequence);
    if (hasOption(FC_OPTION_SAFEGUARD)) {
    }
  }
  
  /**
   * Defaults a FlashCopy command.
   * 
   * @param options                    Command options.
   * @param sourceLogicalSubsystem           Source LSS number.
   * @param sourceVolumeID             Source volume number.
   * @param targetLogicalSubsystem           Target LSS number.
   * @param targetVolumeID             Target volume number.
   * @param sourceLssDeviceType        Source LSS device type.
   * @param sequenceNumber             Sequence number.
   */
  public FlashCopyEstablishCCW(final int[] options,
          final int sourceLogicalSubsystem,
          final int sourceVolumeID,
          final int targetLogicalSubsystem,
          final int targetVolumeID,
          final int sourceLssDeviceType, 
          final int sequenceNumber) {
    this (
        true, 
        options,
        sourceLogicalSubsystem,
        sourceVolumeID,
        targetLogicalSubsystem, targetVolumeID,
        sourceLssDeviceType,
        sequenceNumber);
  }
  
  /**
   * Defaults a FlashCopyEstablishCCW command with target volume values.
   * 
   * @param options                       Command options.
   * @param ccwBuffer                     Buffer to copy from.
   * @param ccwBufferActualSize           Actual size of the buffer.
   * @param sourceLogicalSubsystem              LSS number.
   * @param sourceVolumeID                Source volume number.
   * @param targetLogicalSubsystem              Target LSS number.
   * @param targetVolumeID                Target volume number.
   * @param sequenceNumber                Sequence number.
   */
  public FlashCopyEstablishCCW(final int[] options, 
      final byte[] ccwBuffer,
      final int ccwBufferActualSize,
          final int sourceLogicalSubsystem,
          final int sourceVolumeID,
          final int targetLogicalSubsystem,
          final int targetVolumeID,
          final int sequenceNumber) {
    // Target bytes are rewritten only when neither target value is -1.
    this(options, ccwBuffer, ccwBufferActualSize,
          sourceLogicalSubsystem,
          sourceVolumeID,
          targetLogicalSubsystem,
          targetVolumeID, 
          false, 
          sequenceNumber);
  }
  
  /**
   * The source logical subsystem and source volume ID are always set
   * on the CCW. The target ones are only set if sourceOnly is false
   * and neither of them is negative one(-1).
   * 
   * In the source only version, the target ID's are negative one(-1)
   * @param options
   * @param ccwBuffer
   * @param ccwBufferActualSize
   * @param logicalSubsystem
   * @param sourceVolumeID
   * @param targetLogicalSubsystem
   * @param targetVolumeID
   * @param sourceOnly         Only the source IDs have been provided.
   * @param sequenceNumber
   */
  public FlashCopyEstablishCCW(final int[] options, 
      final byte[] ccwBuffer,
      final int ccwBufferActualSize,
          final int logicalSubsystem,
          final int sourceVolumeID,
          final int targetLogicalSubsystem,
          final int targetVolumeID,
          final boolean sourceOnly, 
          final int sequenceNumber) {
    // This builds from a copied buffer. No flags are set and no trim is done, so every option bit
    // comes from the source buffer.
    super(
        FUNCTION_CCW_COMMAND,
        ccwBuffer,
        ccwBufferActualSize,
        options,
        ByteArrayConverter.buildByteArrayFromIntArray(
            new int[] { sourceVolumeID })
    );
    
    // The (byte) cast keeps only the low 8 bits, so 0x1A5 is written as 0xA5.
    this.setByteValue(
        4,
        (byte)logicalSubsystem);
    this.setByteValue(
        5,
        (byte)sourceVolumeID);
    
    // If either target value is -1, bytes 6 and 7 keep the values from the copied buffer.
    if (!sourceOnly && targetLogicalSubsystem != -1 &&
        targetVolumeID != -1) {
      this.setByteValue(
          6,
         (byte)targetLogicalSubsystem);
      this.setByteValue(
          7,
          (byte)targetVolumeID);
    }
    
    this.lssNumber = logicalSubsystem;
    
    // Sequence 0 leaves the sequence already in the copied buffer in place. Any other value
    // overwrites it.
    if (sequenceNumber != 0) {
      this.setSequenceNumber(sequenceNumber,
          FC_OPTION_SAFEGUARD_SEQUENCE_INDEX);
    }
    
  }
  
  /**
   * Defaults a FlashCopy command.
   * 
   * @param trimCCWBuffer              Whether to trim the CCW buffer.
   * @param options                    Command options.
   * @param sourceLogicalSubsystem     LSS number.
   * @param sourceVolumeID             Source volume number.
   * @param targetLogicalSubsystem     Target LSS number.
   * @param targetVolumeID             Target volume number.
   * @param sourceLssDeviceType        Source LSS device type.
   */
 private FlashCopyEstablishCCW(final boolean trimCCWBuffer,
         final int[] options,
         final int sourceLogicalSubsystem,
         final int sourceVolumeID,
         final int targetLogicalSubsystem,
         final int targetVolumeID,
         final int sourceLssDeviceType) {
   // Sequence 0 means no sequence number is written.
   this(
       trimCCWBuffer, 
       options,
       sourceLogicalSubsystem,
       sourceVolumeID,
       targetLogicalSubsystem, 
       targetVolumeID,
       sourceLssDeviceType, 0);
 }
  
 private FlashCopyEstablishCCW(final boolean trimCCWBuffer,
   final int[] options,
   final int sourceLogicalSubsystem,
   final int sourceVolumeID,
   final int targetLogicalSubsystem,
   final int targetVolumeID,
   final int sourceLssDeviceType,
   final int sequence) {
    super(
        FUNCTION_CCW_COMMAND,
        DSO_SUBORDER,
        options,
        ByteArrayConverter.buildByteArrayFromIntArray(
            new int[] { sourceVolumeID })
    );
    
    int TRIM_BUFFER = TRIM_NORMAL;
    int extraBytes = 0;
    
    if  (hasOption(FC_OPTION_FLASH_COPY_FREEZE))
      setBitValue(
          FC_OPTION_FLASH_COPY_FREEZE, true);
    if  (hasOption(11))
      setBitValue(
          11, true);
    if  (hasOption(11))
      setBitValue(
          11, true);
    // Option 15 also sets bits 196, 25 and 20 together with its own bit.
    if (hasOption(FC_OPTION_SAFEGUARD)) {
      TRIM_BUFFER = TRIM_EXTENDED;
      setBitValue(
          FC_OPTION_SAFEGUARD, true);
      setBitValue(
          196, true);
      setBitValue(
          25, true);
      setBitValue(
          20, true);
      
      if (hasOption(FC_OPTION_DEVICE_BITMAP_VALID))  {
        extraBytes += NUMBER_OF_BYTES_IN_BITMAP;
        setBitValue(
            FC_OPTION_DEVICE_BITMAP_VALID, true);
      }
      if (hasOption(FC_OPTION_PUBLIC_KEY_VALID)) {
        extraBytes += NUMBER_OF_BYTES_IN_PUBLIC_KEY;
        setBitValue(
            FC_OPTION_PUBLIC_KEY_VALID, true);
      }
      
      if (hasOption(FC_OPTION_DIGITAL_SIGNATURE_VALID)) {
        extraBytes += NUMBER_OF_BYTES_IN_DIGITAL_SIGNATURE;
        setBitValue(
            FC_OPTION_DIGITAL_SIGNATURE_VALID, true);
      }
    }
    
    if (sequence != 0) {
      this.setSequenceNumber(sequence,
          FC_OPTION_SAFEGUARD_SEQUENCE_INDEX);
    }
    
    if (hasOption(FC_OPTION_ACCEL_DESTAGE_MODE)) {
      setBitValue(FC_OPTION_ACCEL_DESTAGE_MODE, true);
    }
    
    // Bit 20 is set here only when option 11 is off. Option 15 above may already have set it.
    if (hasOption(FC_OPTION_NOCOPY) &&
        !hasOption(11)) {
      setBitValue(FC_OPTION_NOCOPY, true);
    }

    if (hasOption(FC_OPTION_NO_ONLINE_TARGET)) {
     setBitValue(FC_OPTION_NO_ONLINE_TARGET, true);
    }

    if (hasOption(FC_OPTION_START_CHANGE_RECORDING)) {
      setBitValue(FC_OPTION_START_CHANGE_RECORDING, true);
    }
  
    if (hasOption(FC_OPTION_INHIBIT_TARGET_WRITES)) {
      setBitValue(FC_OPTION_INHIBIT_TARGET_WRITES, true);
    }

    if (hasOption(FC_OPTION_PERSISTENT_FC)) {
      setBitValue(FC_OPTION_PERSISTENT_FC, true);
    }
  
    if (hasOption(FC_OPTION_ALLOW_TARGET_AS_PPRC_PRIMARY)) {
      setBitValue(FC_OPTION_ALLOW_TARGET_AS_PPRC_PRIMARY, true);
    }
      
    if (hasOption(FC_OPTION_RESTORE_FUNCTION)) {
      setBitValue(FC_OPTION_RESTORE_FUNCTION, true);
    }
    
    // Flags that are always set.
    setBitValue(31, true);
    setBitValue(18, true);
    setBitValue(22, true);
    
    // Only device type 2 gets bit 19.
    if (sourceLssDeviceType == DEVICE_TYPE_FB) {
      setBitValue(
          19, true);
    }
    
    // The options below use the extended buffer size.
    if (hasOption(FC_OPTION_REVERTIBLE)) {
      TRIM_BUFFER = TRIM_EXTENDED;
      setBitValue(
          27, true);
      setBitValue(
          FC_OPTION_REVERTIBLE, true);
    }
    
    if (hasOption(FC_OPTION_INHIBIT_SOURCE_WRITES)) {
      TRIM_BUFFER = TRIM_EXTENDED;
      setBitValue(
          27, true);
      setBitValue(
          FC_OPTION_INHIBIT_SOURCE_WRITES, true);
    }

    // Option 197 also sets bit 28, the same bit option 28 sets.
    if (hasOption(FC_OPTION_FAST_REVERSE_RESTORE)) {
      TRIM_BUFFER = TRIM_EXTENDED;
      setBitValue(
          27, true);
      setBitValue(
          28, true);
      setBitValue(
          FC_OPTION_FAST_REVERSE_RESTORE, true);
    } 
    
    // Options 208, 209 and 210 each write byte 26 as 0x00, 0x01 and 0x02. If more than one is set,
    // the last one checked wins, so 210 beats 209 and 209 beats 208.
    if (hasOption(FC_OPTION_PRESERVE_MIRROR_NO)) {
      TRIM_BUFFER = TRIM_EXTENDED;
      setBitValue(
          27, true);
      setBitValue(
          26, true);
      this.setByteValue(FC_BYTE_PRESERVE_MIRROR, (byte)0x00);
    }
    
    if (hasOption(FC_OPTION_PRESERVE_MIRROR_PREFERRED)) {
      TRIM_BUFFER = TRIM_EXTENDED;
      setBitValue(
          27, true);
      setBitValue(
          26, true);
      this.setByteValue(FC_BYTE_PRESERVE_MIRROR, (byte)0x01);
    }
    
    if (hasOption(FC_OPTION_PRESERVE_MIRROR_REQUIRED)) {
      TRIM_BUFFER = TRIM_EXTENDED;
      setBitValue(
          27, true);
      setBitValue(
          26, true);
      this.setByteValue(FC_BYTE_PRESERVE_MIRROR, (byte)0x02);
    }
    
    if (hasOption(FC_OPTION_PERMIT_SPACE_EFFICIENT_TARGET)) {
      TRIM_BUFFER = TRIM_EXTENDED;
      setBitValue(18, true);
      setBitValue(27, true);
      setBitValue(
          FC_OPTION_PERMIT_SPACE_EFFICIENT_TARGET, true);
    }
    
    // Bits 18 and 27 and the extended size (52 bytes plus any bitmap, key or signature bytes)
    // apply to every CCW built by this constructor, whatever options were given.
    TRIM_BUFFER = TRIM_EXTENDED + extraBytes;
    setBitValue(18, true);
    setBitValue(27, true);
    
    if (hasOption(FC_OPTION_FAIL_FC_SPACE_EFF_OUT_OF_SPACE)) {
      setBitValue(
          FC_OPTION_FAIL_FC_SPACE_EFF_OUT_OF_SPACE, true);  
    }
    
    if (hasOption(FC_OPTION_START_CHANGE_RECORDING_TYPE2)) {
      TRIM_BUFFER = TRIM_EXTENDED + extraBytes;
      setBitValue(
          27, true);
      setBitValue(
          FC_OPTION_START_CHANGE_RECORDING_TYPE2, true);  
    }

    if (hasOption(FC_OPTION_CONT_ESTABLISHED_CHNG_RECORDING)) {
      TRIM_BUFFER = TRIM_EXTENDED + extraBytes;
      setBitValue(
          27, true);
      setBitValue(
          FC_OPTION_CONT_ESTABLISHED_CHNG_RECORDING, true); 
    }
    
    // The volume bytes are written after all flag bits. A target of -1 is written as 0xFF.
    this.setByteValue(
        4,
        (byte)sourceLogicalSubsystem);
    this.setByteValue(
        5,
        (byte)sourceVolumeID);
    this.setByteValue(
        6,
       (byte)targetLogicalSubsystem);
    this.setByteValue(
        7,
        (byte)targetVolumeID);
    
    this.lssNumber = sourceLogicalSubsystem;
    
    // Every shown caller passes true, so new CCWs are always trimmed. CCWs built from a copied
    // buffer take their size from ccwBufferActualSize instead.
    if (trimCCWBuffer) {
      trimCCWBuffer(TRIM_BUFFER);
    }
  }
  /**
   * Creates a CCW from a copied buffer with only the source IDs.
   * 
   * @param options
   * @param ccwBuffer
   * @param ccwActualSize
   * @param logicalSubsystem
   * @param sourceVolumeID
   * @param sequence
   */
  public FlashCopyEstablishCCW(final int[] options, 
      final byte[] ccwBuffer,
      final int ccwActualSize,
          final int logicalSubsystem,
          final int sourceVolumeID,
          final int sequence) {
    this(options, 
        ccwBuffer, ccwActualSize,
          logicalSubsystem,
          sourceVolumeID,
          -1, 
          -1, 
          true, 
          sequence);
  }
  
  @Override
  public int getLSSNumber() {
    return this.lssNumber;
  }
  
  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new FlashCopyResult(returnCode, responseData);
  }

  /**
   * Sets the device bitmap.
   * 
   * @param deviceBitmap         Bitmap of the device.
   */
  public void setDeviceBitmap( byte [] deviceBitmap) {
    // This assigns the same field as setBitmap.
    this.bitmap = deviceBitmap;
  }

  public byte[] getPubKey() {
    return pubKey;
  }

  public void setPubKey(byte[] pubKey) {
    this.pubKey = pubKey;
  }

  public byte[] getDigiSignature() {
    return digiSignature;
  }

  public void setDigiSignature(byte[] digiSignature) {
    this.digiSignature = digiSignature;
  }

  public void setBitmap(byte[] bitmap) {
    this.bitmap = bitmap;
  }

  public byte[] getBitmap() {
    return bitmap;
  }
}
