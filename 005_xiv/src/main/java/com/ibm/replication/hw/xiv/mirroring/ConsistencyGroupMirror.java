package com.ibm.replication.hw.xiv.mirroring;

/**
 * Consistency group mirror. By default it is synchronous best effort with no RPOs or schedules,
 * and it validates its fields when constructed.
 */
public class ConsistencyGroupMirror extends Mirror {

	// class fields
	private String cgName = null;
	private String slaveCgName = null;
	private SyncType syncType = SyncType.sync_best_effort;
	private int rpo = 0;
	private int remoteRpo = 0;
	private String scheduleName = null;
	private String remoteScheduleName = null;
	private boolean multisite = false;

	/**
	 * Construct a mirror object with the given source cg name and slave cg name.
	 * The type of the mirror is synchronous best effort.
	 * 
	 * @param targetName
	 * @param cgName
	 * @param slaveCgName
	 */
	public ConsistencyGroupMirror(final String targetName, final String cgName,
		final String slaveCgName) {
		// The defaults pass validation, because best effort needs no RPO or schedule and multisite
		// stays false.
		super(targetName);
		this.cgName = cgName;
		this.slaveCgName = slaveCgName;
		CheckParameters();
	}

	/**
	 * Construct a mirror object with the given cg names, 
	 * type and recovery point objectives. 
	 * 
	 * @param targetName
	 * @param cgName
	 * @param slaveCgName
	 * @param syncType
	 * @param rpo
	 * @param remoteRpo
	 * @param scheduleName
	 * @param remoteScheduleName
	 * @param multisite
	 */
	public ConsistencyGroupMirror(final String targetName, final String cgName,
		final String slaveCgName, final SyncType syncType, final int rpo,
		final int remoteRpo, final String scheduleName,
		final String remoteScheduleName, final boolean multisite) {
		super(targetName);
		this.cgName = cgName;
		this.slaveCgName = slaveCgName;
		this.syncType = syncType;
		this.rpo = rpo;
		this.remoteRpo = remoteRpo;
		this.scheduleName = scheduleName;
		this.remoteScheduleName = remoteScheduleName;
		this.multisite = multisite;
		// Must run after every field is set, since the rules depend on the sync type, the RPOs and
		// multisite together.
		CheckParameters();
	}

	/**
	 * Rules: both group names must be non-empty. async_interval needs nonzero local and remote
	 * RPOs and both schedule names. sync_best_effort forbids multisite. Other sync types are not
	 * checked further.
	 */
	private void CheckParameters() {
		if ((cgName == null) || ("".equals(cgName))) {
			throw new IllegalArgumentException("Consistency Group name must not be null or empty");
		}
		if ((slaveCgName == null) || ("".equals(slaveCgName))) {
			throw new IllegalArgumentException("Slave Consistency Group name must not be null or empty");
		}
		if (this.syncType == SyncType.async_interval) {
			if (this.rpo == 0) {
				throw new IllegalArgumentException("recovery point objective must be greater than 0");
			}
			if (this.remoteRpo == 0) {
				throw new IllegalArgumentException("remote recovery point objective must be greater than 0");
			}
			if ((this.scheduleName == null) || ("".equals(scheduleName))) {
				throw new IllegalArgumentException("schedule name must not be null or empty.");
			}
			if ((this.remoteScheduleName == null) || ("".equals(remoteScheduleName))) {
				throw new IllegalArgumentException("remote schedule name must not be null or empty.");
			}
		}
		if (this.syncType == SyncType.sync_best_effort) {
			if(this.multisite) {
				throw new IllegalArgumentException("multisite is only valid for an asynchronous relationship");
			}			
		}
	}

	public String getCgName() {
		return cgName;
	}

	public String getSlaveCgName() {
		return slaveCgName;
	}

	public String getSyncType() {
		return syncType.toString();
	}

	/**
	 * Zero maps to null so CreateMirrorCommand leaves the rpo argument out. For example, rpo 0
	 * sends nothing and rpo 30 sends "30".
	 */
	public String getRpo() {
		if (rpo == 0) {
			return null;
		}
		return Integer.valueOf(rpo).toString();
	}

	/**
	 * Same mapping as getRpo: 0 becomes null and the remote_rpo argument is omitted.
	 */
	public String getRemoteRpo() {
		if (remoteRpo == 0) {
			return null;
		}
		return Integer.valueOf(remoteRpo).toString();
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public String getRemoteScheduleName() {
		return remoteScheduleName;
	}
	
	/**
	 * Returned as "yes" or "no". CreateMirrorCommand sends part_of_multisite only for "yes".
	 */
	public String getMultisite() {
		return multisite ? "yes" : "no";
	}
}
