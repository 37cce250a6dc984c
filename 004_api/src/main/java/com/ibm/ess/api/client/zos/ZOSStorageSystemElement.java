package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;

/**
 * A 48-byte storage system element of a z/OS discovery (FDSD): the machine type (bytes 0-3),
 * model (4-6), manufacturer (7-9), plant of manufacture (10-11) and sequence number (12-23), all
 * Cp1047; the number of LSSs (24-25) and the offset of their elements in the discovery data
 * (28-31).
 */
public class ZOSStorageSystemElement {

  public static final int ELEMENT_SIZE = 48;
  public static final String EBCDIC_ENCODING = "Cp1047";

  private final byte[] array;
  private ZOSLSSElement[] lssElements = null;

  /**
   * @throws IllegalArgumentException if the element is not 48 bytes
   */
  public ZOSStorageSystemElement(byte[] array) {
    if (array == null || array.length != ELEMENT_SIZE) {
      throw new IllegalArgumentException("Byte array is incorrect; expected: " + ELEMENT_SIZE);
    }
    this.array = array;
  }

  private String text(int start, int length) throws UnsupportedEncodingException {
    return new String(array, start, length, EBCDIC_ENCODING).replace('\0', ' ').trim();
  }

  /**
   * @return the machine type, such as "2107"
   */
  public String getShortenedType() throws UnsupportedEncodingException {
    return text(0, 4);
  }

  public String getModel() throws UnsupportedEncodingException {
    return text(4, 3);
  }

  public String getManufacturer() throws UnsupportedEncodingException {
    return text(7, 3);
  }

  public String getPlantOfManufacture() throws UnsupportedEncodingException {
    return text(10, 2);
  }

  public String getSequenceNumber() throws UnsupportedEncodingException {
    return text(12, 12);
  }

  /**
   * @return the last five characters of the sequence number
   */
  public String getFiveDigitSequenceNumber() throws UnsupportedEncodingException {
    String sequence = getSequenceNumber();
    return sequence.length() <= 5 ? sequence : sequence.substring(sequence.length() - 5);
  }

  /**
   * @return the machine type and the five-digit sequence number joined by a dot, as the box's
   *         ESSConfig names it
   */
  public String getESSName() throws UnsupportedEncodingException {
    return getShortenedType() + "." + getFiveDigitSequenceNumber();
  }

  public int getNumberOfLsses() {
    return ((array[24] & 0xFF) << 8) | (array[25] & 0xFF);
  }

  public int getLssArrayOffset() {
    return ByteArrayConverter.buildByteArrayFromPortionOfByteArray(28, array);
  }

  /**
   * @return the LSS elements read so far, or null
   */
  public ZOSLSSElement[] getLSSElements() {
    return lssElements;
  }

  public void setLSSElements(ZOSLSSElement[] lssElements) {
    this.lssElements = lssElements;
  }

  public String toString() {
    try {
      return "ZOSStorageSystemElement[" + getESSName() + ", model=" + getModel() + ", manufacturer="
          + getManufacturer() + ", lss=" + getNumberOfLsses() + "]";
    } catch (UnsupportedEncodingException e) {
      return "ZOSStorageSystemElement[" + e + "]";
    }
  }
}
