/*
 * Round-trips volume groups through their converter in two ways. First, a group's create
 * attributes are defined on an RMC session and read back both as an ID and as a resource. Second,
 * a volume map written by NItoMcConverter is reshaped into action responses and read back as a
 * SCSI map. A change to either direction of the converter therefore shows up here.
 */
package com.ibm.storage.ess.ni.agent.common.convert.logical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.rsct.rmcjni.McActionRsp;
import com.ibm.rsct.rmcjni.McSession;
import com.ibm.rsct.util.CtArray;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.storage.ess.ni.agent.common.convert.NItoMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIVolumeGroupSCSIMap;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupTypeSCSIMap256;
import com.ibm.storage.ess.ni.resource.NIVolumeGroupImpl;

import org.junit.jupiter.api.Test;

/** Volume groups go to the RMC resource manager and come back through their converter. */
class NIVolumeGroupConverterTest {
    private static final NIESSID BOX = new NIESSID("2107-75NR571");

    @Test
    void aCreatedGroupIsReadBackWithItsTypeAndName() throws Exception {
        McSession session = McSession.open("test-volume-groups");
        NIVolumeGroupConverter converter = new NIVolumeGroupConverter();
        NIVolumeGroupImpl group = new NIVolumeGroupImpl(new NIVolumeGroupID(BOX, 12),
                NIVolumeGroupTypeSCSIMap256.Option, "aix_hosts");
        session.defineResource("IBM.EssVolumeGroup", converter.toMcAttributes_forCreate(group));
        // A null select string reads every volume group on the session, and the first one must
        // carry the same ID as the group just defined.
        assertEquals(group.getID(), converter.toResourceID(session.queryResources("IBM.EssVolumeGroup", null)[0]));
        NIVolumeGroupImpl read = (NIVolumeGroupImpl) converter.toResource(
                session.queryResources("IBM.EssVolumeGroup", converter.toSelectString(group.getID()))[0]);
        assertSame(NIVolumeGroupTypeSCSIMap256.Option, read.getType());
        assertEquals("aix_hosts", read.getName());
    }

    @Test
    void theMapReadBackGivesEachVolumeTheLunItWasWrittenAt() throws Exception {
        NIVolumeID[] volumes = { new NIVolumeID(BOX, "1a05"), new NIVolumeID(BOX, "1b10") };
        // Builds the change-volume-map structure for two volumes. Its first field holds the map as
        // an array.
        CtStructuredData written = NItoMcConverter.toChangeVolumeMap(volumes, false, 0, null);
        CtArray map = (CtArray) written.getData(0);
        // Each array element is wrapped in its own one-field structured record, so the action
        // response carries one record per map entry for getVolumeMap to read.
        CtStructuredData[] records = new CtStructuredData[map.getElementCount()];
        for (int i = 0; i < records.length; i++) {
            records[i] = new CtStructuredData(new com.ibm.rsct.util.CtDataType[] { map.getData(i) });
        }
        NIConfigQueryResult result = (NIConfigQueryResult) new NIVolumeGroupConverter().convertQueryAction(
                "getVolumeMap", new McActionRsp[] { new McActionRsp(records) }, BOX);
        NIVolumeGroupSCSIMap read = (NIVolumeGroupSCSIMap) result.getResourceList().get(0);
        // LUNs follow the order in which the volumes were written: the first volume gets LUN 0 and
        // the second gets LUN 1.
        assertEquals(0, read.getLunID(new NIVolumeID(BOX, "1a05")));
        assertEquals(1, read.getLunID(new NIVolumeID(BOX, "1b10")));
    }
}
