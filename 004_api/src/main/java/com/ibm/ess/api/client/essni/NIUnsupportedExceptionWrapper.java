package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.exception.NIUnsupportedException;

/**
 * An ESSNI request that asked for what the server does not support.
 */
public class NIUnsupportedExceptionWrapper extends NIExceptionWrapper {

  private static final long serialVersionUID = 1L;

  public NIUnsupportedExceptionWrapper(NIUnsupportedException exception) {
    super(exception);
  }
}
