package com.ibm.ess.api.client;

/**
 * Tracks one command sent to the server: its ID, and the return code and response data once the
 * response has arrived. The sender waits on it until the response completes it.
 */
public class CommandInformation {

  private final int commandID;
  private int returnCode = -1;
  private byte[] responseData = new byte[0];
  private boolean commandCompleted = false;

  public CommandInformation(SocketCommunicationHandler.ClientCommandIDGenerator generator) {
    this.commandID = generator.nextClientCommandID();
  }

  public int getCommandID() {
    return commandID;
  }

  /**
   * Completes the command and wakes the waiting sender. Only the first result counts.
   */
  public synchronized void setResultData(int returnCode, byte[] responseData) {
    if (commandCompleted) {
      return;
    }
    this.returnCode = returnCode;
    this.responseData = responseData != null ? responseData : new byte[0];
    this.commandCompleted = true;
    notifyAll();
  }

  public synchronized boolean isCommandCompleted() {
    return commandCompleted;
  }

  public synchronized int getReturnCode() {
    return returnCode;
  }

  public synchronized byte[] getResponseData() {
    return responseData;
  }

  /**
   * Waits until the command is completed or the time has passed.
   */
  public synchronized void callWait(int waitTimeMs) {
    long end = System.currentTimeMillis() + waitTimeMs;
    long left = waitTimeMs;
    while (!commandCompleted && left > 0) {
      try {
        wait(left);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return;
      }
      left = end - System.currentTimeMillis();
    }
  }
}
