package com.ibm.ess.api.client;

import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.Serializable;

/**
 * The result of a CCW: its return code and the response bytes. A command that failed for some of
 * its volumes answers with 256 blocks of 32 sense bytes, one per device address; any other failed
 * CCW answers with the sense of its one device at the start of the response.
 */
public class CCWReturn implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Bytes of sense data per device. */
  public static final int SENSE_BYTES_PER_DEVICE = 32;

  /** Number of device addresses in an LSS, and so of sense blocks in a command response. */
  public static final int DEVICES_PER_LSS = 256;

  private int returnCode;
  private byte[] responseData;

  public CCWReturn(int returnCode, byte[] responseData) {
    this.returnCode = returnCode;
    this.responseData = responseData;
  }

  public int getReturnCode() {
    return returnCode;
  }

  public void setReturnCode(int returnCode) {
    this.returnCode = returnCode;
  }

  public byte[] getResponseData() {
    return responseData;
  }

  public void setResponseData(byte[] responseData) {
    this.responseData = responseData;
  }

  /**
   * @return the 32 sense bytes for the device address, or null when the CCW succeeded or returned
   *         no sense
   */
  public byte[] getSenseData(int deviceAddress) {
    if (returnCode == 0 || responseData == null || responseData.length < SENSE_BYTES_PER_DEVICE) {
      return null;
    }
    int start = 0;
    if (responseData.length == DEVICES_PER_LSS * SENSE_BYTES_PER_DEVICE) {
      start = (deviceAddress & 0xFF) * SENSE_BYTES_PER_DEVICE;
    }
    byte[] sense = new byte[SENSE_BYTES_PER_DEVICE];
    System.arraycopy(responseData, start, sense, 0, SENSE_BYTES_PER_DEVICE);
    return sense;
  }

  /**
   * @return the sense of the device address as a string, or null if there is none
   */
  public String getSenseDataString(int deviceAddress) {
    return ByteArrayConverter.buildSenseDataString(getSenseData(deviceAddress));
  }

  /**
   * @return true if the CCW succeeded for the device address: the return code is 0 or the device
   *         has no (or all-zero) sense
   */
  public boolean volumeSuccessful(int deviceAddress) {
    byte[] sense = getSenseData(deviceAddress);
    if (sense == null) {
      return true;
    }
    for (int i = 0; i < sense.length; i++) {
      if (sense[i] != 0) {
        return false;
      }
    }
    return true;
  }

  public static String buildSenseDataString(int[] senseData) {
    return ByteArrayConverter.buildSenseDataString(senseData);
  }

  public String toString() {
    return getClass().getSimpleName() + "[returnCode=" + returnCode + ", responseBytes="
        + (responseData == null ? 0 : responseData.length) + "]";
  }
}
