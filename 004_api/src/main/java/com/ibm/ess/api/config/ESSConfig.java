package com.ibm.ess.api.config;

import java.io.Serializable;
import java.util.Collection;
import java.util.TreeMap;

/**
 * The configuration of a box: its identity and its LSSs, each with its volumes. Its name is the
 * machine type and the sequence number joined by a dot, as in "2107.75ABC01".
 */
public class ESSConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Configuration type of a box read through its own CCW server or an HMC. */
  public static final String CONFIG_TYPE_ESS = "CONFIG_TYPE_ESS";

  /** Manufacturer assumed when none is given. */
  public static final String MANUFACTURER_IBM = "IBM";

  private final String sequenceNumber;
  private final long machineWWNN;
  private final String machineType;
  private final String machineModel;
  private final int configurationVersion;
  private final String configurationType;
  private final String manufacturer;
  private final String manufacturePlant;
  private final TreeMap<Integer, LSSConfig> lssConfigs = new TreeMap<Integer, LSSConfig>();

  public ESSConfig(String sequenceNumber, long machineWWNN, String machineType, String machineModel,
      int configurationVersion, String manufacturePlant) {
    this(sequenceNumber, machineWWNN, machineType, machineModel, configurationVersion, CONFIG_TYPE_ESS,
        MANUFACTURER_IBM, manufacturePlant);
  }

  public ESSConfig(String sequenceNumber, long machineWWNN, String machineType, String machineModel,
      int configurationVersion, String configurationType, String manufacturer, String manufacturePlant) {
    this.sequenceNumber = sequenceNumber;
    this.machineWWNN = machineWWNN;
    this.machineType = machineType;
    this.machineModel = machineModel;
    this.configurationVersion = configurationVersion;
    this.configurationType = configurationType;
    this.manufacturer = manufacturer;
    this.manufacturePlant = manufacturePlant;
  }

  /**
   * @return the machine type and sequence number joined by a dot
   */
  public String getEssName() {
    return machineType + "." + sequenceNumber;
  }

  public String getSequenceNumber() {
    return sequenceNumber;
  }

  public long getMachineWWNN() {
    return machineWWNN;
  }

  public String getMachineType() {
    return machineType;
  }

  public String getMachineModel() {
    return machineModel;
  }

  /**
   * @return the version of the configuration data; from 2 on the volume types are 30 to 33
   */
  public int getConfigurationVersion() {
    return configurationVersion;
  }

  public String getConfigurationType() {
    return configurationType;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public String getManufacturePlant() {
    return manufacturePlant;
  }

  /**
   * Adds the LSS, replacing one with the same number.
   */
  public synchronized void setLss(LSSConfig lss) {
    lssConfigs.put(Integer.valueOf(lss.getLssNumber()), lss);
  }

  /**
   * @return the LSS with the number, or null
   */
  public synchronized LSSConfig getLss(int lssNumber) {
    return lssConfigs.get(Integer.valueOf(lssNumber));
  }

  public synchronized boolean containsLss(int lssNumber) {
    return lssConfigs.containsKey(Integer.valueOf(lssNumber));
  }

  /**
   * @return the LSSs in ascending order of their numbers
   */
  public synchronized Collection<LSSConfig> getAllLssConfigs() {
    return new java.util.ArrayList<LSSConfig>(lssConfigs.values());
  }

  public String toString() {
    return getEssName() + "[model=" + machineModel + ", wwnn=" + Long.toHexString(machineWWNN) + ", version="
        + configurationVersion + ", lss=" + lssConfigs.size() + "]";
  }
}
