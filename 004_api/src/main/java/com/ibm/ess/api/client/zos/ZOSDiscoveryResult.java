package com.ibm.ess.api.client.zos;

import java.util.Arrays;

/**
 * The result of a discovery of storage through z/OS: whether it succeeded, the return and reason
 * codes of the system data mover, the exception that stopped it, and the discovery headers read.
 */
public class ZOSDiscoveryResult {

  private boolean successful = true;
  private int returnCode = 0;
  private int reasonCode = 0;
  private Exception exception = null;
  private ZOSFDSDHeader[] headers = new ZOSFDSDHeader[0];

  public boolean isSuccessful() {
    return successful;
  }

  public void setSuccessful(boolean successful) {
    this.successful = successful;
  }

  public int getReturnCode() {
    return returnCode;
  }

  public void setReturnCode(int returnCode) {
    this.returnCode = returnCode;
  }

  public int getReasonCode() {
    return reasonCode;
  }

  public void setReasonCode(int reasonCode) {
    this.reasonCode = reasonCode;
  }

  /**
   * @return the exception that stopped the discovery, or null
   */
  public Exception getException() {
    return exception;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }

  public ZOSFDSDHeader[] getHeaders() {
    return headers;
  }

  public void setHeaders(ZOSFDSDHeader[] headers) {
    this.headers = headers != null ? headers : new ZOSFDSDHeader[0];
  }

  public String toString() {
    return "ZOSDiscoveryResult[successful=" + successful + ", rc=" + returnCode + ", reason=" + reasonCode
        + ", headers=" + headers.length + (exception == null ? "" : ", exception=" + exception)
        + "]" + (headers.length == 0 ? "" : Arrays.toString(headers));
  }
}
