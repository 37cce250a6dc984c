package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.query.result.XDCSessionsAndDevicesResult;

/**
 * Queries the Global Mirror sessions of an LSS and their devices, sent as the one XDCSessionsAndDevicesCCW of an LSS buffer.
 */
public class XDCSessionsAndDevices extends ReadSubSystemData {

  public XDCSessionsAndDevices(int[] options, int deviceType, int logicalSubsystem, int deviceAddress) throws CommandCreationException {
    super(options, deviceType, logicalSubsystem, new int[] { deviceAddress });
    setCCWBuffers(new XDCSessionsAndDevicesCCW[] { new XDCSessionsAndDevicesCCW(options, deviceType, logicalSubsystem, deviceAddress) });
  }

  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new XDCSessionsAndDevicesResult(returnCode, responseData);
  }
}
