package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.query.result.FibrePortQueryResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Queries which fibre ports of the box reach the box with the given WWNN (suborder 0x51 at byte
 * 6, the target WWNN at bytes 8-15).
 */
public class FibrePortQuery extends ReadSubSystemDataCCW {

  private static final byte DSO_SUBORDER = 0x51;

  public FibrePortQuery(int[] options, int logicalSubsystem, long targetWWNN, int deviceAddress) {
    super(options, ReadSubSystemOptions.READ_SUBSYSTEM_CKD_VOLUME_ADDRESSED, logicalSubsystem, deviceAddress);
    setByteValue(6, DSO_SUBORDER);
    setMultipleBytes(ByteArrayConverter.buildByteArrayFromLong(targetWWNN), 8);
  }

  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new FibrePortQueryResult(returnCode, responseData);
  }
}
