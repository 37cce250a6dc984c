package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;

/**
 * Represents one flashcopy relationship entry of the query data
 * retrieved via the API.
 *
 */
public class FlashCopyRelationship
{
	/**
	 * The responseData
	 */
	private final byte[] responseData;
		
	/**
	 * The ccwInt
	 */
	private final int[] ccwInt;
	
	/**
	 * The peerLogicalSubsystem
	 */
	private int peerLogicalSubsystem = -1;
	
	/**
	 * The peerVolumeID
	 */
	private int peerVolumeID = -1;
	
	/**
	 * The sequenceNumber
	 */
	private int sequenceNumber = -1;

	/**
	 * The incrementBytes
	 */
	private int incrementBytes = 0;

	/**
	 * The incrementInts
	 */
	private int incrementInts = 0;
	
	/**
	 * The relEntrySize which is used to compute the offsets of an entry.
	 */
	private int relEntrySize = CCW_BYTES;

	/**
	 * Bytes per entry
	 */
	private static final int CCW_BYTES = 40;
	
	/**
	 * The actual size is 44 
	 */
	private static final int SGC_ENTRY_BYTES = 44;
	
	/**Creates an instance of the FlashCopyRelationship class
	 * initializes the number objects related to the response data
	 * also uses the number field to tell which relationship
	 * we are looking for so we can use math to find the right
	 * offset when dealing with the rest of the local data in
	 * the ccw object.
	 * @param responseData the raw data from the query
	 * @param increment the number of the relationship being addressed
	 * @param honorFlexLength honor the length in the flex byte
	 */
	public FlashCopyRelationship(byte[] responseData, int increment, boolean honorFlexLength) {
		// The array is shared, not copied, so every entry reads the same response bytes.
		this.responseData = responseData;
		// With the flag set, the entry size comes from byte 4 of the response; otherwise every
		// entry is taken as 40 bytes.
		if (honorFlexLength) {
			//flex length access
			//change the relEntrySize to comply with the data
			relEntrySize = getEntrySizeFromData();
		}
		// Getter offsets are those of the first entry, which starts after the 16-byte header; for
		// example entry 2 with 44-byte entries adds 88, so offset 18 is read at 106.
		this.incrementBytes = (increment * relEntrySize);
		//Calculate the increment of 4 byte for integers
		int numOfIntegers = relEntrySize / 4;
		incrementInts = (increment * numOfIntegers);		
		// Each relationship converts the whole response, not just its own entry; int index n is
		// read as bytes 4n to 4n+3, as the getter comments give it, so index 5 covers offset 20.
		this.ccwInt = ByteArrayConverter.buildIntArrayFromByteArray(responseData);		
	}
	
	/**
	 * @return the entry size reported at byte index 4
	 */
	private int getEntrySizeFromData() {
		// Read as a signed Java byte, so a size byte of 128 or more yields a negative entry size.
		return getByteValue(4);
	}
	
	//functions to get data from fields
	/**
	 * Gets the peerLogicalSubsystem from offset 16 which is 0
	 * @return int The original peerLogicalSubsystem at offset 16 which is 0
	 */
	public int getPeerLogicalSubsystem() {	
		// The field only keeps the last value read; every call reads the data again.
		peerLogicalSubsystem= ByteArrayConverter.convertByteToInt(getByteValue(16+incrementBytes));
		return peerLogicalSubsystem;
	}
	
	/**
	 * Gets the peerVolumeID from offset 17 which is 1
	 * @return int The peerVolumeID from offset 17 which is 1.
	 */
	public int getPeerVolumeID() {		
		peerVolumeID= ByteArrayConverter.convertByteToInt(getByteValue(17+incrementBytes));
		return peerVolumeID;
	}
	
	/**
	 * Gets if this is a source relationship, based on bit 0 of
	 * offset 18 being clear
	 * @return boolean true if it is a source relationship
	 */
	public boolean isSourceRelationship() {
		byte byteEighteen = getByteValue(18+incrementBytes);
		return !ByteFunctions.checkBitValue(byteEighteen,0);
	}
	
	/** 
	 * Gets the boolean of fullvolumerelation or not based on bit 1 of byte 2 offset 18
	 * @return boolean true if it's a fullvolumerelation otherwise false
	 */
	public boolean isFullVolumeRelation() {		
		byte byteEighteen = getByteValue(18+incrementBytes);
		return ByteFunctions.checkBitValue(byteEighteen,1);
	}
	
	/**
	 * Gets the boolean backgroundcopyperformed or not based on bit2, byte2 of offset 18.
	 * @return boolean true if background copy is completed otherwise false
	 */
	public boolean isBackGroundCopyPerformed() {			
		byte byteEighteen = getByteValue(18+incrementBytes);
		return ByteFunctions.checkBitValue(byteEighteen,2);
	}
	
