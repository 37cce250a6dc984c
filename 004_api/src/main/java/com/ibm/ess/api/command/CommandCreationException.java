package com.ibm.ess.api.command;

/**
 * Thrown when a CCW cannot be built from the given parameters.
 */
public class CommandCreationException extends Exception {

  private static final long serialVersionUID = 1L;

  public CommandCreationException() {
    super();
  }

  public CommandCreationException(String message) {
    super(message);
  }

  public CommandCreationException(String message, Throwable cause) {
    super(message, cause);
  }
}
