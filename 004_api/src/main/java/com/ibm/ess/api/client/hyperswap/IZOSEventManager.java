package com.ibm.ess.api.client.hyperswap;

/**
 * A HyperSwap manager that also handles the suspend events z/OS reports for its sessions.
 */
public interface IZOSEventManager {

  void processSuspendEvent(String sessionName, ZOSHyperswapResponsePacket hsrp, String sequenceName);
}
