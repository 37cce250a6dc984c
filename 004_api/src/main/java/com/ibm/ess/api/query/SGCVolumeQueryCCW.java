package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.query.result.SGCVolumeQueryResult;

/**
 * The Class SGCVolumeQueryCCW.
 */
public class SGCVolumeQueryCCW extends ReadSubSystemDataCCW {

    /** The dso suborder. */
    private static final byte DSO_SUBORDER = 0x4D;

    public static final int SGC_QUERY_TRIM_LENGTH = 32;

    /**
     * Instantiates a new SGC volume query ccw.
     *
     * @param options the options specified by Interface
     * {@link com.ibm.ess.api.query.ReadSubSystemOptions ReadSubSystemOptions}
     * @param primaryDeviceType the primary device type as specified by
     * {@link com.ibm.ess.api.device.ESSDeviceType ESSDeviceType}
     * @param primaryLogicalSubsystem the primary logical subsystem
     * @param primaryVolumeID the primary volume ID
     */
    public SGCVolumeQueryCCW(int[] options, int primaryDeviceType,
	    int primaryLogicalSubsystem, int primaryVolumeID) {

	// The trim length is 32, and SGCVolumeQuery relies on every instance having this same buffer
	// size when it lays CCWs end to end.
	super(SGC_QUERY_TRIM_LENGTH, options, primaryDeviceType, primaryLogicalSubsystem, primaryVolumeID);

	// Byte 6 gets suborder 0x4D, which is 77 decimal.
	this.setByteValue(6, DSO_SUBORDER);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.ess.api.query.ReadSubSystemDataCCW#buildResultData(int,
     * byte[])
     */
    @Override
    public CCWReturn buildResultData(int status, byte[] rawReturnData) {
	return new SGCVolumeQueryResult(status, rawReturnData);
    }

}