	/**
	 * Gets the boolean if background copy 
	 * actively performing or not based on bit3 byte2 offset 18
	 * @return boolean true if it is actively performing background copy otherwise false
	 */
	public boolean isBackGroundCopyActivelyPerforming() {
		
		byte byteEighteen = getByteValue(18+incrementBytes);
		return ByteFunctions.checkBitValue(byteEighteen,3);
	}	
	
	/**
	 * Gets the boolean whether extents are in persistent 
	 * based on bit 4 of byte 2 offset 18
	 * @return boolean true if persistent extents are present otherwise false
	 */
	public boolean isExtentsinPersistentFCRelationship() {
		byte byteEighteen = getByteValue(18+incrementBytes);
		return ByteFunctions.checkBitValue(byteEighteen,4);
	}
	
	/**
	 * Boolean for if TargetExtentsWriteProtected
	 * @return boolean true if it is write protected from byte 2 bit 5 on offset 18
	 */
	public boolean isTargetExtentsWriteProtected() {
		byte byteEighteen = getByteValue(18+incrementBytes);
		return ByteFunctions.checkBitValue(byteEighteen,5);
	}
	
	/**
	 * isValidationRequired, bit 6 on offset 18 of byte 2
	 * @return boolean validation required
	 */
	public boolean isValidationRequired() {
		byte byteEighteen = getByteValue(18+incrementBytes);
		return ByteFunctions.checkBitValue(byteEighteen,6);
	}

	/**
	 * Boolean isChangeRecordingActive
	 * @return boolean true if it is change recording on
	 */
	public boolean isChangeRecordingActive() {
		byte byteEighteen = getByteValue(18+incrementBytes);
		return ByteFunctions.checkBitValue(byteEighteen,7);
	}
	
	/**
	 * Gets the boolean for if it is a rev relation or not based on bit 0 on offset 19 (byte 3)
	 * @return boolean true if it is a revertible relation otherwise false
	 */
	public boolean isRevertibleRelation() {
		byte byte19 = getByteValue(19+incrementBytes);
		return ByteFunctions.checkBitValue(byte19,0);
	}
	
	/**
	 * gets if the Source is write inhibited based on byte 3 bit 1 on offset 19
	 * @return boolean true if source is write inhibited otherwise false
	 */
	public boolean isSourceWriteInhibited() {
		byte byte19 = getByteValue(19+incrementBytes);
		return ByteFunctions.checkBitValue(byte19,1);
	}	

	/**
	 * Gets the sequenceNumber from offset 20 (Byte 4-7)
	 * from the integer array that was filled when the
	 * data was read into memory.
	 * @return int The sequenceNumber from offset 20 which is 4,5,6,7
	 */
	public int getSequenceNumber() {
		// Reads the int array whatever the entry size, while getSequenceNumberFromBytes returns 0
		// for entries shorter than 44 bytes.
		sequenceNumber= ccwInt[5+incrementInts];
		return sequenceNumber;
	}
	
	/**
	 * Reads the sequence number directly from the byte array
	 * @return the sequence number of the relationship, 0 if no SGC data is available
	 */
	public int getSequenceNumberFromBytes() {		
		if (isSGCDataAvailable()) {
			return ByteArrayConverter.getIntegerFromByteArray(
					ByteArrayConverter.buildByteArrayFromPortionOfByteArray(
							20+this.incrementBytes, 
							4, 
							this.responseData));
		} else {
			return 0;
		}
	}

	/**
	 * Returns the target logical subsystem SSID from offset 24
	 * @return int Target Logical Subsystem SSID from bytes 24-25
	 */
	public int getTargetLogicalSubsytemSSID() {
		//offset 24 and 25
		byte byte24 = getByteValue(24+incrementBytes);		
		byte byte25 = getByteValue(25+incrementBytes);
		return ByteArrayConverter.buildIntFromTwoBytes(new byte[] {byte24, byte25});
	}
	/**
	 * This is number of tracks possible based on range Tracks
	 * @return the int number of contiguous tracks
	 */
	public int getNumberOfContiguousTracks() {		
		// Int index 7 covers offset 28 of the first entry.
		return ccwInt[7+incrementInts];
	}
	
	/**
	 * @return the int Occurrence number of Source extent where
	 * the contiguous range starts
	 * the offset for this is 32
	 */
	public int getSourceStartExtent() {		
		return ccwInt[8+incrementInts];
	}
	
