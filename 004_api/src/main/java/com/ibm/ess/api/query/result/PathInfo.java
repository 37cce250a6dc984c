package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * The PPRC paths from the queried LSS to one target LSS, as an 80-byte block of a path query:
 * <ul>
 * <li>byte 0 number of paths (up to 8), byte 1 target LSS, bytes 2-3 target SSID;</li>
 * <li>bytes 4-13 target box name (cp037), bytes 14-15 target plant of manufacture (EBCDIC), byte
 * 16 target machine type;</li>
 * <li>bytes 24-39 the source port of each path and bytes 40-55 its target port (2 bytes each),
 * bytes 56-63 the status of each path (1 byte each).</li>
 * </ul>
 */
public class PathInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Length of a path block. */
  public static final int PATH_INFO_LENGTH = 80;
  /** Most paths a block can hold. */
  public static final int MAX_PATHS = 8;

  private static final int TARGET_LSS = 1;
  private static final int TARGET_SSID = 2;
  private static final int TARGET_BOX_NAME = 4;
  private static final int BOX_NAME_LENGTH = 10;
  private static final int TARGET_PLANT = 14;
  private static final int TARGET_MACHINE_TYPE = 16;
  private static final int SOURCE_PORTS = 24;
  private static final int TARGET_PORTS = 40;
  private static final int PATH_STATUS = 56;

  private final byte[] data;
  private byte[] wwnnTgt = new byte[8];

  /**
   * @param data the block; at least 80 bytes
   */
  public PathInfo(byte[] data) {
    this.data = data;
  }

  public int getNumberOfPaths() {
    return Math.min(MAX_PATHS, data[0] & 0xFF);
  }

  public int getTargetLSSNumber() {
    return data[TARGET_LSS] & 0xFF;
  }

  public int getTargetSSID() {
    return ((data[TARGET_SSID] & 0xFF) << 8) | (data[TARGET_SSID + 1] & 0xFF);
  }

  /**
   * @return the sequence number of the target box, or null if it cannot be decoded
   */
  public String getTargetBoxName() {
    try {
      return ReadSubSystemDataResult.formatESSName(new String(data, TARGET_BOX_NAME, BOX_NAME_LENGTH, "cp037"));
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  public String getTargetPlantOfManufacture() {
    return ByteArrayConverter.getStringFromEBCDICBytes(
        ByteArrayConverter.buildByteArrayFromPortionOfByteArray(TARGET_PLANT, 2, data));
  }

  public int getTargetMachineType() {
    return data[TARGET_MACHINE_TYPE] & 0xFF;
  }

  public int[] getPathSourcePorts() {
    return readPorts(SOURCE_PORTS);
  }

  public int[] getPathTargetPorts() {
    return readPorts(TARGET_PORTS);
  }

  /**
   * @return the status of each path
   */
  public int[] getPathStatus() {
    int[] status = new int[getNumberOfPaths()];
    for (int i = 0; i < status.length; i++) {
      status[i] = data[PATH_STATUS + i] & 0xFF;
    }
    return status;
  }

  private int[] readPorts(int start) {
    int[] ports = new int[getNumberOfPaths()];
    for (int i = 0; i < ports.length; i++) {
      ports[i] = ((data[start + 2 * i] & 0xFF) << 8) | (data[start + 2 * i + 1] & 0xFF);
    }
    return ports;
  }

  /**
   * Sets the 8 bytes of the target box's WWNN.
   */
  public void setWwnnTgt(byte[] wwnnTgt) {
    this.wwnnTgt = wwnnTgt;
  }

  public long getWWNNofTgtCU() {
    return ByteArrayConverter.getLongFromByteArray(wwnnTgt);
  }

  public String toString() {
    StringBuffer buf = new StringBuffer("target=").append(getTargetBoxName()).append(" lss=0x")
        .append(Integer.toHexString(getTargetLSSNumber())).append(" ssid=0x").append(Integer.toHexString(getTargetSSID()))
        .append(" wwnn=").append(Long.toHexString(getWWNNofTgtCU())).append(" ports=");
    int[] src = getPathSourcePorts();
    int[] tgt = getPathTargetPorts();
    for (int i = 0; i < src.length; i++) {
      buf.append(Integer.toHexString(src[i])).append(':').append(Integer.toHexString(tgt[i])).append(' ');
    }
    return buf.toString();
  }
}
