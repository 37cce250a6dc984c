package com.ibm.ess.api.client.zos.ip;

/**
 * Told when the state of a z/OS connection changes.
 */
public interface ConnectionStatusListener {

  void connectionStatusChanged(ConnectionErrorReason reason);

  /**
   * Logs the change for the user; called after connectionStatusChanged when the change is worth a
   * message.
   */
  void logConnectionStatusChanged(ConnectionErrorReason reason);
}
