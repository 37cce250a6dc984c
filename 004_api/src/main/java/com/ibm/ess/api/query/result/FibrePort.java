package com.ibm.ess.api.query.result;

import java.io.Serializable;

/**
 * A fibre port of the queried box and the ports of the target box it reaches: a 40-byte entry
 * with the port at bytes 0-1, its status at byte 2, the number of target ports at byte 3 and the
 * target ports from byte 4 (2 bytes each, up to 16).
 */
public class FibrePort implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final int ENTRY_LENGTH = 40;

  private final byte[] data;

  public FibrePort(byte[] data) {
    this.data = data;
  }

  public int getSrcPort() {
    return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
  }

  /**
   * @return 0 when the port can be used
   */
  public int getSrcStatus() {
    return data[2] & 0xFF;
  }

  public int[] getTgtPorts() {
    int[] ports = new int[Math.min(16, data[3] & 0xFF)];
    for (int i = 0; i < ports.length; i++) {
      ports[i] = ((data[4 + 2 * i] & 0xFF) << 8) | (data[5 + 2 * i] & 0xFF);
    }
    return ports;
  }
}
