package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

/**
 * The part every PPRC pair CCW shares. Byte 0 is the suborder and bytes 1 and 5 carry the flags
 * of the subclass; the pair is laid out as:
 * <ul>
 * <li>byte 2 source LSS, byte 3 source device address, bytes 6-15 source box, 16-17 source SSID;</li>
 * <li>byte 18 target LSS, byte 19 target device address, bytes 20-29 target box, 30-31 target SSID.</li>
 * </ul>
 * Bytes 32 and on hold the extended flags of an establish.
 */
public abstract class PPRCPairCommandCCW extends CCWBuffer {

  protected static final int SOURCE_LSS_BYTE = 2;
  protected static final int SOURCE_VOLUME_BYTE = 3;
  protected static final int SOURCE_BOX_BYTE = 6;
  protected static final int SOURCE_SSID_BYTE = 16;
  protected static final int TARGET_LSS_BYTE = 18;
  protected static final int TARGET_VOLUME_BYTE = 19;
  protected static final int TARGET_BOX_BYTE = 20;
  protected static final int TARGET_SSID_BYTE = 30;
  protected static final int BOX_NAME_LENGTH = 10;

  /**
   * Builds the pair in a buffer of the maximum size; the subclass trims it.
   */
  protected PPRCPairCommandCCW(int[] options, byte dsoSuborder, String sourceBoxName, int sourceLogicalSubsystem,
      int sourceVolumeID, int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int targetVolumeID,
      int targetSSID) throws CommandCreationException {
    super(FUNCTION_CCW_COMMAND, dsoSuborder, options, ByteArrayConverter.buildByteArrayFromInteger(sourceVolumeID));
    setPairBytes(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID, targetBoxName,
        targetLogicalSubsystem, targetVolumeID, targetSSID);
  }

  /**
   * Builds the pair in a buffer of exactly trimValue bytes.
   */
  protected PPRCPairCommandCCW(int[] options, int trimValue, byte dsoSuborder, String sourceBoxName,
      int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID, String targetBoxName,
      int targetLogicalSubsystem, int targetVolumeID, int targetSSID) throws CommandCreationException {
    super(FUNCTION_CCW_COMMAND, dsoSuborder, options, ByteArrayConverter.buildByteArrayFromInteger(sourceVolumeID), trimValue);
    setPairBytes(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID, targetBoxName,
        targetLogicalSubsystem, targetVolumeID, targetSSID);
    trimCCWBuffer(trimValue);
  }

  /**
   * Uses a copy of a pair CCW that is already built; only the two device addresses are written.
   */
  protected PPRCPairCommandCCW(int[] options, byte[] ccwBuffer, int ccwBufferActualSize, String sourceBoxName,
      int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID, String targetBoxName,
      int targetLogicalSubsystem, int targetVolumeID, int targetSSID) {
    super(FUNCTION_CCW_COMMAND, ccwBuffer, ccwBufferActualSize, options, ByteArrayConverter.buildByteArrayFromInteger(sourceVolumeID));
    setByteValue(SOURCE_VOLUME_BYTE, (byte) sourceVolumeID);
    setByteValue(TARGET_VOLUME_BYTE, (byte) targetVolumeID);
  }

  private void setPairBytes(String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID,
      String targetBoxName, int targetLogicalSubsystem, int targetVolumeID, int targetSSID)
      throws CommandCreationException {
    setByteValue(SOURCE_LSS_BYTE, (byte) sourceLogicalSubsystem);
    setByteValue(SOURCE_VOLUME_BYTE, (byte) sourceVolumeID);
    setByteValue(TARGET_LSS_BYTE, (byte) targetLogicalSubsystem);
    setByteValue(TARGET_VOLUME_BYTE, (byte) targetVolumeID);
    setSSIDBytes(sourceSSID, SOURCE_SSID_BYTE);
    setSSIDBytes(targetSSID, TARGET_SSID_BYTE);
    try {
      setBoxNameBytes(sourceBoxName, BOX_NAME_LENGTH, SOURCE_BOX_BYTE);
      setBoxNameBytes(targetBoxName, BOX_NAME_LENGTH, TARGET_BOX_BYTE);
    } catch (java.io.UnsupportedEncodingException uee) {
      Logger.exception(this, "setPairBytes", uee);
      throw new CommandCreationException("UnsupportedEncodingException: " + uee.getMessage(), uee);
    }
  }
}
