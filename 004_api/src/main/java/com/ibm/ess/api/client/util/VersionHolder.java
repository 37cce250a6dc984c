package com.ibm.ess.api.client.util;

/**
 * Holds the version of the program, which it sets at start and which the API sends when it
 * connects to an HMC.
 */
public final class VersionHolder {

  private static volatile String version = null;

  private VersionHolder() {
  }

  public static String getVersion() {
    return version;
  }

  public static void setVersion(String newVersion) {
    version = newVersion;
  }
}
