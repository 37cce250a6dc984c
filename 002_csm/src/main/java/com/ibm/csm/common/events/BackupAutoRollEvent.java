package com.ibm.csm.common.events;

import com.ibm.csm.common.communication.CSMEvent;

/**
 * A session's oldest backup was removed to make room for a new one.
 */
public class BackupAutoRollEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;

	private final int backupID;
	private final String backupTime;
	private final String sessionName;

	public BackupAutoRollEvent(int backupID, String backupTime, String sessionName) {
		this.backupID = backupID;
		this.backupTime = backupTime;
		this.sessionName = sessionName;
	}

	public int getBackupID() {
		return backupID;
	}

	public String getBackupTime() {
		return backupTime;
	}

	public String getSessionName() {
		return sessionName;
	}
}
