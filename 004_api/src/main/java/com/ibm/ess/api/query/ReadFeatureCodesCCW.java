package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

/**
 * Reads the code level and the feature codes of the box through one of its devices (suborder 0x41
 * at byte 6).
 */
public class ReadFeatureCodesCCW extends ReadSubSystemDataCCW {

  private static final byte DSO_SUBORDER = 0x41;

  public ReadFeatureCodesCCW(int[] options, int deviceType, int logicalSubsystem, int volumeID) {
    super(options, deviceType, logicalSubsystem, volumeID);
    setByteValue(6, DSO_SUBORDER);
  }

  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new ReadFeatureCodesQueryResult(returnCode, responseData);
  }
}
