/*
 * Identifies a box inside events and never changes once built; toString joins type and sequence
 * with a dot and adds the WWNN in hex, as "2107.75ABC01(5005)".
 */
package com.ibm.ess.api.config.ext;

import java.io.Serializable;

/**
 * Names a box in an event: its type, its sequence (serial) and its WWNN.
 */
public class EssInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String essType;
  private final String essSequence;
  private final long wwnn;

  public EssInfo(String essType, String essSequence, long wwnn) {
    this.essType = essType;
    this.essSequence = essSequence;
    this.wwnn = wwnn;
  }

  public String getEssType() {
    return essType;
  }

  public String getEssSequence() {
    return essSequence;
  }

  public long getWWNN() {
    return wwnn;
  }

  public String toString() {
    return essType + "." + essSequence + "(" + Long.toHexString(wwnn) + ")";
  }
}
