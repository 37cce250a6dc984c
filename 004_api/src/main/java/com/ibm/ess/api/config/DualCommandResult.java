package com.ibm.ess.api.config;

import com.ibm.ess.api.client.CCWReturn;

import java.io.Serializable;

/**
 * The result of a CCW sent to both clusters: the return code of each cluster, an overall return
 * code, and the CCW results (cluster 0 first).
 */
public class DualCommandResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int returnCode;
  private final int returnCodeCluster0;
  private final int returnCodeCluster1;
  private final CCWReturn[] ccwResult;

  public DualCommandResult(int returnCode, int returnCodeCluster0, int returnCodeCluster1, CCWReturn[] ccwResult) {
    this.returnCode = returnCode;
    this.returnCodeCluster0 = returnCodeCluster0;
    this.returnCodeCluster1 = returnCodeCluster1;
    this.ccwResult = ccwResult;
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

  public CCWReturn[] getCcwResult() {
    return ccwResult;
  }

  public String toString() {
    return "DualCommandResult[rc=" + returnCode + ", rc0=" + returnCodeCluster0 + ", rc1=" + returnCodeCluster1 + "]";
  }
}
