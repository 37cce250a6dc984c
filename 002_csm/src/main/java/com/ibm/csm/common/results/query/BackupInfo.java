package com.ibm.csm.common.results.query;

import com.ibm.csm.common.serializable.SerializeException;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The backups of a session (by backup ID, oldest first), the sequences they are taken and
 * recovered on, the last backup and the last recovered one, and the tasks that take backups.
 */
public class BackupInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sessionName;

    private final String backupSequence;

    private final String backupRecoverySequence;

    private final ConcurrentSkipListMap<Integer, BackupResult> backups = new ConcurrentSkipListMap<Integer, BackupResult>();

    private final Map<Integer, ScheduledTaskInfo> backupTasks = new ConcurrentSkipListMap<Integer, ScheduledTaskInfo>();

    private int lastBackupID;

    private String lastBackupTime;

    private String lastRecoveredBackup;

    private int lastRecoveredBackupID;

    private int maxBackups;

    public BackupInfo(String sessionName, String backupSequence, String backupRecoverySequence) {
        this.sessionName = sessionName;
        this.backupSequence = backupSequence;
        this.backupRecoverySequence = backupRecoverySequence;
    }

    public BackupInfo(String sessionName, String backupSequence, int lastBackupID, String lastBackupTime,
            String backupRecoverySequence, String lastRecoveredBackup, int lastRecoveredBackupID) {
        this(sessionName, backupSequence, backupRecoverySequence);
        this.lastBackupID = lastBackupID;
        this.lastBackupTime = lastBackupTime;
        this.lastRecoveredBackup = lastRecoveredBackup;
        this.lastRecoveredBackupID = lastRecoveredBackupID;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getBackupSequence() {
        return backupSequence;
    }

    public String getBackupRecoverySequence() {
        return backupRecoverySequence;
    }

    /**
     * Adds a backup; a backup newer than the last one becomes the last backup.
     */
    public void addBackup(BackupResult backup) {
        backups.put(backup.getBackupID(), backup);
        if (backup.getBackupID() >= lastBackupID) {
            lastBackupID = backup.getBackupID();
            lastBackupTime = backup.getBackupTime();
        }
    }

    /**
     * Replaces the backups.
     */
    public void setBackups(Collection<BackupResult> list) {
        backups.clear();
        lastBackupID = 0;
        lastBackupTime = null;
        if (list != null) {
            for (BackupResult b : list) {
                addBackup(b);
            }
        }
    }

    /**
     * Removes a backup; when it was the last one, the newest backup left becomes the last backup
     * (none: 0, which Terminate reads as no backups to expire).
     *
     * @return the backup removed, or null when there was none of that ID
     */
    public BackupResult removeBackup(int backupID) {
        BackupResult removed = backups.remove(backupID);
        if (backupID == lastBackupID) {
            Map.Entry<Integer, BackupResult> newest = backups.lastEntry();
            lastBackupID = newest == null ? 0 : newest.getKey();
            lastBackupTime = newest == null ? null : newest.getValue().getBackupTime();
        }
        return removed;
    }

    /**
     * @return the backups by ID, oldest first
     */
    public ConcurrentSkipListMap<Integer, BackupResult> getBackupMap() {
        return backups;
    }

    /**
     * @return the backups, oldest first
     */
    public List<BackupResult> getBackups() {
        return new ArrayList<BackupResult>(backups.values());
    }

    public BackupResult getBackupResult(int backupID) {
        return backups.get(backupID);
    }

    public int getTotalNumBackups() {
        return backups.size();
    }

    public int getLastBackupID() {
        return lastBackupID;
    }

    /**
     * @return the time of the last backup, or null when none was taken
     */
    public String getLastBackupTime() {
        return lastBackupTime;
    }

    /**
     * @return the newest valid backup, or null
     */
    public BackupResult getLastRecoverableBackup() {
        for (BackupResult b : backups.descendingMap().values()) {
            if (b.isValid()) {
                return b;
            }
        }
        return null;
    }

    /**
     * @return the newest valid backup that holds every volume: the one older backups are kept
     *         for; null when there is none
     */
    public BackupResult getRecoverableBackupForRetention() {
        for (BackupResult b : backups.descendingMap().values()) {
            if (b.isValid() && b.areAllVolumesBackedUp()) {
                return b;
            }
        }
        return null;
    }

    /**
     * @return the time of the backup last recovered, or null
     */
    public String getLastRecoveredBackup() {
        return lastRecoveredBackup;
    }

    public void setLastRecoveredBackup(String lastRecoveredBackup) {
        this.lastRecoveredBackup = lastRecoveredBackup;
    }

    public int getLastRecoveredBackupID() {
        return lastRecoveredBackupID;
    }

    public void setLastRecoveredBackupID(int lastRecoveredBackupID) {
        this.lastRecoveredBackupID = lastRecoveredBackupID;
    }

    public int getMaxBackups() {
        return maxBackups;
    }

    public void setMaxBackups(int maxBackups) {
        this.maxBackups = maxBackups;
    }

    public void addBackupTask(ScheduledTaskInfo task) {
        backupTasks.put(task.getId(), task);
    }

    /** @return the tasks that take backups, by ID */
    public ScheduledTaskInfo[] getBackupTasks() {
        return backupTasks.values().toArray(new ScheduledTaskInfo[0]);
    }

    public void removeBackupTask(int id) {
        backupTasks.remove(id);
    }

    /**
     * @return the backup info as an XML element BackupInfo, with one Backup element per backup
     */
    public String toXML() throws SerializeException {
        StringBuilder sb = new StringBuilder("<BackupInfo");
        attr(sb, "session", sessionName);
        attr(sb, "backupSequence", backupSequence);
        attr(sb, "recoverySequence", backupRecoverySequence);
        attr(sb, "lastBackupID", String.valueOf(lastBackupID));
        attr(sb, "lastBackupTime", lastBackupTime);
        attr(sb, "lastRecoveredBackup", lastRecoveredBackup);
        attr(sb, "lastRecoveredBackupID", String.valueOf(lastRecoveredBackupID));
        attr(sb, "maxBackups", String.valueOf(maxBackups));
        sb.append('>');
        for (BackupResult b : backups.values()) {
            sb.append("<Backup");
            attr(sb, "id", String.valueOf(b.getBackupID()));
            attr(sb, "time", b.getBackupTime());
            attr(sb, "valid", String.valueOf(b.isValid()));
            attr(sb, "allVolumesBackedUp", String.valueOf(b.areAllVolumesBackedUp()));
            attr(sb, "numCopySets", String.valueOf(b.getNumCopySets()));
            attr(sb, "msg", b.getMsgKey());
            sb.append("/>");
        }
        sb.append("</BackupInfo>");
        return sb.toString();
    }

    private static void attr(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("<", "&lt;")
                    .replace("\"", "&quot;")).append('"');
        }
    }
}
