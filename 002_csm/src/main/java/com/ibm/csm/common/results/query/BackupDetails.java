/*
 * Wraps a BackupResult with the name of the sequence it was taken on and its volumes. buildJSONMap
 * starts from the backup's own map, or the base result's map when there is no backup, and then
 * adds the sequence name and one map per volume.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A backup with the sequence it was taken on and its volumes.
 */
public class BackupDetails extends CmdResult {

    private static final long serialVersionUID = 1L;

    private final BackupResult backup;

    private String backupSeqName;

    private Collection<BackupVolume> backupVolumes = new ArrayList<BackupVolume>();

    public BackupDetails(BackupResult backup) {
        // A null backup still builds: the message key and base date become null and the inserts an
        // empty array.
        super(backup == null ? null : backup.getMsgKey(), backup == null ? new String[0] : backup.getInserts(),
                backup == null ? null : backup.getBaseDate());
        this.backup = backup;
    }

    public void setBackupSeqName(String backupSeqName) {
        this.backupSeqName = backupSeqName;
    }

    public void setBackupVolumes(Collection<BackupVolume> backupVolumes) {
        // Null becomes an empty list, so buildJSONMap then writes an empty volumes list instead of
        // failing in its loop.
        this.backupVolumes = backupVolumes == null ? new ArrayList<BackupVolume>() : backupVolumes;
    }

    /**
     * @return the map of the backup, with the sequence (backupSeqName) and the volume maps (volumes)
     */
    @Override
    public Map<String, Object> buildJSONMap() {
        // Starting from the backup's map keeps its keys, such as session and backupID, and the two
        // keys added below replace any keys of the same name.
        Map<String, Object> map = backup == null ? super.buildJSONMap() : backup.buildJSONMap();
        map.put("backupSeqName", backupSeqName);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (BackupVolume v : backupVolumes) {
            list.add(v.buildJSONMap());
        }
        map.put("volumes", list);
        return map;
    }
}
