package com.ibm.ess.api.client.zos.events;

import java.io.UnsupportedEncodingException;

/**
 * A 24-byte event of a z/OS event poll: the machine type (bytes 0-3) and sequence number (4-15)
 * of the box, Cp1047, then the LSS (16) and the device address (17) the event is for.
 */
public class ZOSEventElement {

  public static final int ELEMENT_SIZE = 24;

  private final String essName;
  private final int lss;
  private final int cca;

  public ZOSEventElement(byte[] data, int offset) throws UnsupportedEncodingException {
    String type = new String(data, offset, 4, "Cp1047").replace('\0', ' ').trim();
    String sequence = new String(data, offset + 4, 12, "Cp1047").replace('\0', ' ').trim();
    if (sequence.length() > 5) {
      sequence = sequence.substring(sequence.length() - 5);
    }
    this.essName = type + "." + sequence;
    this.lss = data[offset + 16] & 0xFF;
    this.cca = data[offset + 17] & 0xFF;
  }

  /**
   * @return the machine type and five-digit sequence number joined by a dot, as the discovered
   *         storage system names the box
   */
  public String getESSName() {
    return essName;
  }

  public int getLSS() {
    return lss;
  }

  public int getCCA() {
    return cca;
  }

  public String toString() {
    return "ZOSEventElement[" + essName + ", lss=" + Integer.toHexString(lss) + ", cca=" + Integer.toHexString(cca)
        + "]";
  }
}
