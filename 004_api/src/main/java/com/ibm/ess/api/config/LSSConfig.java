package com.ibm.ess.api.config;

import com.ibm.ess.api.client.CCWBuffer;

import java.io.Serializable;
import java.util.Collection;
import java.util.TreeMap;

/**
 * The configuration of one LSS of a box: its number, SSID and device type, and its volumes.
 */
public class LSSConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Device type of an LSS whose volumes are not yet known. */
  public static final int DEVICE_TYPE_UNKNOWN = 25;

  private final ESSConfig essConfig;
  private final int lssNumber;
  private int ssid;
  private final int lssRank;
  private int deviceType = DEVICE_TYPE_UNKNOWN;
  private final TreeMap<Integer, VolumeConfig> volumes = new TreeMap<Integer, VolumeConfig>();

  public LSSConfig(ESSConfig essConfig, int lssNumber, int ssid, int lssRank) {
    this.essConfig = essConfig;
    this.lssNumber = lssNumber;
    this.ssid = ssid;
    this.lssRank = lssRank;
  }

  /**
   * @param volumeDeviceType the device type of a volume (30 to 33)
   * @return CCWBuffer.DEVICE_TYPE_FB (2) for a fixed block volume, else CCWBuffer.DEVICE_TYPE_CKD (1)
   */
  public static int getCcwLssDeviceType(int volumeDeviceType) {
    return VolumeConfig.isDeviceTypeFixedBlock(volumeDeviceType) ? CCWBuffer.DEVICE_TYPE_FB : CCWBuffer.DEVICE_TYPE_CKD;
  }

  public ESSConfig getEssConfig() {
    return essConfig;
  }

  public int getLssNumber() {
    return lssNumber;
  }

  public int getSSID() {
    return ssid;
  }

  public void setSSID(int ssid) {
    this.ssid = ssid;
  }

  public int getLssRank() {
    return lssRank;
  }

  public int getDeviceType() {
    return deviceType;
  }

  public void setDeviceType(int deviceType) {
    this.deviceType = deviceType;
  }

  public String getManufacturer() {
    return essConfig != null ? essConfig.getManufacturer() : ESSConfig.MANUFACTURER_IBM;
  }

  /**
   * Adds the volume, replacing one with the same number; the LSS takes the device type of its
   * first volume.
   */
  public synchronized void setVolume(VolumeConfig volume) {
    if (volumes.isEmpty()) {
      deviceType = volume.getType();
    }
    volumes.put(Integer.valueOf(volume.getVolumeNumber()), volume);
  }

  /**
   * @return the volume with the device address, or null
   */
  public synchronized VolumeConfig getVolume(int volumeNumber) {
    return volumes.get(Integer.valueOf(volumeNumber));
  }

  /**
   * @return the volumes in ascending order of their device addresses
   */
  public synchronized Collection<VolumeConfig> getAllVolumeConfigs() {
    return new java.util.ArrayList<VolumeConfig>(volumes.values());
  }

  /**
   * @return the lowest device address of the LSS, or -1 if it has no volumes
   */
  public synchronized int getFirstVolumeNumber() {
    return volumes.isEmpty() ? -1 : volumes.firstKey().intValue();
  }

  public String toString() {
    return "LSS " + Integer.toHexString(lssNumber) + "[ssid=" + Integer.toHexString(ssid) + ", type=" + deviceType
        + ", volumes=" + volumes.size() + "]";
  }
}
