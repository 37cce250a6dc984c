package com.ibm.ess.api.client.zos;

/**
 * A CCW could not be sent through z/OS; its return code tells why.
 */
public class ZOSCCWPipeException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int rc;

  public ZOSCCWPipeException(int rc) {
    super("z/OS CCW pipe failure: rc=" + rc);
    this.rc = rc;
  }

  public int getRc() {
    return rc;
  }
}
