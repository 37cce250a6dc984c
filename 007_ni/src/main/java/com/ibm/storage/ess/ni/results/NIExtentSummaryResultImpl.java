package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.results.NIExtentSummaryResult;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.option.config.NIExtentType;
import com.ibm.storage.ess.ni.option.config.NIVolumeType;

import java.io.Serializable;

/**
 * This class is used to represent a NIExtentSummaryResult implementation.
 */
public class NIExtentSummaryResultImpl extends NIResultImpl
	implements NIExtentSummaryResult, Serializable
{
	private static final Logger logger = NILoggerFactory
			.getLogger(NIAsyncPPRCMasterInfoImpl.class);

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	private NIVolumeID volume;
	private NIExtentType extentType;
	private int volumeDataState;
	private int volumeConfigurationState;
	private long numExtents;
	private long numRealExtents;
	private long numVirtualExtents;
	private NIVolumeType volumeType = null;
	private int storageAllocMethod = 0;
	private int numExtentsMigrating = 0;
	private NIExtentPoolID[] extentPoolsMigratingFrom;
    /**
     * totalCap, realCap, migratingCap and backupType are set only by the seventeen-argument
     * constructor. With the thirteen-argument one they stay 0, and toString still prints them as
     * 0.
     */
    private long totalCap;
    private long realCap;
    private long migratingCap;
    private int backupType;



	/**
	 * Creates an instance of this class containing the results for a extent
	 * summary operation.
	 * 
	 * @param success
	 *            The success flag
	 * @param code
	 *            The error code
	 * @param volume
	 *            The volume id this extent summary belongs to
	 * @param extentType
	 *            The type of extents
	 * @param dataState
	 *            The state of data in this volume
	 * @param volState
	 *            The state of this volume's configuration
	 * @param numExtents
	 *            The number of extents in this volume
	 * @param numRealExtents
	 *            The number of extents that are real in this volume
	 * @param numVirtExtents
	 *            The number of extents that are not yet allocated
	 * @param volumeType
	 *            The volume type
	 * @param storageAllocMethod
	 *            The storage allocation method
	 * @param numExtentsMigrating
	 *            The number of extents in migration
	 * @param extentPoolsMigratingFrom
	 *            The extent pools the extents are migrating from
	 */
	public NIExtentSummaryResultImpl(boolean success, long code,
			NIVolumeID volume, NIExtentType extentType, int dataState,
			int volState, long numExtents, long numRealExtents,
			long numVirtExtents, NIVolumeType volumeType,
			int storageAllocMethod, int numExtentsMigrating,
			NIExtentPoolID[] extentPoolsMigratingFrom)
		{

		super(success, code);

		this.volume = volume;
		this.extentType = extentType;
		this.volumeDataState = dataState;
		this.volumeConfigurationState = volState;
		this.numExtents = numExtents;
		this.numRealExtents = numRealExtents;
		this.numVirtualExtents = numVirtExtents;
		this.volumeType = volumeType;
		this.storageAllocMethod = storageAllocMethod;
		this.numExtentsMigrating = numExtentsMigrating;
		// The array is stored as given and not copied, so later changes the caller makes to it
		// show through getExtentPoolsMigratingFrom. It may be null.
		this.extentPoolsMigratingFrom = extentPoolsMigratingFrom;

	}


	/**
	 * Sets the same fields as the constructor above, plus the three capacity values and the backup
	 * type.
	 */
	public NIExtentSummaryResultImpl(boolean success, long code,
			NIVolumeID volume, NIExtentType extentType, int dataState,
			int volState, long numExtents, long numRealExtents,
			long numVirtExtents, NIVolumeType volumeType,
			int storageAllocMethod, int numExtentsMigrating,
			NIExtentPoolID[] extentPoolsMigratingFrom,
            long totalCap, long realCap, long migratingCap, int backupType)
	{

		super(success, code);

		this.volume = volume;
		this.extentType = extentType;
		this.volumeDataState = dataState;
		this.volumeConfigurationState = volState;
		this.numExtents = numExtents;
		this.numRealExtents = numRealExtents;
		this.numVirtualExtents = numVirtExtents;
		this.volumeType = volumeType;
		this.storageAllocMethod = storageAllocMethod;
		this.numExtentsMigrating = numExtentsMigrating;
		this.extentPoolsMigratingFrom = extentPoolsMigratingFrom;
		this.totalCap = totalCap;
		this.realCap = realCap;
		this.migratingCap = migratingCap;
		this.backupType = backupType;

	}

	public NIVolumeID getVolume()
	{
		return this.volume;
	}



	/**
	 * The type of extents for this volume.
	 * 
	 * @return Returns the extentType.
	 */
	public NIExtentType getExtentType()
	{
		return extentType;
	}
	/**
	 * @return Returns the volumeDataState.
	 */
	public int getVolumeDataState()
	{
		return volumeDataState;
	}
	/**
	 * @return Returns the volumeConfigurationState.
	 */
	public int getVolumeConfigurationState()
	{
		return volumeConfigurationState;
	}
	/**
	 * @return Returns the numExtents.
	 */
	public long getNumExtents()
	{
		return numExtents;
	}
	/**
	 * @return Returns the numRealExtents.
	 */
	public long getNumRealExtents()
	{
		return numRealExtents;
	}
	/**
	 * @return Returns the numVirtualExtents.
	 */
	public long getNumVirtualExtents()
	{
		return numVirtualExtents;
	}

	/**
	 * Every field is printed whether or not the result succeeded, unlike
	 * NIExtentDescriptorsResultImpl. The extentPoolsMigratingFrom array is not printed.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer(super.toString());

		sb.append("; Volume: ");
		sb.append(volume);
		sb.append("; Extent type: ");
		sb.append(extentType);
		sb.append("; Vol data state: ");
		sb.append(volumeDataState);
		sb.append("; Vol config state: ");
		sb.append(volumeConfigurationState);
		sb.append("; # extents: ");
		sb.append(numExtents);
		sb.append("; # real extents: ");
		sb.append(numRealExtents);
		sb.append("; # virtual extents: ");
		sb.append(numVirtualExtents);
		sb.append("; Volume Type: ");
		sb.append(volumeType);
		sb.append("; allocation method: ");
		sb.append(storageAllocMethod);
		sb.append("; number of extents in migration: ");
		sb.append(numExtentsMigrating);
		sb.append("; total capacity: ");
		sb.append(totalCap);
		sb.append("; real capacity: ");
		sb.append(realCap);
		sb.append("; migrating capacity: ");
		sb.append(migratingCap);
		sb.append("; backup type: ");
		sb.append(backupType);


		return sb.toString();
	}

	public int getStorageAllocMethod()
	{
		return this.storageAllocMethod;
	}
	public NIVolumeType getVolumeType()
	{
		return this.volumeType;
	}
	public int getNumExtentsMigrating()
	{
		return this.numExtentsMigrating;
	}
	/**
	 * Returns the stored array itself, so a caller that modifies it also changes this result.
	 * Returns null if null was passed in.
	 */
	public NIExtentPoolID[] getExtentPoolsMigratingFrom()
	{
		return this.extentPoolsMigratingFrom;
	}

	/**
	 * Returns totalCap, which is 0 when the thirteen-argument constructor was used.
	 */
	public long getCapacity()
	{
		return this.totalCap;
	}

	public long getRealCapacity()
	{
		return this.realCap;
	}

	public long getCapacityMigrating()
	{
		return this.migratingCap;
	}

    public int getBackupType()
    {
        return this.backupType;
    }

}
