/*
 * Decodes one consistency group entry from a raw byte slice. The constructor reads every field
 * once from fixed offsets: byte 0 for the state, bit 0 of byte 1 for the expansion-blocked flag,
 * and four-byte integers at offsets 4, 8 and 12. The getters then only return the stored values.
 */
package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;

public class SGCVolumeConsistencyGroupEntry {

	/**
	 * A byte array response from the storage.
	 */
	private final byte[] responseData;

	private final int timeStamp;

	private final int state;

	private final int sequenceNumber;

	private final int numTracksStored;

	private final boolean capacityExpansionBlocked;

	public SGCVolumeConsistencyGroupEntry(byte[] responseData) {

		this.responseData = responseData;

		state = ByteArrayConverter.convertByteToInt(getByteValue(0));

		capacityExpansionBlocked = ByteFunctions.checkBitValue(getByteValue(1), 0);

		// Bytes 2 and 3 are not read; the array must hold at least 16 bytes for the last read at
		// offset 12.
		sequenceNumber = ByteArrayConverter.getIntegerFromByteArray(ByteArrayConverter.buildByteArrayFromPortionOfByteArray(4,
				4, responseData));

		timeStamp = ByteArrayConverter.getIntegerFromByteArray(ByteArrayConverter.buildByteArrayFromPortionOfByteArray(8, 4,
				responseData));

		numTracksStored = ByteArrayConverter.getIntegerFromByteArray(ByteArrayConverter.buildByteArrayFromPortionOfByteArray(
				12, 4, responseData));
	}

	/**
	 * Gets a byte value from the consistency group entry data.
	 * 
	 * @param byteLocation
	 *            the index of the byte.
	 * @return a byte.
	 */
	protected final byte getByteValue(int byteLocation) {
		return responseData[byteLocation];
	}

	/**
	 * Returns the same stored value as getCGTimeStamp.
	 */
	protected int getTimeStamp() {
		return timeStamp;
	}

	public int getConsistencyGroupState() {
		return state;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public int getCGTimeStamp() {
		return timeStamp;
	}

	public int getNumTracksStored() {
		return numTracksStored;
	}

	public boolean isCapacityExpansionBlocked() {
		return capacityExpansionBlocked;
	}

}
