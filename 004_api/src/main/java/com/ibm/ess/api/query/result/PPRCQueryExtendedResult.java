package com.ibm.ess.api.query.result;

import com.ibm.ess.api.client.ResultFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;

/**
 * The result of an extended PPRC query of one device. The header tells about the addressed
 * device:
 * <ul>
 * <li>byte 1 bit 0 set when the addressed volume is the secondary of its pair;</li>
 * <li>byte 4 LSS, byte 11 machine type, bytes 12-21 box name (cp037), 22-23 SSID, 24-25 plant of
 * manufacture (EBCDIC);</li>
 * <li>bytes 26-27 number of relationship entries, 28-29 number of path entries;</li>
 * <li>bytes 117-124 WWNN of the box.</li>
 * </ul>
 * From byte 128 follow the relationship entries (PPRCRelationshipExtended, 64 bytes each), then
 * the path entries (PathInfoExtended, 88 bytes each).
 */
public class PPRCQueryExtendedResult extends ReadSubSystemDataResult {

  private static final long serialVersionUID = 1L;

  private static final int LSS = 4;
  private static final int MACHINE_TYPE = 11;
  private static final int BOX_NAME = 12;
  private static final int SSID = 22;
  private static final int PLANT = 24;
  private static final int RELATIONSHIP_COUNT = 26;
  private static final int PATH_COUNT = 28;
  private static final int WWNN = 117;
  /** Where the entries start. */
  public static final int ENTRIES_START = 128;

  public PPRCQueryExtendedResult(int returnCode, byte[] responseData) {
    super(returnCode, responseData);
  }

  private int twoBytes(int start) {
    byte[] data = getResponseData();
    return ((data[start] & 0xFF) << 8) | (data[start + 1] & 0xFF);
  }

  public boolean isPrimaryVolumeAddressed() {
    return (getResponseData()[1] & 0x80) == 0;
  }

  public int getAddressedLSS() {
    return getResponseData()[LSS] & 0xFF;
  }

  public int getAddressedMachineType() {
    return getResponseData()[MACHINE_TYPE] & 0xFF;
  }

  /**
   * @return the sequence number of the addressed box, or null if it cannot be decoded
   */
  public String getAddressedBoxName() {
    try {
      return formatESSName(new String(getResponseData(), BOX_NAME, 10, "cp037"));
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  public int getAddressedSSID() {
    return twoBytes(SSID);
  }

  public String getAddressedPlantOfManufacture() {
    return ByteArrayConverter.getStringFromEBCDICBytes(
        ByteArrayConverter.buildByteArrayFromPortionOfByteArray(PLANT, 2, getResponseData()));
  }

  /**
   * @throws ResultFormatException if the data is too short to hold the WWNN
   */
  public long getAddressedWWNN() throws ResultFormatException {
    if (getResponseData().length < WWNN + 8) {
      throw new ResultFormatException("PPRC query data of " + getResponseData().length
          + " bytes holds no WWNN");
    }
    return ByteArrayConverter.getLongFromByteArray(
        ByteArrayConverter.buildByteArrayFromPortionOfByteArray(WWNN, 8, getResponseData()));
  }

  /**
   * @return the relationships of the addressed device; none if the query failed or the data is too
   *         short for them
   */
  public PPRCRelationshipExtended[] getRelationships() {
    if (getReturnCode() != 0 || getResponseData().length < ENTRIES_START) {
      return new PPRCRelationshipExtended[0];
    }
    int count = Math.min(twoBytes(RELATIONSHIP_COUNT),
        (getResponseData().length - ENTRIES_START) / PPRCRelationshipExtended.ENTRY_LENGTH);
    PPRCRelationshipExtended[] relationships = new PPRCRelationshipExtended[count];
    for (int i = 0; i < count; i++) {
      relationships[i] = new PPRCRelationshipExtended(ByteArrayConverter.buildByteArrayFromPortionOfByteArray(
          ENTRIES_START + i * PPRCRelationshipExtended.ENTRY_LENGTH, PPRCRelationshipExtended.ENTRY_LENGTH,
          getResponseData()));
    }
    return relationships;
  }

  /**
   * @return the path blocks that follow the relationships
   * @throws ResultFormatException if the data is shorter than its counts say
   */
  public PathInfoExtended[] pathInfo() throws ResultFormatException {
    if (getReturnCode() != 0 || getResponseData().length < ENTRIES_START) {
      return new PathInfoExtended[0];
    }
    int start = ENTRIES_START + twoBytes(RELATIONSHIP_COUNT) * PPRCRelationshipExtended.ENTRY_LENGTH;
    int count = twoBytes(PATH_COUNT);
    if (start + count * PathInfoExtended.PATH_INFO_EXTENDED_LENGTH > getResponseData().length) {
      throw new ResultFormatException("PPRC query data of " + getResponseData().length + " bytes is too short for "
          + count + " path entries");
    }
    PathInfoExtended[] paths = new PathInfoExtended[count];
    for (int i = 0; i < count; i++) {
      paths[i] = new PathInfoExtended(ByteArrayConverter.buildByteArrayFromPortionOfByteArray(
          start + i * PathInfoExtended.PATH_INFO_EXTENDED_LENGTH, PathInfoExtended.PATH_INFO_EXTENDED_LENGTH,
          getResponseData()));
    }
    return paths;
  }
}
