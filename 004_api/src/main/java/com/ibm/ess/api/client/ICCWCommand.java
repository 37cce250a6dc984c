package com.ibm.ess.api.client;

/**
 * Runs CCWs on a box.
 */
public interface ICCWCommand {

  /**
   * Runs the CCW on the cluster that owns its LSS.
   */
  CCWReturn invokeCommand(CCWBuffer ccwCommand);

  /**
   * Runs the CCWs of one LSS together.
   */
  CCWReturn[] invokeCommand(int lss, CCWBuffer[] ccwCommand);
}
