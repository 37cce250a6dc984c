package com.ibm.ess.api.query.result;

/**
 * The result of the query of the Global Mirror sessions of an LSS and their devices; the caller reads its data.
 */
public class XDCSessionsAndDevicesResult extends ReadSubSystemDataResult {

  private static final long serialVersionUID = 1L;

  public XDCSessionsAndDevicesResult(int returnCode, byte[] responseData) {
    super(returnCode, responseData);
  }
}
