package com.ibm.ess.api.client;

/**
 * Thrown when a client for a box or a z/OS connection cannot be created from the given parameters.
 */
public class ClientCreationException extends Exception {

  private static final long serialVersionUID = 1L;

  public ClientCreationException() {
    super();
  }

  public ClientCreationException(String message) {
    super(message);
  }

  public ClientCreationException(String message, Throwable cause) {
    super(message, cause);
  }
}
