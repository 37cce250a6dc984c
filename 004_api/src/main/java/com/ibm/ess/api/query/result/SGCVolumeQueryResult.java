/*
 * Parses the reply to a volume SGC query, which is a 64-byte header followed by consistency group
 * entries. The constructor first trims the data to the header plus count times entry size and
 * stores it in the superclass. Only when the response code is 0 and the relationship byte is
 * nonzero does it slice each entry into an SGCVolumeConsistencyGroupEntry. Header getters read
 * fixed offsets from the stored data on each call, so they see the trimmed array.
 */
package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

public final class SGCVolumeQueryResult extends ReadSubSystemDataResult {

	/**
	 * The class's serial ID.
	 */
	private static final long serialVersionUID = -1308675771133483905L;

	/**
	 * Header byte offsets: each constant below is an index into the response data, and two-byte
	 * counts occupy that index and the following byte.
	 */
	private static final int RESERVED_FOR_FLAGS_INDEX = 2;

	private static final int RELATIONSHIP_TYPE = 4;

	private static final int SGC_VOLUME_RELATIONSHIP_STATE = 5;

	private static final int CONSISTENCY_GRP_RECOVERY_TYPS = 6;

	private static final int MAX_NUMBER_OF_CGS = 8;

	private static final int NUMBER_OF_CONSISTENCY_GROUP_ENTRIES_REPORTED = 10;

	private static final int SIZE_OF_CONSISTENCY_GROUP_ENTRY = 12;

	private static final int CURRENT_CONTROL_UNIT_TIMESTAMP = 16;

	/**
	 * Entries start right after the header, so this equals HEADER_PORTION_LENGTH.
	 */
	private static final int CG_ENTRY_INDEX = 64;

	/**
	 * The SGCVolumeConsistencyGroupEntries for this volume.
	 */
	private SGCVolumeConsistencyGroupEntry[] sgcConsistencyGroups = null;

	private static final int HEADER_PORTION_LENGTH = 64;

	private static final int MIN_LENGTH = HEADER_PORTION_LENGTH;

	private static final int MAX_LENGTH = 16064;

	/**
	 * Values of the relationship byte at offset 4; isDataInAccessible and
	 * isRelationshipFailedState test for 2 and 3 directly.
	 */
	public static final int VOL_NO_SGC_RELATIONSHIP_TYPE = 0;

	public static final int VOL_IN_SGC_RELATIONSHIP_TYPE = 1;

	public static final int VOL_SGC_RELATIONSHIP_UNKNOWN_TYPE = 2;

	public static final int VOL_SGC_RELATIONSHIP_FAILED_TYPE = 3;

	/**
	 * Passes the response code to the superclass and passes in an array of
	 * bytes to be processed.
	 * 
	 * @param responseCode
	 *            an int.
	 * @param responseData
	 *            a byte array.
	 */
	public SGCVolumeQueryResult(int responseCode, byte[] responseData) {
		super(responseCode);

		final String METHOD = "SGCVolumeQueryResult";

		responseData = trimToCorrectLength(responseCode, responseData);
		// Must come before the check below, since getByteValue reads through getResponseData.
		setResponseData(responseData);

		// The && keeps the relationship check from reading data when the code is nonzero.
		// Relationship values 2 and 3 also pass, so entries are parsed for those states too;
		// otherwise an empty array is stored, so the field is never left null.
		if (responseCode == 0 && isInSafeGuardRelationship()) {

			sgcConsistencyGroups = new SGCVolumeConsistencyGroupEntry[getNumberOfCGEntriesReportedForVolume()];

			for (int i = 0; i < sgcConsistencyGroups.length; i++) {

				final byte[] cgResponseData = new byte[getSizeOfCGEntryForVolume()];

				int indexOffset = i * getSizeOfCGEntryForVolume();

				// Entry i starts at 64 + i * size; with 16-byte entries, entry 2 is copied from
				// bytes 96 to 111.
				System.arraycopy(responseData, CG_ENTRY_INDEX + indexOffset, cgResponseData, 0, getSizeOfCGEntryForVolume());

				sgcConsistencyGroups[i] = new SGCVolumeConsistencyGroupEntry(cgResponseData);

			}

		}
		else
			sgcConsistencyGroups = new SGCVolumeConsistencyGroupEntry[0];

	} // <init>

	/**
	 * Gets the number of bytes returned.
	 * 
	 * @return an int.
	 */
	public int getNumOfBytes() {

		// Bytes 0 and 1 of the response hold the byte count.
		return ByteArrayConverter.getIntegerFromByteArray(ByteArrayConverter.buildByteArrayFromPortionOfByteArray(0, 2,
				getResponseData()));

	} // getNumOfBytes

	/**
	 * Returns if the storage is in a SGC pair.
	 * 
	 * @return a boolean.
	 */
	public boolean isInSafeGuardRelationship() {

		// Any nonzero value counts, including the unknown (2) and failed (3) types.
		if (getByteValue(RELATIONSHIP_TYPE) == 0)
			return false;
		else
			return true;

	} // isInSafeGuardRelationship

	public boolean isDataInAccessible() {

		return getByteValue(RELATIONSHIP_TYPE) == 2;

	}

	public boolean isRelationshipFailedState() {

		return getByteValue(RELATIONSHIP_TYPE) == 3;

	}

	/**
	 * Gets the SGC volume relationship state.
	 * 
	 * @return an int.
	 */
	public int getRelationShipState() {

		return ByteArrayConverter.convertByteToInt(getByteValue(SGC_VOLUME_RELATIONSHIP_STATE));

	}

