package com.ibm.ess.api.config;

/**
 * Thrown when the configuration of a box cannot be built.
 */
public class ConfigBuildException extends Exception {

  private static final long serialVersionUID = 1L;

  public ConfigBuildException() {
    super();
  }

  public ConfigBuildException(String message) {
    super(message);
  }

  public ConfigBuildException(String message, Throwable cause) {
    super(message, cause);
  }
}
