package com.ibm.ess.api.client;

/**
 * Thrown when the server does not support the connection the client asks for.
 */
public class ServerUnsupportedException extends Exception {

  private static final long serialVersionUID = 1L;

  public ServerUnsupportedException() {
    super();
  }

  public ServerUnsupportedException(String message) {
    super(message);
  }

  public ServerUnsupportedException(String message, Throwable cause) {
    super(message, cause);
  }
}
