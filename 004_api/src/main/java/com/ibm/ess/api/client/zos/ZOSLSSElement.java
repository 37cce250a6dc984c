package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;

/**
 * A 48-byte LSS element of a z/OS discovery (FDSD): the LSS number (byte 0), the SSID (2-3), the
 * number of volumes (4-5), the offset of their elements in the discovery data (8-11) and the
 * sequence number of the box (12-23, Cp1047).
 */
public class ZOSLSSElement {

  public static final int ELEMENT_SIZE = 48;

  private final byte[] array;
  private ZOSVolumeElement[] volumeElements = null;

  /**
   * @throws IllegalArgumentException if the element is not 48 bytes
   */
  public ZOSLSSElement(byte[] array) {
    if (array == null || array.length != ELEMENT_SIZE) {
      throw new IllegalArgumentException("Byte array is incorrect; expected: " + ELEMENT_SIZE);
    }
    this.array = array;
  }

  public int getLSS() {
    return array[0] & 0xFF;
  }

  public int getSSID() {
    return ((array[2] & 0xFF) << 8) | (array[3] & 0xFF);
  }

  public int getNumberOfVolumes() {
    return ((array[4] & 0xFF) << 8) | (array[5] & 0xFF);
  }

  public int getVolumeArrayOffset() {
    return ByteArrayConverter.buildByteArrayFromPortionOfByteArray(8, array);
  }

  public String getSequenceNumber() throws UnsupportedEncodingException {
    return new String(array, 12, 12, ZOSStorageSystemElement.EBCDIC_ENCODING).replace('\0', ' ').trim();
  }

  /**
   * @return the volume elements read so far, or null
   */
  public ZOSVolumeElement[] getVolumeElements() {
    return volumeElements;
  }

  public void setVolumeElements(ZOSVolumeElement[] volumeElements) {
    this.volumeElements = volumeElements;
  }

  /**
   * @return the LSS of the box, without volumes
   */
  public LSSConfig toLSSConfig(ESSConfig essConfig) {
    return new LSSConfig(essConfig, getLSS(), getSSID(), 0);
  }

  public String toString() {
    return "ZOSLSSElement[lss=" + Integer.toHexString(getLSS()) + ", ssid=" + Integer.toHexString(getSSID())
        + ", volumes=" + getNumberOfVolumes() + "]";
  }
}
