package com.ibm.ess.api.client;

/**
 * Thrown when the two clusters given for a box belong to different boxes.
 */
public class ClusterMismatchException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final String cluster0EssName;
  private final String cluster1EssName;

  public ClusterMismatchException(String message, String cluster0EssName, String cluster1EssName) {
    super(message);
    this.cluster0EssName = cluster0EssName;
    this.cluster1EssName = cluster1EssName;
  }

  public String getCluster0EssName() {
    return cluster0EssName;
  }

  public String getCluster1EssName() {
    return cluster1EssName;
  }
}
