package com.ibm.ess.api.query.result;

/**
 * The result of the out of sync status query of a Global Mirror session; the caller reads its data.
 */
public class XDCOutOfSyncStatusResult extends ReadSubSystemDataResult {

  private static final long serialVersionUID = 1L;

  public XDCOutOfSyncStatusResult(int returnCode, byte[] responseData) {
    super(returnCode, responseData);
  }
}
