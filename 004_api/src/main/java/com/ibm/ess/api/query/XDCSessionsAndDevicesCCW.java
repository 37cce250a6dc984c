/*
 * Builds the read-subsystem-data command for an XDC sessions and devices query. Byte 6 receives
 * suborder 0x4C, and buildResultData wraps the reply in an XDCSessionsAndDevicesResult.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.XDCSessionsAndDevicesOptions;
import com.ibm.ess.api.query.result.XDCSessionsAndDevicesResult;
import com.ibm.ess.api.tools.Logger;

final class XDCSessionsAndDevicesCCW extends ReadSubSystemDataCCW implements
	XDCSessionsAndDevicesOptions {

    /** The dso suborder. */
    private static final byte DSO_SUBORDER_BYTE_6 = 0x4C;
    public static final int XDC_SESSION_AND_DEVICE_QUERY_TRIM = 24;
    
    private static final int BYTE_OUTPUT_FORMAT_PARM = 7;
    private static final int BIT_MULTI_TARGET_FORMAT_PARM = 1;

    public XDCSessionsAndDevicesCCW(int[] options, int deviceType, int logicalSubsystem,
	    int deviceAddress) {
	super(XDC_SESSION_AND_DEVICE_QUERY_TRIM, options, deviceType, logicalSubsystem, deviceAddress);

	this.setByteValue(6, DSO_SUBORDER_BYTE_6);
	Logger.debug(this, "constructor", "Setting Byte 6 to 76");  

	// Option 1 sets bit 1 of byte 7 to ask for the multi-target output format; without it, that
	// bit keeps whatever the superclass constructor left there.
	if (hasOption(1)) {
	    this.setBitValue(BYTE_OUTPUT_FORMAT_PARM,
		    BIT_MULTI_TARGET_FORMAT_PARM, true);
	}
    }
    
    @Override
    public CCWReturn buildResultData(int status, byte[] rawReturnData) {
	return new XDCSessionsAndDevicesResult(status, rawReturnData);
    }

}
