package com.ibm.replication.hw.xiv.mirroring;

/**
 * Mirror definition for a pair of volumes.
 * 
 *
 */
public class VolumeMirror extends Mirror {
	
	/**
	 * Required: CheckParameters rejects null or "" with IllegalArgumentException.
	 */
	private String volumeName = null;
	/**
	 * Required: CheckParameters rejects null or "" with IllegalArgumentException.
	 */
	private String slaveVolumeName = null;
	private boolean createSlave = false;
	private String remotePoolName = null;
	/**
	 * This default applies to the constructors without a syncType argument. With it the
	 * async_interval checks are skipped, and multisite must stay false.
	 */
	private SyncType syncType = SyncType.sync_best_effort;
	/**
	 * Zero means "not set". getRpo reports it as null, and CheckParameters rejects it for
	 * async_interval.
	 */
	private int rpo = 0;
	private int remoteRpo = 0;
	private String scheduleName = null;
	private String remoteScheduleName = null;
	private boolean multisite = false;
	private InitType initType = InitType.defaultInitType;
	
	
	/**
	 * Creates a mirror definition for a volume
	 * @param targetName Name of target XIV
	 * @param volumeName Name of the master volume
	 * @param slaveVolumeName Name of the slave volume
	 * @param initType Initialization type
	 */
	public VolumeMirror(String targetName, String volumeName, String slaveVolumeName, InitType initType) {
		super(targetName);
		
		this.volumeName = volumeName;
		this.slaveVolumeName = slaveVolumeName;
		this.initType = initType;
		
		// CheckParameters runs after every field is assigned; calling it earlier would validate
		// the defaults instead. Here syncType stays sync_best_effort and multisite false, so only
		// the two name checks can fail.
		CheckParameters();
	}
	
	
	/**
	 * Creates a mirror definition for a volume
	 * @param targetName Name of target XIV
	 * @param volumeName Name of the master volume
	 * @param slaveVolumeName Name of the slave volume
	 * @param syncType Synchronisation type
	 * @param rpo Recovery point objective
	 * @param remoteRpo Remote recovery point objective
	 * @param scheduleName Schedule name
	 * @param remoteScheduleName Remote schedule name
	 * @param multisite Multisite relationship (asynchronous only)
	 * @param initType Initialization type
	 */
	public VolumeMirror(String targetName, String volumeName, String slaveVolumeName, 
			SyncType syncType, int rpo, int remoteRpo, String scheduleName, String remoteScheduleName, boolean multisite, InitType initType) {
		super(targetName);
		
		this.volumeName = volumeName;
		this.slaveVolumeName = slaveVolumeName;
		this.syncType = syncType;
		this.rpo = rpo;
		this.remoteRpo = remoteRpo;
		this.scheduleName = scheduleName;
		this.remoteScheduleName = remoteScheduleName;
		this.multisite = multisite;
		this.initType = initType;
		
		CheckParameters();
	}
	
	
	/**
	 * Creates a mirror definition for a volume
	 * @param targetName Name of target XIV host.
	 * @param volumeName Name of the master volume
	 * @param slaveVolumeName Name of the slave volume
	 * @param createSlave Create slave volume
	 * @param remotePoolName Name of slave volume pool
	 * @param initType Initialization type
	 */
	public VolumeMirror(String targetName, String volumeName, String slaveVolumeName, boolean createSlave,
			String remotePoolName, InitType initType) {
		super(targetName);
		
		this.volumeName = volumeName;
		this.slaveVolumeName = slaveVolumeName;
		this.createSlave = createSlave;
		this.remotePoolName = remotePoolName;
		this.initType = initType;
		
		// With createSlave true, remotePoolName must also be non-empty or construction fails.
		CheckParameters();
	}
	
	
	/**
	 * Creates a mirror definition for a volume
	 * @param targetName Name of target XIV host.
	 * @param volumeName Name of the master volume
	 * @param slaveVolumeName Name of the slave volume
	 * @param createSlave Create slave volume
	 * @param remotePoolName Name of slave volume pool
	 * @param syncType Synchronisation type
	 * @param rpo Recovery point objective
	 * @param remoteRpo Remote recovery point objective
	 * @param scheduleName Schedule name
	 * @param remoteScheduleName Remote schedule name
	 * @param multisite Multisite relationship (asynchronous only)
	 * @param initType Initialization type
	 */
	public VolumeMirror(String targetName, String volumeName, String slaveVolumeName, boolean createSlave,
			String remotePoolName, SyncType syncType, int rpo, int remoteRpo, String scheduleName, String remoteScheduleName, boolean multisite, InitType initType) {
		super(targetName);
		
		this.volumeName = volumeName;
		this.slaveVolumeName = slaveVolumeName;
		this.createSlave = createSlave;
		this.remotePoolName = remotePoolName;
		this.syncType = syncType;
		this.rpo = rpo;
		this.remoteRpo = remoteRpo;
		this.scheduleName = scheduleName;
		this.remoteScheduleName = remoteScheduleName;
		this.multisite = multisite;
		this.initType = initType;
		
		CheckParameters();
	}
	
	
	/**
	 * Throws IllegalArgumentException at the first broken rule, in the order written. An empty
	 * string counts as missing for every name. initType is not checked.
	 */
	private void CheckParameters() {
		if ( (volumeName == null) || ("".equals(volumeName)) )
			throw new IllegalArgumentException("volume name must not be null or empty");
		
		if ( (slaveVolumeName == null) || ("".equals(slaveVolumeName)) )
			throw new IllegalArgumentException("slave volume name must not be null or empty");
		
		// The pool name is needed only when the slave is created. With createSlave false it may be
		// null.
		if ( (createSlave) && ( (remotePoolName == null) || ("".equals(remotePoolName)) ) )
			throw new IllegalArgumentException("remote pool name must not be null or empty");
		
		// Only async_interval needs both RPOs and both schedule names. Other sync types ignore
		// these fields.
		if (syncType == SyncType.async_interval) {
			if (rpo == 0)
				throw new IllegalArgumentException("recovery point objective must be greater than 0");
			
			if (remoteRpo == 0)
				throw new IllegalArgumentException("remote recovery point objective must be greater than 0");
			
			if ( (scheduleName == null) || ("".equals(scheduleName)) )
				throw new IllegalArgumentException("schedule name must not be null or empty.");

			if ( (remoteScheduleName == null) || ("".equals(remoteScheduleName)) )
				throw new IllegalArgumentException("remote schedule name must not be null or empty.");
		}
			
		// multisite is refused only with sync_best_effort. Every other sync type accepts it.
		if ( (syncType == SyncType.sync_best_effort) && multisite)
			throw new IllegalArgumentException("multisite is only valid for an asynchronous relationship");
	}


