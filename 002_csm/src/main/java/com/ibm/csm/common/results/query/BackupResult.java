package com.ibm.csm.common.results.query;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.results.CmdResult;

import java.util.Date;
import java.util.Map;

/**
 * A backup of a session: its ID (the time it was taken, in seconds), its time, how many copy sets
 * it holds, and whether it is valid, holds every volume and blocks expansion.
 */
public class BackupResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private static final long SEC_IN_MS = 1000L;

    private String session;

    private int backupID;

    private String backupTime;

    private int numCopySets;

    private boolean valid;

    private boolean allVolumesBackedUp;

    private boolean blockingExpansion;

    public BackupResult(String msgKey, String[] inserts, Date baseDate) {
        super(msgKey, inserts, baseDate);
    }

    public BackupResult(String msgKey, String[] inserts, Date baseDate, String session, int backupID) {
        super(msgKey, inserts, baseDate);
        this.session = session;
        setBackupID(backupID);
    }

    /**
     * @return the time a backup ID stands for: the ID is the time in seconds
     */
    public static Date getDateFromBackupID(int backupID) {
        return new Date(backupID * SEC_IN_MS);
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public int getBackupID() {
        return backupID;
    }

    /**
     * Sets the ID, and the backup time to the time it stands for.
     */
    public void setBackupID(int backupID) {
        this.backupID = backupID;
        this.backupTime = RMUtil.getFormattedDateNoMsWithTZ(getDateFromBackupID(backupID));
    }

    public String getBackupTime() {
        return backupTime;
    }

    public void setBackupTime(String backupTime) {
        this.backupTime = backupTime;
    }

    public int getNumCopySets() {
        return numCopySets;
    }

    public void setNumCopySets(int numCopySets) {
        this.numCopySets = numCopySets;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean areAllVolumesBackedUp() {
        return allVolumesBackedUp;
    }

    public void setAllVolumesBackedUp(boolean allVolumesBackedUp) {
        this.allVolumesBackedUp = allVolumesBackedUp;
    }

    public boolean isBlockingExpansion() {
        return blockingExpansion;
    }

    public void setBlockingExpansion(boolean blockingExpansion) {
        this.blockingExpansion = blockingExpansion;
    }

    @Override
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = super.buildJSONMap();
        map.put("session", session);
        map.put("backupID", backupID);
        map.put("backupTime", backupTime);
        map.put("numCopySets", numCopySets);
        map.put("valid", valid);
        map.put("allVolumesBackedUp", allVolumesBackedUp);
        map.put("blockingExpansion", blockingExpansion);
        return map;
    }
}
