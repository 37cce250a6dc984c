package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;

/**
 * An ESSNI request that was not authorized by the server.
 */
public class NIUnauthorizedServerExceptionWrapper extends NIExceptionWrapper {

  private static final long serialVersionUID = 1L;

  public NIUnauthorizedServerExceptionWrapper(NIUnauthorizedServerException exception) {
    super(exception);
  }
}
