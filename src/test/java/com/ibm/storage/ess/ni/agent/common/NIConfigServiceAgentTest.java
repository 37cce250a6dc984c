/*
 * Tests the configuration agent's generic query and action code against an RMC session. A helper
 * defines logical-volume resources with a fixed set of attributes. The agent selects them with a
 * select string and hands each match to the volume converter, and the tests check the resulting
 * volume resources field by field. An action that the resource manager does not carry out must
 * come back as an unsuccessful result.
 */
package com.ibm.storage.ess.ni.agent.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.rmcjni.McSession;
import com.ibm.rsct.util.CtInt32;
import com.ibm.rsct.util.CtString;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVolumeConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVolumeConverter.Constants.Attr;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock512;
import com.ibm.storage.ess.ni.resource.NIVolumeImpl;

import org.junit.jupiter.api.Test;

/** The configuration agents read the box's volumes from the RMC resource manager through their converters. */
class NIConfigServiceAgentTest {
    /**
     * Storage image that every volume in these tests belongs to. Its string form is written as the
     * SFI_MTMS attribute, so the converter's select string built from an NIVolumeID on this box
     * and the defined resources agree on the box.
     */
    private static final NIESSID BOX = new NIESSID("2107-75NR571");

    /**
     * Defines one logical volume on the session. The LSS attribute is the first two characters of
     * the volume number, so "1a05" and "1a06" share LSS "1a" while "1b00" does not. The capacity
     * is passed as a string of bytes, which the test later reads back as the long 10737418240.
     */
    private static void volume(McSession session, String number, String name) throws Exception {
        session.defineResource("IBM.EssLogicalVolume", new McAttribute[] {
                new McAttribute(Attr.SFI_MTMS, new CtString(BOX.toString())),
                new McAttribute(Attr.LOGICAL_VOLUME_NUMBER, new CtString(number)),
                new McAttribute(Attr.LSS, new CtString(number.substring(0, 2))),
                new McAttribute(Attr.BACKUP_TYPE, new CtInt32(0)),
                new McAttribute(Attr.USER_NAME, new CtString(name)),
                new McAttribute(Attr.ALIAS_VOLUME_GROUP, new CtInt32(-1)),
                new McAttribute(Attr.EXTENT_POOL, new CtInt32(2)),
                new McAttribute(Attr.VOLUME_TYPE, new CtInt32(0)),
                new McAttribute(Attr.DATA_TYPE, new CtInt32(3)),
                new McAttribute(Attr.CAPACITY, new CtString("10737418240")) });
    }

    @Test
    void volumesOfAnLssAreSelectedAndConverted() throws Exception {
        McSession session = McSession.open("test-volumes");
        volume(session, "1a05", "db2log");
        volume(session, "1a06", "db2data");
        volume(session, "1b00", "other");
        // An empty anonymous subclass, so the agent's inherited query and action code runs as it
        // stands.
        NIConfigServiceAgent agent = new NIConfigServiceAgent() {
        };
        NIVolumeConverter converter = new NIVolumeConverter();
        // The select string built from the ID of volume 1a06 must match only that one of the three
        // volumes defined above.
        NIConfigQueryResult result = agent.executeQuery("IBM.EssLogicalVolume",
                converter.toSelectString(new NIVolumeID(BOX, "1a06")), converter, session);
        assertEquals(1, result.getResourceList().size());
        NIVolumeImpl volume = (NIVolumeImpl) result.getResourceList().get(0);
        assertEquals("db2data", volume.getUserName());
        assertEquals(10737418240L, volume.getCapacity());
        assertEquals(NIDataTypeBlock512.Option, volume.getDataType());
        // The LSS number comes from the volume ID: "1a06" gives hex 1a, which is 26.
        assertEquals(0x1a, ((NIVolumeID) volume.getID()).getLSS().getLSSNumber());
        // A hand-written select on LSS "1a" with backupType 0 matches 1a05 and 1a06 but not 1b00,
        // which gives two resources.
        assertEquals(2, agent.executeQuery("IBM.EssLogicalVolume",
                "logicalSubsystem==\"1a\" AND backupType==0", converter, session).getResourceList().size());
    }

    @Test
    void actionTheResourceManagerDoesNotCarryOutFails() throws Exception {
        NIConfigServiceAgent agent = new NIConfigServiceAgent() {
        };
        // executeAction is called with no session argument, and the unfence action built by the
        // converter must end in an unsuccessful result.
        NIConfigResult result = agent.executeAction("IBM.EssLogicalVolume", new NIVolumeID(BOX, "1a05"),
                new NIVolumeConverter(), "unfence", new NIVolumeConverter().toUnfenceAction());
        assertFalse(result.isSuccessful());
    }
}
