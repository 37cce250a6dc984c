/*
 * Builds the read-subsystem-data command for an XDC out-of-sync status query. Suborder 0x4B goes
 * into byte 6 and option 1 sets the box level bit. setQueryBytes then writes the XDC query marker
 * into byte 8 and the session ID into byte 9. buildResultData wraps the reply in an
 * XDCOutOfSyncStatusResult.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.XDCOutOfSyncStatusOptions;
import com.ibm.ess.api.query.result.XDCOutOfSyncStatusResult;
import com.ibm.ess.api.tools.Logger;

final class XDCOutOfSyncStatusCCW extends ReadSubSystemDataCCW implements XDCOutOfSyncStatusOptions {

    /** The dso suborder. */
    private static final byte DSO_SUBORDER_BYTE_6 = 0x4B;
    public static final int XDC_OUT_OF_SYNC_QUERY_TRIM = 24;

    private static final int BOX_LEVEL_BYTE = 0x01;
    private static final int BOX_LEVEL_BIT = 0x04;

    private static final byte XDC_QUERY_VAL = 0x40;
    private static final int XDC_QUERY_BYTE = 0x08;
    private static final int SESSIONID_BYTE = 0x09;

    public XDCOutOfSyncStatusCCW(int[] options, int deviceType, int sessionID, int logicalSubsystem,
	    int deviceAddress) {
	super(XDC_OUT_OF_SYNC_QUERY_TRIM, options, deviceType, logicalSubsystem, deviceAddress);

	this.setByteValue(6, DSO_SUBORDER_BYTE_6);
	Logger.debug(this, "constructor", "Setting Byte 6 to 75");

	// option 1 requests a box level query
	if (hasOption(1)) {
	    this.setBitValue(BOX_LEVEL_BYTE, BOX_LEVEL_BIT, true);
	} 

	this.setQueryBytes(sessionID);
    }

    private void setQueryBytes(int sessionID) {
	this.setXDCQuery();
	this.setSessionID(sessionID);
    }

    private void setXDCQuery() {
	this.setByteValue(XDC_QUERY_BYTE, XDC_QUERY_VAL);
    }

    private void setSessionID(int sessionID) {
	// Only the low 8 bits of sessionID survive the cast, so a value above 255 is written modulo
	// 256; for example, 300 becomes 44.
	this.setByteValue(SESSIONID_BYTE, (byte)sessionID);
    }
    
    @Override
    public CCWReturn buildResultData(int status, byte[] rawReturnData) {
	return new XDCOutOfSyncStatusResult(status, rawReturnData);
    }

}
