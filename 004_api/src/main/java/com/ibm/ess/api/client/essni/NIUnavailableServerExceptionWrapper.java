package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;

/**
 * An ESSNI request that could not reach the server.
 */
public class NIUnavailableServerExceptionWrapper extends NIExceptionWrapper {

  private static final long serialVersionUID = 1L;

  public NIUnavailableServerExceptionWrapper(NIUnavailableServerException exception) {
    super(exception);
  }
}
