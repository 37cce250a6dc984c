/*
 * Identifies an LSS inside events and never changes once built; toString appends the LSS number
 * and SSID in hex to its box's text, so LSS 16 with SSID 0x1234 ends in ":10(1234)".
 */
package com.ibm.ess.api.config.ext;

import java.io.Serializable;

/**
 * Names an LSS in an event: its box, its number and its SSID.
 */
public class LssInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private final EssInfo ess;
  private final int lssNumber;
  private final int ssid;

  public LssInfo(EssInfo ess, int lssNumber, int ssid) {
    this.ess = ess;
    this.lssNumber = lssNumber;
    this.ssid = ssid;
  }

  public EssInfo getEss() {
    return ess;
  }

  public int getLssNumber() {
    return lssNumber;
  }

  public int getSsid() {
    return ssid;
  }

  public String toString() {
    return ess + ":" + Integer.toHexString(lssNumber) + "(" + Integer.toHexString(ssid) + ")";
  }
}
