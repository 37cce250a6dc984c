package com.ibm.ess.api.events;

import com.ibm.ess.api.config.ext.EssInfo;
import com.ibm.ess.api.tools.ByteFunctions;

/**
 * A change of the members of a PPRC session on one LSS (bulk entry 66). Its event type is the
 * session event type; the volume bitmap has one bit per device address, bit 0 of byte 0 being
 * address 0.
 */
public class SessionEvent extends Event {

  private static final long serialVersionUID = 1L;

  private final int sessionNumber;
  private final int sessionType;
  private final EssInfo sessionEss;
  private final int lssNumber;
  private final int ssid;
  private final byte[] volumeBitmap;

  public SessionEvent(int sessionEventType, int sessionNumber, int sessionType, EssInfo sessionEss, int lssNumber,
      int ssid, byte[] volumeBitmap) {
    super(sessionEventType, volumeBitmap);
    this.sessionNumber = sessionNumber;
    this.sessionType = sessionType;
    this.sessionEss = sessionEss;
    this.lssNumber = lssNumber;
    this.ssid = ssid;
    this.volumeBitmap = volumeBitmap;
  }

  public int getSessionNumber() {
    return sessionNumber;
  }

  public int getSessionType() {
    return sessionType;
  }

  public EssInfo getSessionEss() {
    return sessionEss;
  }

  public int getLssNumber() {
    return lssNumber;
  }

  public int getSsid() {
    return ssid;
  }

  /**
   * @return the device addresses whose bit is set in the volume bitmap, in ascending order
   */
  public int[] buildChangedVolumeArray() {
    int count = 0;
    for (int i = 0; i < volumeBitmap.length * 8; i++) {
      if (ByteFunctions.checkBitValue(volumeBitmap[i / 8], i % 8)) {
        count++;
      }
    }
    int[] volumes = new int[count];
    int next = 0;
    for (int i = 0; i < volumeBitmap.length * 8; i++) {
      if (ByteFunctions.checkBitValue(volumeBitmap[i / 8], i % 8)) {
        volumes[next++] = i;
      }
    }
    return volumes;
  }

  public String toString() {
    return "SessionEvent[type=" + getEventType() + ", session=" + sessionNumber + ", " + sessionEss + ", lss="
        + Integer.toHexString(lssNumber) + "]";
  }
}