	protected byte getConsistencyGroupRecoveryType() {
		return getByteValue(CONSISTENCY_GRP_RECOVERY_TYPS);
	}

	/**
	 * Bits 0 to 3 of byte 6 each carry one recovery-type flag.
	 */
	public boolean isRecoverToRecoveryVolume() {
		return ByteFunctions.checkBitValue(getConsistencyGroupRecoveryType(), 0);
	}

	public boolean isReservedForRestoreToProduction() {
		return ByteFunctions.checkBitValue(getConsistencyGroupRecoveryType(), 1);
	}

	public boolean isReservedForRevertToProduction() {
		return ByteFunctions.checkBitValue(getConsistencyGroupRecoveryType(), 2);
	}

	public boolean isRecoveryRelationshipInFailedState() {
		return ByteFunctions.checkBitValue(getConsistencyGroupRecoveryType(), 3);
	}

	/**
	 * Bit 0 of the flags byte at offset 2.
	 */
	public boolean isBackupCapacityExpanding() {
		return ByteFunctions.checkBitValue(getByteValue(RESERVED_FOR_FLAGS_INDEX), 0);
	}

	public int getMaximumNumberOfCGEntriesForVolume() {

		final String METHOD = "getMaximumNumberOfCGEntriesForVolume";

		// The count is built from bytes 8 and 9, in that order; each count getter logs its result
		// as an exit message before returning it.
		int entries = ByteArrayConverter.buildIntFromTwoBytes(new byte[] { getByteValue(MAX_NUMBER_OF_CGS),
				getByteValue(MAX_NUMBER_OF_CGS + 1) });

		Logger.exit(this, METHOD, "entries = " + entries);

		return entries;

	}

	public int getNumberOfCGEntriesReportedForVolume() {

		final String METHOD = "getNumberOfCGEntriesReportedForVolume";

		int entries = ByteArrayConverter.buildIntFromTwoBytes(new byte[] {
				getByteValue(NUMBER_OF_CONSISTENCY_GROUP_ENTRIES_REPORTED),
				getByteValue(NUMBER_OF_CONSISTENCY_GROUP_ENTRIES_REPORTED + 1) });

		Logger.exit(this, METHOD, "entries = " + entries);

		return entries;

	}

	public int getSizeOfCGEntryForVolume() {

		final String METHOD = "getSizeOfCGEntryForVolume";

		// The entry size is a single byte at offset 12.
		byte byteEntry = getByteValue(SIZE_OF_CONSISTENCY_GROUP_ENTRY);

		Logger.exit(this, METHOD, "size = " + byteEntry);

		return byteEntry;

	}

	public int getControlUnitTimeStamp() {

		final String METHOD = "getControlUnitTimeStamp";

		byte[] byteArray = new byte[4];

		// Reads four bytes from offset 16, so the data must be at least 20 bytes long.
		System.arraycopy(getResponseData(), CURRENT_CONTROL_UNIT_TIMESTAMP, byteArray, 0, 4);

		int timestamp = ByteArrayConverter.getIntegerFromByteArray(byteArray);

		Logger.exit(this, METHOD, "timestamp = " + timestamp);

		return timestamp;

	}

	public SGCVolumeConsistencyGroupEntry[] getConsistencyGroups() {
		return sgcConsistencyGroups;
	}

	/**
	 * This method gets a byteValue from the response data.
	 * 
	 * @param byteLocation
	 *            an int. The index of the byte.
	 * @return a byte.
	 */
	protected final byte getByteValue(int byteLocation) {

		// Indexes the stored data without a bounds check, so offsets must lie within the trimmed
		// array.
		return getResponseData()[byteLocation];

	} // getByteValue

	/**
	 * Removes invalid bytes from responseData.
	 * 
	 * @param responseCode
	 *            A response code.
	 * @param responseData
	 *            The total byte array response.
	 * 
	 * @return The total byte array response minus invalid bytes.
	 */
	protected static byte[] trimToCorrectLength(int responseCode, byte[] responseData) {
		final String METHOD = "trimToCorrectLength()";

		// Trimming is skipped for nonzero codes, null data or data shorter than the 64-byte
		// header, which are returned as given.
		if (responseCode == 0 && responseData != null && responseData.length >= MIN_LENGTH) {

			int entriesSize = ByteArrayConverter.convertByteToInt(responseData[SIZE_OF_CONSISTENCY_GROUP_ENTRY]);
			int entriesCount = ByteArrayConverter.buildIntFromTwoBytes(new byte[] {
					responseData[NUMBER_OF_CONSISTENCY_GROUP_ENTRIES_REPORTED],
					responseData[NUMBER_OF_CONSISTENCY_GROUP_ENTRIES_REPORTED + 1] });

			// For example, 3 entries of 16 bytes give 3 * 16 + 64 = 112, so a 200-byte reply is
			// cut to its first 112 bytes.
			int size = (entriesSize * entriesCount) + MIN_LENGTH;

			// Only shortens: if the computed size is equal or larger, the original array is
			// returned unchanged.
			if (size < responseData.length) {
				byte[] trimmedResponseData = new byte[size];
				System.arraycopy(responseData, 0, trimmedResponseData, 0, size);

				Logger.exit(new Object(), METHOD, "size trimmed to: " + String.valueOf(size));

				return trimmedResponseData;
			}

			Logger.exit(new Object(), METHOD, String.valueOf(size));

		}

		return responseData;
	} // trimToCorrectLength
}
