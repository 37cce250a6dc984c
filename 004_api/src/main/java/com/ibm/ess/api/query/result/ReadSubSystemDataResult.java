package com.ibm.ess.api.query.result;

import com.ibm.ess.api.client.CCWReturn;

/**
 * The result of a read subsystem data (query) CCW: its return code and the data read.
 */
public abstract class ReadSubSystemDataResult extends CCWReturn {

  private static final long serialVersionUID = 1L;

  /**
   * For results that set their response data themselves.
   */
  protected ReadSubSystemDataResult(int returnCode) {
    super(returnCode, new byte[0]);
  }

  protected ReadSubSystemDataResult(int returnCode, byte[] responseData) {
    super(returnCode, responseData != null ? responseData : new byte[0]);
  }

  /**
   * Turns a box name as a CCW carries it (10 characters, filled with leading zeros) back into the
   * box's sequence number: surrounding blanks and nulls and the leading zeros are dropped.
   */
  protected static String formatESSName(String boxName) {
    if (boxName == null) {
      return null;
    }
    String name = boxName.replace('\0', ' ').trim();
    int start = 0;
    while (start < name.length() - 1 && name.charAt(start) == '0') {
      start++;
    }
    return name.substring(start);
  }
}
