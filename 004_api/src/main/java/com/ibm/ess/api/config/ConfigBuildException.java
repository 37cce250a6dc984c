package com.ibm.ess.api.config;

/**
 * Thrown when the configuration of a box cannot be built.
 */
public class ConfigBuildException extends Exception {

  private static final long serialVersionUID = 1L;

  private boolean authError = false;

  public ConfigBuildException() {
    super();
  }

  public ConfigBuildException(String message) {
    super(message);
  }

  public ConfigBuildException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Marks the failure as one of authentication or authorization.
   *
   * @return this exception
   */
  public ConfigBuildException setAuthenticationError(boolean authError) {
    this.authError = authError;
    return this;
  }

  public boolean isAuthError() {
    return authError;
  }
}
