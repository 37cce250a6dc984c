package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Used for a command for diagnostics.
 *
 */
public abstract class DiagnosticControl extends CCWBuffer {

  /**
   * Use this CCW for building each command.
   */
  protected DiagnosticControlCCW diagControlCCW;
  
  /**
   * Default DiagnosticControl
   * 
   * @param lss                       Logical Subsystem in Hex format.
   *                                  Valid range is 0x00 - 0xff.
   * @param cca                       Device address used as the CCW identifier.
   */
  public DiagnosticControl(final int lss, final int cca) {
    // This is always a single CCW with suborder 0 and no options. The LSS is reported through
    // diagControlCCW and is not kept here.
    super(
        FUNCTION_CCW_COMMAND,
        (byte) 0,
        new int[0],
        ByteArrayConverter.buildByteArrayFromInteger(cca));
  }
 
  // Result builderhelper method
  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    // diagControlCCW must be assigned by the subclass before any of these delegates run, or they
    // throw NullPointerException.
    return diagControlCCW.buildResultData(returnCode, responseData);
  }

  @Override
  public int getLSSNumber() {
    return diagControlCCW.getLSSNumber();
  }
  
  @Override
  public byte[] getCCWCommandBuffer() {
    final int ccwTotalSize = diagControlCCW.getCCWBufferTotalSize();
    final int numberCCWs = 1;
    // The result holds numberCCWs buffers, each ccwTotalSize bytes long. With one CCW it is a copy
    // of that CCW's buffer.
    final byte[] ccwBuffer = new byte[ccwTotalSize * numberCCWs];
    for (int i = 0; i < numberCCWs; i++) {
      byte[] singleCCWBuffer = diagControlCCW.getCCWCommandBuffer();
      // This copies exactly ccwTotalSize bytes, so the CCW's buffer must be at least that long.
      System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i * ccwTotalSize, ccwTotalSize);
    }
    return ccwBuffer;
  }
  
  @Override
  public int getCCWBufferActualSize() {
    return diagControlCCW.getCCWBufferActualSize();
  }
  
  @Override
  public int getCCWBufferTotalSize() {
    return diagControlCCW.getCCWBufferTotalSize();
  }
  
}
