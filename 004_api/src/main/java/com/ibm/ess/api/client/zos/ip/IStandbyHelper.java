package com.ibm.ess.api.client.zos.ip;

/**
 * Tells whether this server is the standby of a pair of servers; a standby keeps its z/OS
 * connections waiting.
 */
public interface IStandbyHelper {

  boolean isServerStandby();
}
