package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.exception.NIServerException;

/**
 * An ESSNI request that failed on the server.
 */
public class NIServerExceptionWrapper extends NIExceptionWrapper {

  private static final long serialVersionUID = 1L;

  public NIServerExceptionWrapper(NIServerException exception) {
    super(exception);
  }
}
