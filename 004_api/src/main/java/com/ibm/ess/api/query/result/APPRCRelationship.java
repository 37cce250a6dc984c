package com.ibm.ess.api.query.result;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * A PPRC relationship as a query reports it, a 64-byte entry:
 * <ul>
 * <li>byte 0 primary LSS, byte 1 primary device address, bytes 2-11 primary box (cp037), 12-13
 * primary SSID;</li>
 * <li>byte 16 secondary LSS, byte 17 secondary device address, bytes 18-27 secondary box, 28-29
 * secondary SSID;</li>
 * <li>byte 32 copy state, byte 33 PPRC volume state, byte 34 flags (bit 0: the secondary is the
 * addressed volume);</li>
 * <li>bytes 36-43 out of sync tracks, bytes 44-51 tracks on the volume (8 bytes each).</li>
 * </ul>
 */
public abstract class APPRCRelationship implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Length of an entry. */
  public static final int ENTRY_LENGTH = 64;

  private final byte[] data;

  protected APPRCRelationship(byte[] data) {
    this.data = data;
  }

  private String boxName(int start) {
    try {
      return ReadSubSystemDataResult.formatESSName(new String(data, start, 10, "cp037"));
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  private int twoBytes(int start) {
    return ((data[start] & 0xFF) << 8) | (data[start + 1] & 0xFF);
  }

  private long eightBytes(int start) {
    long value = 0;
    for (int i = 0; i < 8; i++) {
      value = (value << 8) | (data[start + i] & 0xFF);
    }
    return value;
  }

  public int getPrimaryLSS() {
    return data[0] & 0xFF;
  }

  public int getPrimaryVolume() {
    return data[1] & 0xFF;
  }

  public String getPrimaryCUSequenceNumber() {
    return boxName(2);
  }

  public int getPrimarySSID() {
    return twoBytes(12);
  }

  public int getSecondaryLSS() {
    return data[16] & 0xFF;
  }

  public int getSecondaryVolume() {
    return data[17] & 0xFF;
  }

  public String getSecondaryCUSequenceNumber() {
    return boxName(18);
  }

  public int getSecondarySSID() {
    return twoBytes(28);
  }

  public int getCopyState() {
    return data[32] & 0xFF;
  }

  public int getPPRCVolumeState() {
    return data[33] & 0xFF;
  }

  public boolean isPrimaryVolumeAddressed() {
    return (data[34] & 0x80) == 0;
  }

  public long getOutofSyncTracks() {
    return eightBytes(36);
  }

  public long getNumberTracksOnVolume() {
    return eightBytes(44);
  }

  public String toString() {
    return getPrimaryCUSequenceNumber() + ":" + Integer.toHexString(getPrimaryLSS()) + ":"
        + Integer.toHexString(getPrimaryVolume()) + " -> " + getSecondaryCUSequenceNumber() + ":"
        + Integer.toHexString(getSecondaryLSS()) + ":" + Integer.toHexString(getSecondaryVolume()) + " state="
        + getCopyState();
  }
}
