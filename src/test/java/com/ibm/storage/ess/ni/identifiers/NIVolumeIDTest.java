/*
 * Checks how NIVolumeID and NIESSID split their text forms. A four-hex-digit volume number splits
 * into LSS and volume. An image name splits into plant, sequence and, when present, model. It also
 * checks that the backup type takes part in volume ID equality.
 */
package com.ibm.storage.ess.ni.identifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.ibm.storage.ess.ni.application.resource.NIVolumeBackupType;

import org.junit.jupiter.api.Test;

class NIVolumeIDTest {

    @Test
    void volumeNumberSplitsIntoLssAndVolume() {
        // In "1a05" the first two hex digits (0x1a) are the LSS and the last two (0x05) the
        // volume.
        NIVolumeID id = new NIVolumeID(new NIESSID("2107-75NR571"), "1a05");
        assertEquals(0x1a, id.getLSS().getLSSNumber());
        assertEquals(5, id.getVolNumber());
        assertEquals("75", id.getESS().getManufacturePlant());
        assertEquals("NR571", id.getESS().getSequence());
        assertEquals(new NIVolumeID(new NILSSID(new NIESSID("2107-75NR571"), 0x1a), 5), id);
    }

    @Test
    void backupVolumeIsNotTheRegularVolumeOfTheSameNumber() {
        // This form puts the model "961" between the dash and the asterisk.
        NIESSID ess = new NIESSID("2107-961*75NR571");
        NIVolumeID regular = new NIVolumeID(ess, "0001");
        NIVolumeID backup = new NIVolumeID(ess, "0001", NIVolumeBackupType.BACKUP);
        assertNotEquals(regular, backup);
        // BACKUP is reported as the integer 1.
        assertEquals(1, backup.getIntegerVolumeBackupType());
        assertEquals("961", ess.getModel());
    }
}
