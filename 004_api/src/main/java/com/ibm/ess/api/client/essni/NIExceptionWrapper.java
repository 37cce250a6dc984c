package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.exception.NIServerException;

/**
 * An exception of the ESSNI client, wrapped so that callers of the API need not know the ESSNI
 * classes. Its reason code is the ESSNI code.
 */
public class NIExceptionWrapper extends Exception {

  private static final long serialVersionUID = 1L;

  private final int reasonCode;

  public NIExceptionWrapper(NIServerException exception) {
    super(exception.getMessage(), exception);
    this.reasonCode = exception.getCode();
  }

  public int getReasonCode() {
    return reasonCode;
  }
}
