package com.ibm.ess.api.tools.io;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Thrown when a commit of the written commands fails; names the commands that were not sent and
 * the return code to complete them with.
 */
public class CommitIOException extends IOException {

  private static final long serialVersionUID = 1L;

  private final int returnCode;
  private final ArrayList<Integer> failedCommandIDs;

  public CommitIOException(String message, int returnCode, ArrayList<Integer> failedCommandIDs) {
    super(message);
    this.returnCode = returnCode;
    this.failedCommandIDs = failedCommandIDs != null ? failedCommandIDs : new ArrayList<Integer>();
  }

  public int getReturnCode() {
    return returnCode;
  }

  /**
   * @return the IDs (Integer) of the commands that failed
   */
  public ArrayList<Integer> getFailedCommandIDs() {
    return failedCommandIDs;
  }
}
