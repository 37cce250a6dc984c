/*
 * Checks two byte encoders for event data. Volume IDs become one LSS byte and one volume byte
 * each, in list order. LUN IDs are looked up one per volume in a SCSI volume-group map, and no map
 * gives no bytes.
 */
package com.ibm.storage.ess.ni.event.extensions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.ibm.storage.ess.ni.application.resource.NIVolumeGroupSCSIMap;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class NISystemEventExtractorUtilTest {
    private final NIESSID ess = new NIESSID("2107-75NR571");
    private final List<NIVolumeID> volumes = Arrays.asList(new NIVolumeID(ess, "1a05"), new NIVolumeID(ess, "02ff"));

    @Test
    void volumeIDsAreStoredAsLssAndVolumeBytes() {
        // "1a05" gives 0x1a, 0x05 and "02ff" gives 0x02, 0xff.
        assertArrayEquals(new byte[] { 0x1a, 0x05, 0x02, (byte) 0xff },
                NISystemEventExtractorUtil.storeVolumeIDs(volumes));
    }

    @Test
    void lunIDsComeFromASCSIMapAndNothingFromOtherVolumeLists() {
        // Answers 7 for volume number 5 and 200 otherwise, so the expected bytes show one lookup
        // per volume in order; 200 is stored as the signed byte -56.
        NIVolumeGroupSCSIMap map = new NIVolumeGroupSCSIMap() {
            public int getLunID(NIVolumeID volume) {
                return volume.getVolNumber() == 5 ? 7 : 200;
            }

            public List getVolumesInVolumeGroup() {
                return volumes;
            }

            public boolean contains(NIVolumeID volume) {
                return volumes.contains(volume);
            }
        };
        assertArrayEquals(new byte[] { 7, (byte) 200 }, NISystemEventExtractorUtil.storeLunIDs(volumes, map));
        // A null map yields an empty array rather than an exception.
        assertArrayEquals(new byte[0], NISystemEventExtractorUtil.storeLunIDs(volumes, null));
    }
}