	/**
	 * @return the volumeName
	 */
	public String getVolumeName() {
		return volumeName;
	}


	/**
	 * @return the slaveVolumeName
	 */
	public String getSlaveVolumeName() {
		return slaveVolumeName;
	}


	/**
	 * @return the createSlave
	 */
	public String getCreateSlave() {
		// Returns capitalised "Yes"/"No", while getMultisite returns lowercase "yes"/"no".
		return ( (createSlave) ? "Yes" : "No");
	}


	/**
	 * @return the remotePoolName
	 */
	public String getRemotePoolName() {
		return remotePoolName;
	}


	public String getSyncType() {
		// A syncType passed as null makes this throw NullPointerException.
		return syncType.toString();
	}


	public String getRpo() {
		// Zero is reported as null rather than "0". For example, 0 gives null and 15 gives "15".
		return ( (rpo == 0) ? null : Integer.valueOf(rpo).toString() );
	}


	public String getRemoteRpo() {
		return ( (remoteRpo == 0) ?  null : Integer.valueOf(remoteRpo).toString() );
	}


	public String getScheduleName() {
		return scheduleName;
	}


	public String getRemoteScheduleName() {
		return remoteScheduleName;
	}


	public String getMultisite() {
		return (multisite ? "yes" : "no");
	}
	
	public String getInitType() {
		return initType.toString();
	}
	
	/**
	 * Not revalidated, since CheckParameters never looks at initType. A null value makes
	 * getInitType throw NullPointerException.
	 */
	public void setInitType(InitType initType) {
		this.initType = initType;
	}
	
}
