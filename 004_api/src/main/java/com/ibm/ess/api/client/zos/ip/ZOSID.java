package com.ibm.ess.api.client.zos.ip;

import java.io.Serializable;

/**
 * Identifies a connection to z/OS: the native connection of the z/OS system this program runs on
 * (new ZOSID()), or an IP connection to a z/OS agent named by its unique name. As a string it is
 * "NATIVE" or "IP:" and the unique name, so that "ZOS:" and the string names the server location
 * ("ZOS:NATIVE", "ZOS:IP:7").
 */
public class ZOSID implements Serializable {

  private static final long serialVersionUID = 1L;

  /** The string form of the native connection's ID. */
  public static final String NATIVE_REPRESENTATION = "NATIVE";

  /** What the string form of an IP connection's ID starts with. */
  public static final String IP_REPRESENTATION = "IP";

  /** What the server location of an IP connection starts with. */
  public static final String ZOS_IP_HEADER = "ZOS:" + IP_REPRESENTATION;

  private final String uniqueName;

  /**
   * The ID of the native connection.
   */
  public ZOSID() {
    this.uniqueName = null;
  }

  /**
   * The ID of the IP connection with the unique name.
   */
  public ZOSID(String uniqueName) {
    this.uniqueName = uniqueName;
  }

  /**
   * @return the ID whose getRepresentation is the given string
   */
  public static ZOSID getZOSIDFromString(String representation) {
    if (representation == null || NATIVE_REPRESENTATION.equals(representation)) {
      return new ZOSID();
    }
    if (representation.startsWith(IP_REPRESENTATION + ":")) {
      return new ZOSID(representation.substring(IP_REPRESENTATION.length() + 1));
    }
    return new ZOSID(representation);
  }

  public boolean isNative() {
    return uniqueName == null;
  }

  /**
   * @return the unique name of the IP connection, or null for the native connection
   */
  public String getUniqueName() {
    return uniqueName;
  }

  /**
   * @return "NATIVE" or "IP:" and the unique name
   */
  public String getRepresentation() {
    return isNative() ? NATIVE_REPRESENTATION : IP_REPRESENTATION + ":" + uniqueName;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof ZOSID)) {
      return false;
    }
    ZOSID other = (ZOSID) obj;
    return isNative() ? other.isNative() : uniqueName.equals(other.uniqueName);
  }

  public int hashCode() {
    return isNative() ? 0 : uniqueName.hashCode();
  }

  public String toString() {
    return "ZOSID[" + getRepresentation() + "]";
  }
}
