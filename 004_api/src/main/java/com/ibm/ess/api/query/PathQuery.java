package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.query.result.PathQueryResult;

/**
 * Queries the PPRC paths of the LSS of one device (suborder 0x4F at byte 6). The device is
 * addressed as count key data.
 */
public class PathQuery extends ReadSubSystemDataCCW {

  private static final byte DSO_SUBORDER = 0x4F;

  public PathQuery(int[] options, int logicalSubsystem, int volumeID) {
    super(options, ReadSubSystemOptions.READ_SUBSYSTEM_CKD_VOLUME_ADDRESSED, logicalSubsystem, volumeID);
    setByteValue(6, DSO_SUBORDER);
  }

  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new PathQueryResult(returnCode, responseData);
  }
}
