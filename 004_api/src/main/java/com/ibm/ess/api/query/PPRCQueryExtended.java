/*
 * Builds the query CCW for one device. The base class sets up the device header and the default
 * length, then this constructor writes the suborder and the chosen format byte. buildResultData
 * wraps the reply in a PPRCQueryExtendedResult for parsing.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.query.result.PPRCQueryExtendedResult;

/**
 * Queries the PPRC relationships (and paths) of one device. Suborder 0x50 at byte 6, the output
 * format at byte 7.
 */
public class PPRCQueryExtended extends ReadSubSystemDataCCW {

  private static final byte DSO_SUBORDER = 0x50;
  private static final int FORMAT_BYTE = 7;

  private final PPRCQueryExtendedOptions format;

  public PPRCQueryExtended(int[] options, int deviceType, int logicalSubsystem, int volumeID,
      PPRCQueryExtendedOptions format) throws CommandCreationException {
    super(options, deviceType, logicalSubsystem, volumeID);
    // This check runs before any byte is written, so a null format fails with
    // CommandCreationException rather than with a NullPointerException at getValue.
    if (format == null) {
      throw new CommandCreationException("No output format for the PPRC query");
    }
    this.format = format;
    setByteValue(6, DSO_SUBORDER);
    setByteValue(FORMAT_BYTE, format.getValue());
  }

  public PPRCQueryExtendedOptions getFormat() {
    return format;
  }

  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new PPRCQueryExtendedResult(returnCode, responseData);
  }
}
