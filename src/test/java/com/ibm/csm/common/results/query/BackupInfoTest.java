/*
 * Checks how BackupInfo keeps a session's backups by ID and picks the last backup, the newest
 * recoverable one and the one kept for retention. The helper builds backups that differ only in
 * ID, validity and whether all volumes were backed up.
 */
package com.ibm.csm.common.results.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

class BackupInfoTest {

    private static BackupResult backup(int id, boolean valid, boolean allVolumes) {
        BackupResult b = new BackupResult("IWNR2800I", new String[0], new Date(), "S1", id);
        b.setValid(valid);
        b.setAllVolumesBackedUp(allVolumes);
        return b;
    }

    @Test
    void recoverableBackupsAreTheNewestValidOnes() {
        BackupInfo info = new BackupInfo("S1", "H1-B1", "B1-H1");
        assertNull(info.getLastRecoverableBackup());
        info.addBackup(backup(100, true, true));
        info.addBackup(backup(300, false, true));
        info.addBackup(backup(200, true, false));

        // Of 100 (valid, all volumes), 300 (invalid) and 200 (valid, not all volumes), the last ID
        // is 300 whatever its validity. The last recoverable is 200, and retention needs both
        // flags, giving 100.
        assertEquals(300, info.getLastBackupID());
        assertEquals(200, info.getLastRecoverableBackup().getBackupID());
        assertEquals(100, info.getRecoverableBackupForRetention().getBackupID());
        // The map is sorted by ID, so headMap(200) holds only 100.
        assertEquals(1, info.getBackupMap().headMap(200).size());
        assertEquals(100, info.removeBackup(100).getBackupID());
        // With 100 gone, no backup is both valid and fully backed up, so retention gives null.
        assertNull(info.getRecoverableBackupForRetention());
        // A backup ID counts seconds: ID 200 is 200 000 ms after the epoch.
        assertEquals(new Date(200 * 1000L), BackupResult.getDateFromBackupID(200));
    }

    @Test
    void replacingTheBackupsMakesTheNewestLeftTheLastBackup() {
        BackupInfo info = new BackupInfo("S1", "H1-B1", "B1-H1");
        info.addBackup(backup(300, true, true));
        // setBackups replaces the backups rather than adding to them, so 300 is gone and the last
        // ID becomes 200.
        info.setBackups(Arrays.asList(backup(100, true, true), backup(200, true, true)));
        assertEquals(200, info.getLastBackupID());
    }
}
