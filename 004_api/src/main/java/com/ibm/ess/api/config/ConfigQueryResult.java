package com.ibm.ess.api.config;

import java.io.Serializable;

/**
 * The configuration of a box as both clusters reported it, with the return code of each cluster;
 * the overall return code is 0 only if both succeeded.
 */
public class ConfigQueryResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private final ESSConfig essConfig;
  private final int returnCode;
  private final int returnCodeCluster0;
  private final int returnCodeCluster1;

  public ConfigQueryResult(ESSConfig essConfig, int returnCode, int returnCodeCluster0, int returnCodeCluster1) {
    this.essConfig = essConfig;
    this.returnCode = returnCode;
    this.returnCodeCluster0 = returnCodeCluster0;
    this.returnCodeCluster1 = returnCodeCluster1;
  }

  /**
   * @return the configuration, or null if no cluster delivered one
   */
  public ESSConfig getEssConfig() {
    return essConfig;
  }

  public int getReturnCode() {
    return returnCode;
  }

  public int getReturnCodeCluster0() {
    return returnCodeCluster0;
  }

  public int getReturnCodeCluster1() {
    return returnCodeCluster1;
  }

  public String toString() {
    return "ConfigQueryResult[rc=" + returnCode + ", rc0=" + returnCodeCluster0 + ", rc1=" + returnCodeCluster1 + ", "
        + essConfig + "]";
  }
}
