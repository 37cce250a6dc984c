package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.query.result.XDCOutOfSyncStatusResult;

/**
 * Queries the out of sync status of a Global Mirror session through one device, sent as the one XDCOutOfSyncStatusCCW of an LSS buffer.
 */
public class XDCOutOfSyncStatus extends ReadSubSystemData {

  public XDCOutOfSyncStatus(int[] options, int deviceType, int sessionID, int logicalSubsystem, int deviceAddress) throws CommandCreationException {
    super(options, deviceType, logicalSubsystem, new int[] { deviceAddress });
    setCCWBuffers(new XDCOutOfSyncStatusCCW[] { new XDCOutOfSyncStatusCCW(options, deviceType, sessionID, logicalSubsystem, deviceAddress) });
  }

  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new XDCOutOfSyncStatusResult(returnCode, responseData);
  }
}
