package com.ibm.ess.api.config.ext;

import java.io.Serializable;

/**
 * Names a volume in an event: its LSS and its device address in the LSS.
 */
public class VolumeInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private final LssInfo lss;
  private final int volumeNumber;

  public VolumeInfo(LssInfo lss, int volumeNumber) {
    this.lss = lss;
    this.volumeNumber = volumeNumber;
  }

  public LssInfo getLss() {
    return lss;
  }

  public int getVolumeNumber() {
    return volumeNumber;
  }

  public String toString() {
    return lss + ":" + Integer.toHexString(volumeNumber);
  }
}
