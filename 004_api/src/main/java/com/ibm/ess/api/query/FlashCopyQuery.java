package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.query.result.FlashCopyQueryResult;

/**
 * Queries the FlashCopy relationships of one device, sent as the one FlashCopyQueryCCW of an LSS buffer.
 */
public class FlashCopyQuery extends ReadSubSystemData {

  public FlashCopyQuery(int[] options, int deviceType, int logicalSubsystem, int deviceAddress) throws CommandCreationException {
    super(options, deviceType, logicalSubsystem, new int[] { deviceAddress });
    setCCWBuffers(new FlashCopyQueryCCW[] { new FlashCopyQueryCCW(options, deviceType, logicalSubsystem, deviceAddress) });
  }

  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new FlashCopyQueryResult(returnCode, responseData);
  }
}
