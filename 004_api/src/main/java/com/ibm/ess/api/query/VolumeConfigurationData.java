package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.query.result.VolumeConfigurationDataResult;

/**
 * Reads the configuration of the volumes of an LSS through one of its devices (suborder 0x53 at
 * byte 6).
 */
public class VolumeConfigurationData extends ReadSubSystemDataCCW {

  private static final byte DSO_SUBORDER = 0x53;

  public VolumeConfigurationData(int[] options, int deviceType, int logicalSubsystem, int deviceAddress) {
    super(options, deviceType, logicalSubsystem, deviceAddress);
    setByteValue(6, DSO_SUBORDER);
  }

  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new VolumeConfigurationDataResult(returnCode, responseData);
  }
}
