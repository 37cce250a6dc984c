package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;

import java.io.Serializable;

/**
 * Result for Read Feature Codes query.  Provides methods for accessing data from within the query result.
 *
 */
public class ReadFeatureCodesQueryResult extends ReadSubSystemDataResult implements Serializable{

    /** This is the separator string for use in displaying dotted string values */
    private static final String SEPARATOR = ".";
    /** This is the start index of the Machine Code Version value from the responseData */
    private static final int MC_VERSION_START = 0;
    
    /** This is the length of the Machine Code Version field */
    private static final int MC_VERSION_LENGTH = 2;
    /** This is the start index of the Machine Code Release Number value from the responseData */
    
    private static final int MC_RELEASE_START = 2;
    /** This is the length of the Machine Code Release Number field */
    private static final int MC_RELEASE_LENGTH = 2;
    
    /** This is the start index of the Machine Code Maintenance Release Number value from the responseData */
    private static final int MC_MAINTENANCE_RELEASE_START = 4;
    /** This is the length of the Machine Code Maintenance Release Number field */
    private static final int MC_MAINTENANCE_RELEASE_LENGTH = 2;
    
    /** This is the start index of the Machine Code Fix Number value from the responseData */
    private static final int MC_FIX_START = 6;
    /** This is the length of the Machine Code Fix Number field */
    private static final int MC_FIX_LENGTH = 2;
    
    /** This is the start index of the PPRC Functions Byte 0 */
    private static final int PPRC_FUNCTIONS_BYTE_START = 24;
    
    /** This is the start index of the FC Functions Byte 0 */
    private static final int FC_FUNCTIONS_BYTE_START = 32;
    
    /** How many bits per byte */
    private static final int BITS_PER_BYTE = 8;
    
    //Bits used for determining if certain functions are supported
    //Bit 0 count is CKD CC session, bit 16 count is FB sessions
    private static final int MM_SESSIONS_CKD = 0;
    private static final int MM_SESSIONS_FB = 16;
    //Bit 4 is CKD Z/OS Global Mirror countable, bit 18 is FB Global Mirror countable
    private static final int GM_SESSIONS_CKD = 4;
    private static final int GM_SESSIONS_FB = 18;
    //Bit 13 MGM suspension point supported
    private static final int MGM_SESSIONS = 13;
    //GM Pause with Consistency
    private static final int GM_PAUSE_WITH_CONSISTENCY = 30;
    
    /** Multiple GM phase one */
    private static final int MULTI_GM_SESSIONS_PHASE_ONE_CKD = 2;
    private static final int MULTI_GM_SESSIONS_PHASE_ONE_FB = 3;
    
    //ESE Secondary byte bit for PPRC
    private static final int ESE_PPRC_SECONDARY_BIT = 24;
    
    //Bits used for determining if certain functions are supported
    private static final int CHANGE_RECORDING_TYPE2_CKD = 20;
    private static final int CHANGE_RECORDING_TYPE2_FB = 21;
    /** Logical corruption protection (Safeguarded Copy) bit */
    private static final int LOGICAL_CORRUPTION_PROTECTION_PHASE1 = 25;	
    private static final long serialVersionUID = 1L;
    
	/**
	 * Constructor which takes a status code and a set of raw data and parses into the fields. 
	 * @param returnCode The status code from the server
	 * @param responseData The query result in a byte[]
	 */
	public ReadFeatureCodesQueryResult(int returnCode, byte[] responseData) {
		super(returnCode, responseData);
	}
	
	/**
	 * @return int The Machine Code Version Number value for this query
	 */
	public int getMicrocodeVersionNumber() {
		return ByteArrayConverter.buildIntFromTwoBytes(ByteArrayConverter.buildByteArrayFromPortionOfByteArray(
				MC_VERSION_START, MC_VERSION_LENGTH, getResponseData()));
	}
	
