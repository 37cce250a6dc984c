package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.exception.NIServerException;

/**
 * Turns a failure of the ESSNI client into the insert of a message.
 */
final class ESSNIErrorCodes {

  private ESSNIErrorCodes() {
  }

  /**
   * @return the ESSNI code (in hex) and message of an ESSNI exception, or the text of any other
   */
  static String getESSNIInsertForException(Throwable exception) {
    if (exception instanceof NIServerException) {
      NIServerException niException = (NIServerException) exception;
      return "0x" + Integer.toHexString(niException.getCode())
          + (niException.getMessage() == null ? "" : ": " + niException.getMessage());
    }
    return String.valueOf(exception);
  }
}
