package com.ibm.ess.api.tools;

/**
 * Works out how often a client must heartbeat the box so that the box does not reach its freeze
 * timeout: a heartbeat is due after half of the freeze timeout, and at least every second.
 */
public final class HeartbeatHelper {

  private HeartbeatHelper() {
  }

  /**
   * @param freezeTimeoutSecs the freeze timeout the box uses for the client
   * @return the seconds after the last heartbeat by which the next one is due
   */
  public static int calcClientHeartbeatSecs(int freezeTimeoutSecs) {
    return Math.max(1, freezeTimeoutSecs / 2);
  }

  /**
   * @param freezeTimeoutSecs the freeze timeout the box uses for the client
   * @return calcClientHeartbeatSecs in milliseconds
   */
  public static int calcClientHeartbeatMs(int freezeTimeoutSecs) {
    return calcClientHeartbeatSecs(freezeTimeoutSecs) * 1000;
  }
}
