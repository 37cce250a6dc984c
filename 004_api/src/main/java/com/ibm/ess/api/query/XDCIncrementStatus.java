package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.query.result.XDCIncrementStatusResult;

/**
 * Queries the increment status of a Global Mirror session through one device, sent as the one XDCIncrementStatusCCW of an LSS buffer.
 */
public class XDCIncrementStatus extends ReadSubSystemData {

  public XDCIncrementStatus(int[] options, int deviceType, int sessionID, int logicalSubsystem, int deviceAddress) throws CommandCreationException {
    super(options, deviceType, logicalSubsystem, new int[] { deviceAddress });
    setCCWBuffers(new XDCIncrementStatusCCW[] { new XDCIncrementStatusCCW(options, deviceType, sessionID, logicalSubsystem, deviceAddress) });
  }

  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new XDCIncrementStatusResult(returnCode, responseData);
  }
}
