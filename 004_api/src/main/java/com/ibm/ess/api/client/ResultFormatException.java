package com.ibm.ess.api.client;

/**
 * Thrown when the response data of a CCW is not in the layout its result expects.
 */
public class ResultFormatException extends Exception {

  private static final long serialVersionUID = 1L;

  public ResultFormatException() {
    super();
  }

  public ResultFormatException(String message) {
    super(message);
  }

  public ResultFormatException(String message, Throwable cause) {
    super(message, cause);
  }
}
