package com.ibm.ess.api.sense;

/**
 * Thrown when sense data is not in the control unit sense format.
 */
public class UnknownSenseFormatException extends Exception {

  private static final long serialVersionUID = 1L;

  public UnknownSenseFormatException(String message) {
    super(message);
  }
}
