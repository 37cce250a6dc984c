package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

/**
 * This class adds specified behavior of the FlashCopy result to
 * the {@link ReadSubSystemDataResult} class
 *
 */
public final class FlashCopyQueryResult extends ReadSubSystemDataResult {
	
	private final int[] ccwInt;
	
	private FlashCopyRelationship[] fcRelationships = null;
		
	private boolean isRelationshipsCreated = false; //NOPMD

	private static final int HEADER_PORTION_LENGTH = 16;
	
	//min length for response data needs to be at least 4 bytes for number of relationships
	//entry size is at offset 4 bytes
	private static final int MIN_LENGTH = 5;
	
	private static final int ENTRIES_SIZE_BYTE = 4;


	/**
	 * Creates an instance configured with the specified return code
	 * and byte array data
	 * @param returnCode The return code value as int
	 * @param responseData The response data as array of bytes.
	 */
	public FlashCopyQueryResult(int returnCode, byte[] responseData) {
		//call superclass constructor
		super(returnCode);
		// Trimming happens before the data is stored, so every later read, including the
		// relationship entries, sees only the header plus the reported entries.
		responseData = trimToCorrectLength(returnCode, responseData);
		setResponseData(responseData);
		// A response shorter than 16 bytes leaves the rest of this buffer zero, so the header
		// getters read 0 rather than running past the data.
		byte[] ccwIntBytes = new byte[HEADER_PORTION_LENGTH];		
		System.arraycopy(responseData, 
				0, 
				ccwIntBytes, 
				0, 
				Math.min(ccwIntBytes.length, responseData.length));
		this.ccwInt = ByteArrayConverter.buildIntArrayFromByteArray(ccwIntBytes);		
		//sets up the fcRelationships variable
		if (returnCode == 0) {
			//the reported number of entries cannot exceed the size of the response data
			int numOfEntries = Math.max(0, Math.min(getNumOfEntriesExtents(), responseData.length));
			// The count is clamped to the range 0 to the response length, so a negative or
			// oversized header count cannot size the array beyond the data; for example 1000
			// reported entries with 200 bytes gives 200 slots.
			fcRelationships = new FlashCopyRelationship[numOfEntries];
		} else {
			// A failed query always exposes an empty relationship array.
			fcRelationships = new FlashCopyRelationship[0];
		}
		
	}
	
	/**
	 * @return boolean returns true if the returned data was truncated
	 */
	public boolean isDataTruncated() {
		//RD bit 0		
		byte byteFive = getByteValue(5);
		// Needs at least 6 bytes of response data; a shorter array throws here, while
		// isDataInAccessible catches that case.
		return ByteFunctions.checkBitValue(byteFive, 0);
	}
	/**
	 * @return boolean returns true if data is inaccessible
	 */
	public boolean isDataInAccessible() {
		final String METHOD = "isDataInAccessible";
		boolean returnValue = false;
		try {
			//RD bit 1 and also if the bit is not shortened then the array won't be long enough
			byte byteFive = getByteValue(5);
			returnValue = ByteFunctions.checkBitValue(byteFive, 1);
		} catch (ArrayIndexOutOfBoundsException aobe) {
			Logger.exception(this, METHOD, aobe);
			// A response too short to hold byte 5 is reported as accessible once the exception is
			// logged.
			returnValue = false;
		}
		return returnValue;
	}
	/** @return boolean true if FlashCopy relationship is a phase one relationship
	 * This will only be applicable for a machine that reports back a phase 1
	 * relationship. */
	public boolean isPhaseOneFCRelationShip() {
		//byte5bit3
		//RD bit
		byte byteFive = getByteValue(5);
		return ByteFunctions.checkBitValue(byteFive, 3);
	}	
	
	/**
	 * @return boolean true if the FlashCopy target bit is set
	 */
	public boolean isFCTarget() {
		//RD bit 4
		byte byteFive = getByteValue(5);	
		return ByteFunctions.checkBitValue(byteFive, 4);
	}
	
	/**
	 * Returns true if the system has a long busy for multiple
	 * FC relationships
	 * @return boolean 
	 */
	public boolean isLongBusy() {
		//byte5bit5
		byte byteFive = getByteValue(5);
		return ByteFunctions.checkBitValue(byteFive, 5);
	}
	