	/**
	 * @return int Occurrence number of Target extent where the contiguous range starts
	 * The offset for this is 36
	 */
	public int getTargetStartExtent() {
		return ccwInt[9+incrementInts];
	}
	
	/**
	 * @return int number of tracks remaining from the possible range tracks in mem
	 * the offset for this is 40 
	 */
	public int getNumberofTracksRemaining() {
		return ccwInt[10+incrementInts];
	}
	
	/** 
	 * This returns the percentage of remaining tracks relative to the
	 * contiguous tracks, or 0 if there are no contiguous tracks.
	 * 
	 * @return double 
	 */
	public double getPercentageLeft() {
		int numOfRemain = getNumberofTracksRemaining();
		int numOfCont = getNumberOfContiguousTracks();
		
		// using doubles here keeps the decimal places
		if (numOfCont == 0) {
			// Zero contiguous tracks returns 0.0 instead of the infinity or NaN that double
			// division would give.
			return 0.0;
		}
		// For example 25 tracks remaining of 200 gives 12.5.
		double percent = ((double) numOfRemain / (double) numOfCont) * 100;
		return percent;
	}
	
	/**
	 * The time of which the Relationship was established
	 * offset starting at 44.
	 * @return int the time of the relationship establishment
	 */
	public int getEstablishedTimeForRelationship() {
		return ccwInt[11+incrementInts];		
	}
	/**
	 * Return the most recent SnapShotTime for this Relationship
	 * offset at 48.
	 * @return int the snapShotTime
	 */
	
	public int getMostRecentSnapShotTime() {
		return ccwInt[12+incrementInts];
	}
	/**
	 * eseTarget space efficient target byte offset 19 bit 3
	 * @return boolean is true if space efficient relationship
	 */
	public boolean isExtentSpaceEfficientTarget() {
		byte byte19 = getByteValue(19+incrementBytes);
		return ByteFunctions.checkBitValue(byte19,3);
	}
	/**
	 * This returns whether or not this relationship should fail
	 * if the target runs out of space, bit 4 of byte offset 19
	 * @return boolean true if the relationship wants to fail if
	 * the target is out of space
	 */
	public boolean isFailWhenTargetOutOfSpace() {
		byte byte19 = getByteValue(19+incrementBytes);
		return ByteFunctions.checkBitValue(byte19,4);
	}
	
	/**
	 * True when bit 5 of offset 19 is set.
	 */
	public boolean isInFailedState() {
		byte byte19 = getByteValue(19+incrementBytes);
		return ByteFunctions.checkBitValue(byte19,5);
	}
	
	/**
	 * Gets the byte at the given index of the response data
	 * @param byteLocation the byte to read the value from
	 * @return byte
	 * 
	 */
	protected final byte getByteValue(int byteLocation) {
		// No bounds check: an offset past the end of the response throws
		// ArrayIndexOutOfBoundsException.
		return responseData[byteLocation];
	}

	/**
	 * Bit 6 of offset 19
	 * @return boolean true if the out of space tracks are invalid
	 */
	public boolean isOOSTracksInvalid() {
		byte byteNineteen = getByteValue(19+incrementBytes);
		return ByteFunctions.checkBitValue(byteNineteen,6);
	}
	
	/**
	 * @return boolean true if the entry size is large enough to hold SGC data
	 */
	public boolean isSGCDataAvailable() {

		// Offset 58 is byte 42 of the first entry, which starts at 16, so it exists only in
		// entries of at least 44 bytes; the SGC getters return false or 0 below that.
		if (relEntrySize >= SGC_ENTRY_BYTES) {
			return true;
		}
		
		return false;
	}

	/**
	 * Bit 2 offset 58 (SGC data only)
	 * @return boolean true if in consistency group reservation state
	 */
	public boolean isInCGReservationState() {
		if (isSGCDataAvailable()) {
			byte byte58 = getByteValue(58+incrementBytes);
			return ByteFunctions.checkBitValue(byte58,2);
		} else {
			return false;
		}
		
	}
	/** Bit 3 byte 2/offset 58 
	 * @return boolean true if sgc relationship
	 */
	public boolean isSGCRelationship() {
		if (isSGCDataAvailable()) {
			byte byte58 = getByteValue(58+incrementBytes);
			return ByteFunctions.checkBitValue(byte58,3);
		} else {
			return false;
		}
		
	}	

	/**
	 * Bit 4 byte 2/offset 58 (SGC data only)
	 * @return boolean true if sgc recovery relationship
	 */
	public boolean isSGCRecoveryRelationship() {
		if (isSGCDataAvailable()) {
			byte byte58 = getByteValue(58+incrementBytes);
			return ByteFunctions.checkBitValue(byte58,4);
		} else {
			return false;
		}
		
		
	}		

}
