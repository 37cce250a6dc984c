package com.ibm.ess.api.query.result;

/**
 * The result of a Global Mirror status query; the caller reads its data.
 */
public class AsyncPPRCStatusResult extends ReadSubSystemDataResult {

  private static final long serialVersionUID = 1L;

  public AsyncPPRCStatusResult(int returnCode, byte[] responseData) {
    super(returnCode, responseData);
  }
}