	/**
	 * @return int The Machine Code Release Number value for this query
	 */
	public int getMicrocodeReleaseNumber() {
		return ByteArrayConverter.buildIntFromTwoBytes(ByteArrayConverter.buildByteArrayFromPortionOfByteArray(
				MC_RELEASE_START, MC_RELEASE_LENGTH, getResponseData()));
	}

	/**
	 * @return int The Machine Code Maintenance Release Number value for this query
	 */
	public int getMicrocodeMaintenanceReleaseNumber() {
		return ByteArrayConverter.buildIntFromTwoBytes(ByteArrayConverter.buildByteArrayFromPortionOfByteArray(
				MC_MAINTENANCE_RELEASE_START, MC_MAINTENANCE_RELEASE_LENGTH, getResponseData()));
	}

	/**
	 * @return int The Machine Code Fix Number value for this query
	 */
	public int getMicrocodeFixNumber() {
		return ByteArrayConverter.buildIntFromTwoBytes(ByteArrayConverter.buildByteArrayFromPortionOfByteArray(
				MC_FIX_START, MC_FIX_LENGTH, getResponseData()));
	}

	/**
	 * Accessor to return the Machine Code Version value in the following string format aa.bb.cc.dd
	 * @return String The aa.bb.cc.dd format version string
	 */
	public String getVersionString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getMicrocodeVersionNumber()).append(SEPARATOR);
		sb.append(getMicrocodeReleaseNumber()).append(SEPARATOR);
		sb.append(getMicrocodeMaintenanceReleaseNumber()).append(SEPARATOR);
		sb.append(getMicrocodeFixNumber());
		return sb.toString();
	}
	
	/**
	 * @return Is Multiple Global Mirror phase one supported on CKD ranks
	 */
	public boolean isMultipleGMPhaseOneSupportedCKD(){
	    // Bits 2 and 3 share byte 24 of the PPRC field.
	    return this.isPPRCFeatureCodeBitEnabled(MULTI_GM_SESSIONS_PHASE_ONE_CKD);
	}
	/**
	 * @return Is Multiple Global Mirror phase one supported on FB ranks
	 */
	public boolean isMultipleGMPhaseOneSupportedFB(){
	    return this.isPPRCFeatureCodeBitEnabled(MULTI_GM_SESSIONS_PHASE_ONE_FB);
	}
	/**
	 * @return Is ESE PPRC secondary bit set?
	 */
	public boolean isESERemoteCopyFeatureCodeEnabled(){
	    // Bit 24 is bit 0 of byte 27.
	    return this.isPPRCFeatureCodeBitEnabled(ESE_PPRC_SECONDARY_BIT);
	}
	/**
	 * @return Is Metro Mirror supported?
	 */
	public boolean isMMSupported(){
	    // Either the CKD bit 0 or the FB bit 16 is enough.
	    return this.isPPRCFeatureCodeBitEnabled(MM_SESSIONS_CKD) || this.isPPRCFeatureCodeBitEnabled(MM_SESSIONS_FB);
	}
	/**
	 * @return Is Global Mirror supported?
	 */
	public boolean isGMSupported(){
	    // Either the CKD bit 4 or the FB bit 18 is enough.
	    return this.isPPRCFeatureCodeBitEnabled(GM_SESSIONS_CKD) || this.isPPRCFeatureCodeBitEnabled(GM_SESSIONS_FB);
	}
	/**
	 * @return Is Metro Global Mirror supported?
	 */
	public boolean isMGMSupported(){
	    return this.isPPRCFeatureCodeBitEnabled(MGM_SESSIONS);
	}
	/**
	 * @return Is Global Mirror Pause with Consistency supported?
	 */
	public boolean isGMPauseWithConsistencySupported(){
	    // Bit 30 is bit 6 of byte 27.
	    return this.isPPRCFeatureCodeBitEnabled(GM_PAUSE_WITH_CONSISTENCY);
	}

	
	
	/**
	 * Internal utility to determine if a bit in the pprc function field is set.
	 * Also handles 64 bit length in spec.
	 * @param bitNumber Number of the bit from 0-63 to check
	 * @return boolean True if bit is enabled, otherwise False.
	 */
	protected boolean isPPRCFeatureCodeBitEnabled(int bitNumber){
	    // Only bits 0 to 63 are accepted, spanning bytes 24 to 31 and stopping where the FlashCopy
	    // field begins at 32; for example bit 18 reads bit 2 of byte 26. A response too short for
	    // the needed byte throws ArrayIndexOutOfBoundsException.
	    if (bitNumber>=0 && bitNumber<=63) {
	        //Figure out the bit number to use
	        //First divide the number by 8
	        int functionByteIndex = PPRC_FUNCTIONS_BYTE_START + bitNumber/BITS_PER_BYTE;
	        //Second, use modulo to get remainder
	        int bitIndex = bitNumber%BITS_PER_BYTE;
	        //Now get that byte value
	        byte pprcFunctionByte = getResponseData()[functionByteIndex];
	        //Finally see if that bit in this byte is set
	        return ByteFunctions.checkBitValue(pprcFunctionByte, bitIndex);
	    }
	    // Reached only for numbers outside 0 to 63.
	    throw new IllegalArgumentException("Specified bitNumber "+bitNumber+" out of range.");
	}
	
	
	/**
	 * Determines if Soft Fence is enabled, from bit 6 of byte 12.
	 * @return Is soft fence supported?
	 */
	public boolean isSoftFenceEnabled() {
		// Byte 12 lies before the PPRC field, so it is read directly rather than through the bit
		// helpers.
		return ByteFunctions.checkBitValue(getResponseData()[12], 6);
	}	
		
	/**
	 * Multi target support avail?
	 * @return boolean True if bit is enabled, otherwise False.
	 */
	public boolean isMultiTargetSupported(){
		// Bit 12 is bit 4 of byte 25.
		return this.isPPRCFeatureCodeBitEnabled(12);
	}
	
	
	
	/**
	 * Internal utility to determine if a bit in the fc function field is set.
	 * Also handles 64 bit length in spec.
	 * @param bitNumber Number of the bit from 0-63 to check
	 * @return boolean True if bit is enabled, otherwise False.
	 */
	protected boolean isFCFeatureCodeBitEnabled(int bitNumber){
	    // Same mapping on the FlashCopy field: bits 0 to 63 span bytes 32 to 39, so bit 25 reads
	    // bit 1 of byte 35.
	    if (bitNumber>=0 && bitNumber<=63) {
	        //Figure out the bit number to use
	        //First divide the number by 8
	        int functionByteIndex = FC_FUNCTIONS_BYTE_START + bitNumber/BITS_PER_BYTE;
	        //Second, use modulo to get remainder
	        int bitIndex = bitNumber%BITS_PER_BYTE;
	        //Now get that byte value
	        byte fcFunctionByte = getResponseData()[functionByteIndex];
	        //Finally see if that bit in this byte is set
	        return ByteFunctions.checkBitValue(fcFunctionByte, bitIndex);
	    }
	    throw new IllegalArgumentException("Specified bitNumber "+bitNumber+" out of range.");
	}
	
	
	/**
	 * @return Is Multiple Incremental Flash Copy supported?
	 */
	public boolean isMultiIncrementalFCSupported(){
	    // Bits 20 and 21 are bits 4 and 5 of byte 34; either one is enough.
	    return this.isFCFeatureCodeBitEnabled(CHANGE_RECORDING_TYPE2_CKD) || this.isFCFeatureCodeBitEnabled(CHANGE_RECORDING_TYPE2_FB);
	}
	
	/**
	 * @return Is Safeguarded Copy supported?
	 */
	public boolean isSafeguardedCopySupported() {
	    return this.isFCFeatureCodeBitEnabled(LOGICAL_CORRUPTION_PROTECTION_PHASE1);
	}
}
