package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.query.result.ReadCSBitmapQueryResult;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

/**
 * Reads a copy services bitmap of one device, one cylinder group at a time (suborder 0x52 at byte
 * 6): the bitmap type at byte 7, the cylinder group at bytes 8-11 and, for a bitmap kept against a
 * companion volume, its LSS at byte 12, its device address at byte 13 and its box at bytes 14-23.
 */
public class ReadCSBitmapQuery extends ReadSubSystemDataCCW {

  private static final byte DSO_SUBORDER = 0x52;

  public ReadCSBitmapQuery(int[] options, int deviceType, int logicalSubsystem, int volumeID, int cylinderGroup,
      ReadCSBitmapQueryOptions bitmapType) {
    super(options, deviceType, logicalSubsystem, volumeID);
    setByteValue(6, DSO_SUBORDER);
    setByteValue(7, bitmapType.getValue());
    setSequenceNumber(cylinderGroup, 8);
  }

  public ReadCSBitmapQuery(int[] options, int deviceType, int logicalSubsystem, int volumeID, int cylinderGroup,
      ReadCSBitmapQueryOptions bitmapType, int companionVolumeID, int companionLSS, String companionESSName)
      throws CommandCreationException {
    this(options, deviceType, logicalSubsystem, volumeID, cylinderGroup, bitmapType);
    setByteValue(12, (byte) companionLSS);
    setByteValue(13, (byte) companionVolumeID);
    try {
      setBoxNameBytes(companionESSName, 10, 14);
    } catch (UnsupportedEncodingException uee) {
      Logger.exception(this, "ReadCSBitmapQuery", uee);
      throw new CommandCreationException("UnsupportedEncodingException: " + uee.getMessage(), uee);
    }
  }

  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new ReadCSBitmapQueryResult(returnCode, responseData);
  }
}
