package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.query.result.AsyncPPRCStatusResult;

/**
 * Queries the status of the Global Mirror sessions of the box through one device (suborder 0x4E
 * at byte 6); with a session number (1 to 255), only that session (number at byte 9, bit 0 of byte
 * 8 set).
 */
public class AsyncPPRCStatus extends ReadSubSystemDataCCW {

  private static final byte DSO_SUBORDER = 0x4E;

  public AsyncPPRCStatus(int[] options, int deviceType, int logicalSubsystem, int deviceAddress) {
    super(options, deviceType, logicalSubsystem, deviceAddress);
    setByteValue(6, DSO_SUBORDER);
  }

  public AsyncPPRCStatus(int[] options, int deviceType, int logicalSubsystem, int deviceAddress,
      int sessionNumber) throws CommandCreationException {
    this(options, deviceType, logicalSubsystem, deviceAddress);
    if (sessionNumber < 1 || sessionNumber > 255) {
      throw new CommandCreationException("Session number out of range 1-255: " + sessionNumber);
    }
    setBitValue(8, 0, true);
    setByteValue(9, (byte) sessionNumber);
  }

  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new AsyncPPRCStatusResult(returnCode, responseData);
  }
}
