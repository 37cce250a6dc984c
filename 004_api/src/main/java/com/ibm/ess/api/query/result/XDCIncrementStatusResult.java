package com.ibm.ess.api.query.result;

/**
 * The result of the increment status query of a Global Mirror session; the caller reads its data.
 */
public class XDCIncrementStatusResult extends ReadSubSystemDataResult {

  private static final long serialVersionUID = 1L;

  public XDCIncrementStatusResult(int returnCode, byte[] responseData) {
    super(returnCode, responseData);
  }
}
