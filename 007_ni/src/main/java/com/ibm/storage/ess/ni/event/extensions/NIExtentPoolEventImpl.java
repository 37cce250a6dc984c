/*
 * Decodes a raw extent-pool event record into an NIExtentPool and reports which listener
 * interfaces receive the event. The listener array is built on first use with
 * NIExtentPoolEventListener ahead of the superclass's types, then cached in a static volatile
 * field that all instances share. extractNIExtentPool walks a fixed layout of strings and 4-byte
 * integers with a running offset. It converts hundredths-based percentages to floats, builds the
 * pool and encryption group IDs from the same storage-unit ID, and sets one value through a setter
 * after construction.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.event.extensions.NIExtentPoolEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIExtentPoolEventListener;
import com.ibm.storage.ess.ni.application.resource.NIExtentPool;
import com.ibm.storage.ess.ni.converters.NIOptionConverter;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.option.config.NIExtentType;
import com.ibm.storage.ess.ni.resource.NIExtentPoolImpl;
import com.ibm.storage.ess.ni.util.NIByteArray;

public class NIExtentPoolEventImpl extends NIEventImpl implements
		NIExtentPoolEvent, NIEventExtractionConstants {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = NILoggerFactory
			.getLogger(NIExtentPoolEventImpl.class);
	/**
	 * Filled lazily by buildListenerTypes. Concurrent first calls may each build an identical
	 * array.
	 */
	private static volatile Class[] listenerTypes = null;

	@Override
	public Class[] getListenerTypes() {
		if (NIExtentPoolEventImpl.listenerTypes == null) {
			this.buildListenerTypes();
		}
		return NIExtentPoolEventImpl.listenerTypes;
	}

	private void buildListenerTypes() {
		final Class[] superListenerTypes = super.getListenerTypes();
		final Class[] types = new Class[superListenerTypes.length + 1];
		types[0] = NIExtentPoolEventListener.class;
		System.arraycopy(superListenerTypes, 0,
				types, 1,
				superListenerTypes.length);
		NIExtentPoolEventImpl.listenerTypes = types;
	}

	/**
	 * Reads 192 bytes from startIndex, so the record must be at least that long. Traced offsets:
	 * pool number at 18, name at 22, code at 55, rank group at 75, first extent count at 103,
	 * second flag at 123, extent size at 156, last field at 188.
	 */
	protected NIExtentPool extractNIExtentPool(NIByteArray byteArray,
			int startIndex, boolean isHardwareEvent) {

		int offset;

		offset = 0;

		// 18: ESS ID
		final String extentPoolEssId = byteArray.extractString(startIndex
				+ offset, 18);
		offset += 18;
		// The ID is built from the storage-unit string alone, with no WWN, and both the pool ID
		// and the encryption group ID below use it.
		final NIESSID extentPoolUserRequestedEssId = new NIESSID(
				extentPoolEssId);
		// 4: Extent Pool number
		final NIExtentPoolID extentPoolID = new NIExtentPoolID(
				extentPoolUserRequestedEssId, byteArray.extractInt(startIndex
						+ offset));
		offset += 4;
		// 33: Extent Pool Name
		final String extentPoolName = byteArray.extractString(startIndex
				+ offset, 33, "utf-8");
		offset += 33;
		// 4: Extent Pool Code
		final int extentPoolCode = byteArray.extractInt(startIndex + offset);
		offset += 4;
		// 4: Allocated capacity
		final int allocatedCapacity = byteArray.extractInt(startIndex + offset);
		offset += 4;
		// 4: Allocation Capacity Limit
		final int capacityLimit = byteArray.extractInt(startIndex + offset);
		offset += 4;
		// 4: Extent Pool Allocation Limit
		final int extentPoolAllocationLimit = byteArray.extractInt(startIndex
				+ offset);
		offset += 4;
		// 4: Extent Pool Allocation Type
		final int extentPoolAllocationType = byteArray.extractInt(startIndex
				+ offset);
		offset += 4;
		// The stored extent type is this converted value. The raw allocation type is only its
		// input.
		final NIExtentType extentType = NIOptionConverter
				.toNIExtentType(extentPoolAllocationType);
		// 4: Extent Pool Rank Group
		final int rankGroup = byteArray.extractInt(startIndex + offset);
		offset += 4;
		// 4, skipped
		offset += 4;
		// 4, skipped
		offset += 4;
		// 4: bEAMEnabled
		final boolean isEAMEnabled = byteArray.extractBooleanZeroFalse(startIndex
				+ offset);
		offset += 4;
		// 4: Extent Pool Used Allowed Percent, in hundredths
		final int usedCapacityPercentAllowed = byteArray
				.extractInt(startIndex + offset);
		offset += 4;
		// 4: Used Storage Allowed Percent, in hundredths
		final int usedStoragePercentAllowed = byteArray
				.extractInt(startIndex + offset);
		offset += 4;
		// 4: skipped
		offset += 4;
		final int firstExtentCount = byteArray.extractInt(startIndex + offset);
		offset += 4;
		final int poolAttribute = byteArray.extractInt(startIndex + offset);
		offset += 4;
		// 3 x 4: skipped
		offset += 4;
		offset += 4;
		offset += 4;
		final boolean isSecondFlagEnabled = byteArray
				.extractBooleanZeroFalse(startIndex + offset);
		offset += 4;
		final int usedCapacityPercent = byteArray.extractInt(startIndex + offset);
		offset += 4;
		final int usedStoragePercent = byteArray.extractInt(startIndex + offset);
		offset += 4;
		final int secondExtentCount = byteArray.extractInt(startIndex + offset);
		offset += 4;
		// 4, 9 and 4: skipped
		offset += 4;
		offset += 9;
		offset += 4;
		// 4: Bgextsize
		final int extentSize = byteArray.extractInt(startIndex + offset);
		offset += 4;
		// 4: Encryption Group ID
		final NIEncryptionGroupID encryptionGroupID = new NIEncryptionGroupID(
				extentPoolUserRequestedEssId, byteArray.extractInt(startIndex
						+ offset));
		offset += 4;

		// Read here in layout order, but handed to the pool through setNumSpaceEfficientVolumes
		// after construction, not through the constructor.
		final int numSpaceEfficientVolumes = byteArray.extractInt(startIndex + offset);
		offset += 4;
		
		final int dataExtentUsage = byteArray.extractInt(startIndex + offset);
		offset += 4;
		
		final int spaceEfficientAllocated = byteArray.extractInt(startIndex + offset);
		offset += 4;
		
		// 4 licensed percent allocated, in hundredths
		final int licensedAllocatedPercent = byteArray.extractInt(startIndex + offset);
		offset += 4;
		
		// 4, free logical extents
		final int freeLogicalExtents = byteArray.extractInt(startIndex + offset);
		offset += 4;
		
		// 4 extents in dynamic pool
		final int extentsInDynamicPool = byteArray.extractInt(startIndex + offset);
		offset += 4;
		
		final int poolInfoValue = byteArray.extractInt(startIndex + offset);
		offset += 4;
		
		// The constructor takes the percentages in a different order than they are read: allowed
		// used capacity, used capacity, allowed used storage, used storage. The data extent usage
		// and space-efficient allocated values are also divided by 100.0 and cast to float, so
		// 1250 becomes 12.5.
		final NIExtentPoolImpl extentPool = new NIExtentPoolImpl(extentPoolID, extentPoolCode, extentType, extentPoolName,
				allocatedCapacity, capacityLimit, extentPoolAllocationLimit,
				extentSize, rankGroup,
				poolAttribute, isEAMEnabled, isSecondFlagEnabled,
				(float) (usedCapacityPercentAllowed / 100.0),
				(float) (usedCapacityPercent / 100.0),
				(float) (usedStoragePercentAllowed / 100.0),
				(float) (usedStoragePercent / 100.0), firstExtentCount,
				secondExtentCount, encryptionGroupID,
				(float) (dataExtentUsage / 100.0),
				(float) (spaceEfficientAllocated / 100.0),
				(float) (licensedAllocatedPercent / 100.0), freeLogicalExtents,
				extentsInDynamicPool, poolInfoValue);
		
		// This must run after construction because the constructor has no parameter for the count.
		extentPool.setNumSpaceEfficientVolumes(numSpaceEfficientVolumes);
		return extentPool;

	}

}
