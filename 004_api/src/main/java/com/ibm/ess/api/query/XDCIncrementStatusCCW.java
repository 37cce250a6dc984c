/*
 * Builds the read-subsystem-data command for an XDC increment status query. The constructor writes
 * suborder 0x4A into byte 6 and picks exactly one return mode from the option numbers.
 * setQueryBytes then writes the XDC query marker and the session ID, and for option 4 it also sets
 * the FlashCopy sequence number flag. buildResultData turns the reply into an
 * XDCIncrementStatusResult.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.options.XDCIncrementStatusOptions;
import com.ibm.ess.api.query.result.XDCIncrementStatusResult;
import com.ibm.ess.api.tools.Logger;

final class XDCIncrementStatusCCW extends ReadSubSystemDataCCW implements
	XDCIncrementStatusOptions {

    /** The dso suborder. */
    private static final byte DSO_SUBORDER_BYTE_6 = 0x4A;
    public static final int XDC_ICREMENT_STATUS_QUERY_TRIM = 24;

    private static final int BOX_LEVEL_BYTE = 0x01;
    private static final int BOX_LEVEL_BIT = 0x04;

    private static final byte XDC_QUERY_VAL = 0x40;
    private static final int XDC_QUERY_BYTE = 0x08;
    private static final int SESSIONID_BYTE = 0x09;

    /**
     * The OOS, consistency group and FlashCopy sequence number requests are separate bits of the
     * same byte, 0x0A.
     */
    private static final int RETURN_OOS_BYTE = 0x0A;
    private static final int RETURN_OOS_BIT = 0x01;

    private static final int RETURN_CG_FLAGS_BYTE = 0x0A;
    private static final int RETURN_CG_FLAGS_BIT = 0x02;

    private static final int RETURN_FC_SEQNUM_BYTE = 0x0A;
    private static final int RETURN_FC_SEQNUM_BIT = 0x03;

    public XDCIncrementStatusCCW(int[] options, int deviceType, int sessionID, int logicalSubsystem,
	    int deviceAddress) throws CommandCreationException {
	super(XDC_ICREMENT_STATUS_QUERY_TRIM, options, deviceType, logicalSubsystem, deviceAddress);

	this.setByteValue(6, DSO_SUBORDER_BYTE_6);
	Logger.debug(this, "constructor", "Setting Byte 6 to 74"); 

	// option 1 requests a box level query
	if (hasOption(1)) {
	    this.setBitValue(BOX_LEVEL_BYTE, BOX_LEVEL_BIT, true);
	}

	// option 3 without option 2 returns the consistency group flags;
	// otherwise option 2 alone returns the OOS bitmap
	if (hasOption(3) && !hasOption(2)) {
	    // Asking for consistency group flags also forces the box level bit, so options {3} and
	    // {1,3} build the same request.
	    this.setBitValue(RETURN_CG_FLAGS_BYTE, RETURN_CG_FLAGS_BIT, true);
	    this.setBitValue(BOX_LEVEL_BYTE, BOX_LEVEL_BIT, true);
	} else {
	    // This branch runs when option 3 is absent or option 2 is present. The OOS path needs
	    // option 2 and rejects option 1, so {1,2} or an empty option set throws here, and {2} or
	    // {2,3} set the OOS bit.
	    if (!hasOption(2) || hasOption(1)) {
		throw new CommandCreationException(
			"Either the consistency group flags option or OOS bitmap drain option must be set"
				+ ", but not both.");
	    }
	    this.setBitValue(RETURN_OOS_BYTE, RETURN_OOS_BIT, true);
	}

	this.setQueryBytes(sessionID);
    }

    private void setQueryBytes(int sessionID) {
	this.setXDCQuery();
	this.setSessionID(sessionID);
	if (hasOption(4)) {
	    setBitValue(RETURN_FC_SEQNUM_BYTE, RETURN_FC_SEQNUM_BIT, true);
	}
    }

    private void setXDCQuery() {
	this.setByteValue(XDC_QUERY_BYTE, XDC_QUERY_VAL);
    }

    private void setSessionID(int sessionID) {
	// The cast keeps only the low 8 bits, so session 0x1A3 is written as 0xA3.
	this.setByteValue(SESSIONID_BYTE, (byte)sessionID);
    }
    
    @Override
    public CCWReturn buildResultData(int status, byte[] rawReturnData) {
	return new XDCIncrementStatusResult(status, rawReturnData);
    }

}
