package com.ibm.ess.api.client;

import com.ibm.ess.api.client.zos.ip.ZOSID;

/**
 * The connection state of a box reached through a z/OS connection. It opens no connection of its
 * own: the CCWs go through the z/OS connection named by the ZOSID, and the ZOSAPIClient sets the
 * state of both clusters from that connection's state.
 */
public class ZOSCCWSocketConnectionMonitor extends SocketConnectionMonitor {

  private final ZOSID zosId;

  ZOSCCWSocketConnectionMonitor(String serverHostname, boolean useEncryption, boolean useAuthentication,
      SocketCommunicationHandler communicationHandler, EventHandler eventHandler, boolean testConnectionMode,
      boolean isSequenceNumberNeeded, String uniqueName, int essniQueueSize, ZOSID zosId)
      throws ClientCreationException {
    super(serverHostname, ZOSAPIClient.ZOS_CLIENT_SERVER_PORT_IDENTIFIER, String.valueOf(uniqueName),
        zosId == null ? "" : zosId.getRepresentation(), useEncryption, useAuthentication, communicationHandler,
        eventHandler, testConnectionMode, isSequenceNumberNeeded, essniQueueSize);
    this.zosId = zosId;
  }

  public ZOSID getZOSID() {
    return zosId;
  }

  /**
   * No connection timer: there is no connection to time.
   */
  @Override
  protected ConnectionTimer createConnectionTimer() {
    return null;
  }

  /**
   * No connection thread: the z/OS connection is kept by its own monitor.
   */
  @Override
  protected ConnectionMonitor createConnectionMonitor(SocketConnectionMonitor monitor) {
    return null;
  }
}
