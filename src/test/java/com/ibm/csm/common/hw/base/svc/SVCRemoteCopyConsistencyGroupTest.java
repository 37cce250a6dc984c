/*
 * Checks how an SVC remote-copy consistency group is stored in one name string and parsed back,
 * and how an SVC vdisk ID is split into cluster and vdisk number. parseConsistencyGroup receives
 * the copy type as a separate argument, here 2.
 */
package com.ibm.csm.common.hw.base.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.ibm.csm.common.hw.base.VolumeBuildException;

class SVCRemoteCopyConsistencyGroupTest {

    @Test
    void theStoredNameReadsBackTheGroupAndItsPartner() {
        // This cluster, group ID 7 and a partner cluster make an inter-cluster group whose remote
        // group ID is not yet known.
        SVCRemoteCopyConsistencyGroup group = new SVCRemoteCopyConsistencyGroup("clusterA", "7", "clusterB");
        group.setConsistencyGroupName("sess1");
        assertTrue(group.isInterCluster());
        assertFalse(group.isRemoteConsistencyGroupIDKnown());

        // getCGroupName is the stored form; parsing it must restore each field set above.
        SVCRemoteCopyConsistencyGroup read = SVCRemoteCopyConsistencyGroup.parseConsistencyGroup(group.getCGroupName(), 2);
        assertEquals("clusterA", read.getSystemName());
        assertEquals("7", read.getSystemConsistencyGroupID());
        assertEquals("sess1", read.getConsistencyGroupName());
        assertEquals("clusterB", read.getRemoteClusterName());
        assertFalse(read.isRemoteConsistencyGroupIDKnown());
        assertEquals(2, read.getCopyType());

        // Once set, the remote group ID is carried in the stored name as well.
        read.setRemoteConsistencyGroupID("12");
        assertEquals("12", SVCRemoteCopyConsistencyGroup.parseConsistencyGroup(read.getCGroupName(), 2)
                .getRemoteConsistencyGroupID());
        // With a copy type instead of a partner cluster, the group is not inter-cluster.
        assertFalse(new SVCRemoteCopyConsistencyGroup("clusterA", "7", 1).isInterCluster());
    }

    @Test
    void aVdiskIdNamesItsClusterAndVdisk() throws VolumeBuildException {
        // A Storwize type prefix is accepted; the third and fourth fields give cluster clusterA
        // and vdisk 42.
        SVCVolumeIdentification vdisk = new SVCVolumeIdentification("STORWIZE-V7000:VOL:clusterA:42");
        assertEquals("clusterA", vdisk.getSystemName());
        assertEquals(42, vdisk.getDeviceID());
        assertTrue(SVCUtils.isSVCEntity(vdisk.getElementID()));
        assertFalse(SVCUtils.isSVCEntity("DS8000:2107.75ABCD1:VOL:0A1F"));
        // An XIV ID is refused even though it has the same four-field shape.
        assertThrows(VolumeBuildException.class, () -> new SVCVolumeIdentification("XIV:VOL:7800123:1043"));
    }
}