	/**
	 * Returns the number of copy source extents
	 * @return int
	 */
	public int getNumOfEntriesExtents() {
		//at offset 0
		return ccwInt[0];
	}
	
	
	/**
	 * returns the number fc relationships
	 * @return int
	 */
	public int getNumOfFCRelationships() {
		//If NR (byte 1, bit 6) or FE (byte 1, bit 7) indicates an error, then Number of FlashCopy Relationships is set 0.
		if (getReturnCode() != 0) {
			// A non-zero return code reports 0 whatever the header holds.
			return 0;
		} else {
			return ccwInt[2];
		}
	}
	
	/**
	 * Returns the continuation track (if needed)
	 * @return int
	 */
	public int getContinuationTrack() {
		return ccwInt[3];		
	}
	
	/**
	 * Creates the array of FlashCopyRelationship Objects
	 * @param honorFlexLength controls if code should used flexible size of entries
	 */
	private void buildFCRelationshipObject(boolean honorFlexLength) { 
		final String METHOD = "buildFCRelationshipObject";
		int lengthOfRelationshipsArray = fcRelationships.length;
		if (getResponseData() == null) {
			Logger.exit(this, "buildFCRelationshipObject", " responseData are null");
			return;
		}
		for (int i = 0; i < lengthOfRelationshipsArray; i++) {
			//sends it the array but tells it which offset to use
			fcRelationships[i] = new FlashCopyRelationship(getResponseData(), i, honorFlexLength);			
		}
	}
	
	/**
	 * Returns the ArrayTOFCRelationships - if it's not been created yet
	 * it will be via building the FCRelationshipObject
	 * @param honorFlexLength determines if code should use flexible entry size value
	 * @return com.ibm.ess.api.query.result.FlashCopyRelationship[]
	 * 
	 */
	public FlashCopyRelationship[] getRelationships(boolean honorFlexLength) {

		// Built only once: the honorFlexLength of the first call decides the entry size, and later
		// calls return the same array whatever flag they pass.
		if (!isRelationshipsCreated) {
			 buildFCRelationshipObject(honorFlexLength);
			 isRelationshipsCreated = true;
		 }

		return fcRelationships;		
	}
	
	


	/**
	 * Gets the byte at the given index of the response data
	 * @param byteLocation the byte to read the value from
	 * @return byte
	 * 
	 */
	protected final byte getByteValue(int byteLocation) {
		return getResponseData()[byteLocation];
	}

	/**
	 * Cuts the response data down to the header plus the reported entries
	 * when a successful response is longer than that.
	 * @param returnCode the return code of the query
	 * @param responseData the raw response data
	 * @return the trimmed or unchanged response data
	 */
	protected static byte[] trimToCorrectLength(int returnCode, byte[] responseData) {
		byte[] returnData = responseData;
		// Only successful responses of at least 5 bytes are checked; bytes 0 to 3 hold the entry
		// count and byte 4 the entry size.
		if (returnCode == 0 && responseData != null && responseData.length >= MIN_LENGTH) {
			long size = 0;
			//parse out entry size and number of entries to validate the correct length
			int entriesSize = 0;
			int entriesCount = 0;
			//get the number of entries to see how much room should go into the array
			byte[] entriesBytes = new byte[ENTRIES_SIZE_BYTE];
			System.arraycopy(responseData, 0, entriesBytes, 0, entriesBytes.length);
			//get the entry size from byte index 4
			entriesSize = ByteArrayConverter.convertByteToInt(responseData[4]);
			entriesCount = ByteArrayConverter.buildIntFromByteArray(entriesBytes);
			
			//calculate the expected length
			size = (long) entriesSize * entriesCount + HEADER_PORTION_LENGTH;
			// Data is only ever shortened, never padded: a 200-byte response becomes 136 bytes,
			// and a 100-byte one is kept as it is. Since size is below the array length, the int
			// cast cannot overflow, and a negative size from a negative count leaves the data
			// untouched.
			if (size >= 0 && size < responseData.length) {				
				byte[] trimmedResponseData = new byte[(int) size];
				System.arraycopy(responseData, 0, 
						trimmedResponseData, 0, 
						(int) size);
				returnData = trimmedResponseData;
			} else {
				returnData = responseData;
			}
		}
		return returnData;
	}
}
