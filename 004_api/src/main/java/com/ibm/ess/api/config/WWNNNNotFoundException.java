package com.ibm.ess.api.config;

import com.ibm.ess.api.client.CCWReturn;

/**
 * Thrown when the configuration of a box cannot be built because its WWNN could not be found;
 * carries the result of the failed query, which may be null.
 */
public class WWNNNNotFoundException extends ConfigBuildException {

  private static final long serialVersionUID = 1L;

  private final CCWReturn result;

  public WWNNNNotFoundException(CCWReturn result) {
    super("WWNN not found" + (result == null ? "" : ": return code " + result.getReturnCode()));
    this.result = result;
  }

  /**
   * @return the return code of the failed query, or -1 if there was no result
   */
  public int getReturnCode() {
    return result == null ? -1 : result.getReturnCode();
  }

  /**
   * @return the response data of the failed query, or null
   */
  public byte[] getResponseData() {
    return result == null ? null : result.getResponseData();
  }
}
