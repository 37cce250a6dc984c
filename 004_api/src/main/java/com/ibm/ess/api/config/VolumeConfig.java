/*
 * Holds the configuration of one volume and links it back to its LSSConfig. Every field is fixed
 * at construction except the alias flag, which setAlias can change later. ConfigBuilder decodes
 * the VOLUME_FLAG_* bits into the boolean arguments. LSSConfig.setVolume keys each volume by its
 * number and takes the type of its first volume as the LSS device type. isDeviceTypeFixedBlock is
 * the test LSSConfig.getCcwLssDeviceType uses to choose between fixed block and count key data.
 */
package com.ibm.ess.api.config;

import java.io.Serializable;

/**
 * The configuration of one volume of an LSS. Its type is 30 (3380) or 31 (3390) for count key
 * data, 32 (512-byte blocks) or 33 (520-byte blocks) for fixed block, and 25 when unknown.
 */
public class VolumeConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final int TYPE_3380 = 30;
  public static final int TYPE_3390 = 31;
  public static final int TYPE_FB_512 = 32;
  public static final int TYPE_FB_520 = 33;

  private final LSSConfig lss;
  private final int volumeNumber;
  private final String serialNumber;
  private final String label;
  private final int type;
  private final long capacity;
  /**
   * Alias is the only mutable field, so after setAlias it can differ from what the storage
   * reported, while aliasSetFromStorage keeps its constructor value.
   */
  private boolean alias;
  /**
   * ConfigBuilder always passes true here, because its volumes come straight from the box's
   * configuration data.
   */
  private final boolean aliasSetFromStorage;
  private final boolean trackSpaceEfficient;
  private final boolean extentSpaceEfficient;
  private final boolean zAttached;
  private final String manufacturer;

  public VolumeConfig(LSSConfig lss, int volumeNumber, String serialNumber, String label, int type, long capacity,
      boolean alias, boolean aliasSetFromStorage, boolean trackSpaceEfficient, boolean extentSpaceEfficient,
      boolean zAttached, String manufacturer) {
    this.lss = lss;
    this.volumeNumber = volumeNumber;
    this.serialNumber = serialNumber;
    this.label = label;
    this.type = type;
    this.capacity = capacity;
    this.alias = alias;
    this.aliasSetFromStorage = aliasSetFromStorage;
    this.trackSpaceEfficient = trackSpaceEfficient;
    this.extentSpaceEfficient = extentSpaceEfficient;
    this.zAttached = zAttached;
    this.manufacturer = manufacturer;
  }

  /**
   * @return true for the fixed block types 32 and 33
   */
  public static boolean isDeviceTypeFixedBlock(int deviceType) {
    // Only types 32 and 33 count as fixed block; 30, 31 and the unknown type 25 all return false.
    // For example, type 31 gives false, and LSSConfig then maps it to DEVICE_TYPE_CKD.
    return deviceType == TYPE_FB_512 || deviceType == TYPE_FB_520;
  }

  public LSSConfig getLss() {
    return lss;
  }

  /**
   * This number is the key in the LSS's volume map, so a later volume with the same number
   * replaces the earlier one.
   */
  public int getVolumeNumber() {
    return volumeNumber;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public String getLabel() {
    return label;
  }

  public int getType() {
    return type;
  }

  public long getCapacity() {
    return capacity;
  }

  public boolean isAlias() {
    return alias;
  }

  public void setAlias(boolean alias) {
    this.alias = alias;
  }

  /**
   * @return true if the storage itself said whether the volume is an alias
   */
  public boolean isAliasSetFromStorage() {
    return aliasSetFromStorage;
  }

  public boolean isTrackSpaceEfficient() {
    return trackSpaceEfficient;
  }

  public boolean isExtentSpaceEfficient() {
    return extentSpaceEfficient;
  }

  public boolean isZAttached() {
    return zAttached;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  /**
   * The device address is printed in hex, so volume 31 prints as "Volume 1f[...]", and the alias
   * marker appears only while alias is true.
   */
  public String toString() {
    return "Volume " + Integer.toHexString(volumeNumber) + "[" + label + ", type=" + type + ", capacity=" + capacity
        + (alias ? ", alias" : "") + "]";
  }
}
