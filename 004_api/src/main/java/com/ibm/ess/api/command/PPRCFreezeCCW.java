package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

/**
 * An implementation of CCWBuffer that represents a freeze of the PPRC pairs between a source and
 * a target LSS. It is laid out as the thaw CCW: source LSS at byte 2, source box at bytes 4-13,
 * source SSID at 14-15, target LSS at 16, target box at 18-27, target SSID at 28-29, and flags 24
 * to 27 from the options of those numbers.
 */
public final class PPRCFreezeCCW extends CCWBuffer {

  /**
   * The suborder byte.
   */
  public final static byte DSO_SUBORDER = (byte) 0x66;

  private final static int TRIM_VALUE = 32;

  private final int lssNumber;

  public PPRCFreezeCCW(int[] options, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
      String targetBoxName, int targetLogicalSubsystem, int targetSSID, int deviceAddress)
      throws CommandCreationException {
    super(FUNCTION_CCW_COMMAND, DSO_SUBORDER, options, ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
    this.lssNumber = sourceLogicalSubsystem;
    for (int option = 24; option <= 27; option++) {
      if (hasOption(option)) {
        setBitValue(option, true);
      }
    }
    setByteValue(2, (byte) sourceLogicalSubsystem);
    setByteValue(16, (byte) targetLogicalSubsystem);
    setSSIDBytes(sourceSSID, 14);
    setSSIDBytes(targetSSID, 28);
    try {
      setBoxNameBytes(sourceBoxName, 10, 4);
      setBoxNameBytes(targetBoxName, 10, 18);
    } catch (java.io.UnsupportedEncodingException uee) {
      Logger.exception(this, "PPRCFreezeCCW", uee);
      throw new CommandCreationException("UnsupportedEncodingException: " + uee.getMessage(), uee);
    }
    trimCCWBuffer(TRIM_VALUE);
  }

  /**
   * Uses the given raw buffer as it is.
   */
  public PPRCFreezeCCW(int[] options, byte[] ccwBuffer, int ccwBufferActualSize, String sourceBoxName,
      int sourceLogicalSubsystem, int sourceSSID, String targetBoxName, int targetLogicalSubsystem,
      int targetSSID, int deviceAddress) {
    super(FUNCTION_CCW_COMMAND, ccwBuffer, ccwBufferActualSize, options, ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
    this.lssNumber = sourceLogicalSubsystem;
  }

  @Override
  public int getLSSNumber() {
    return lssNumber;
  }

  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new PPRCResult(returnCode, responseData);
  }
}
