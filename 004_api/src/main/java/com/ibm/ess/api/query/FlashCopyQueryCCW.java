/*
 * Builds the read-subsystem-data command for a FlashCopy query. The constructor writes the
 * FlashCopy suborder into byte 6 of the inherited buffer and can also flag the flexible
 * relationship entry size. buildResultData wraps the device's reply in a FlashCopyQueryResult.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.query.result.FlashCopyQueryResult;

final class FlashCopyQueryCCW extends ReadSubSystemDataCCW {

    /** The dso suborder fc. */
    private static final byte DSO_SUBORDER_FC = 0x46;
    
    public static final int FC_QUERY_TRIM_LENGTH = 32;
    
    private static final int FLEX_REL_ENTRY_SIZE_HONORED = 2;

    public FlashCopyQueryCCW(int[] options, int deviceType, int logicalSubsystem, int volumeID) {
	super(FC_QUERY_TRIM_LENGTH, options, deviceType, logicalSubsystem, volumeID);
	this.setByteValue(6, DSO_SUBORDER_FC);
	
   	// Only when the caller's options include FC_QUERY_FLEX_RELATIONSHIP_LENGTH is bit 2 of byte 8
   	// set; otherwise that bit stays as the superclass constructor left it.
   	if (hasOption(ReadSubSystemOptions.FC_QUERY_FLEX_RELATIONSHIP_LENGTH))
   	    this.setBitValue(8,
   			    FLEX_REL_ENTRY_SIZE_HONORED, true);
   	
    }

    public FlashCopyQueryCCW(int[] options, int primaryDeviceType,
	    int primaryLogicalSubsystem, int primaryVolumeID, int secondaryLogicalSubsystem, int secondaryVolumeID) {
	super(options, primaryDeviceType, primaryLogicalSubsystem, primaryVolumeID);
	this.setByteValue(6, DSO_SUBORDER_FC);
    }
    
    @Override
    public CCWReturn buildResultData(int status, byte[] rawReturnData) {
	return new FlashCopyQueryResult(status, rawReturnData);
    }

}
