/*
 * Exercises the logical configuration agent against the shared local RMC session. One test defines
 * a storage image and checks that a RAID 5 array is refused without a disclaimer and created with
 * one. Another defines a segment pool and reads its limits through the agent. A third serializes a
 * last-I/O window. Resources defined on the shared session are undefined in finally blocks,
 * because they would otherwise remain for the tests that follow.
 */
package com.ibm.storage.ess.ni.agent.sfiserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.util.CtString;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.application.resource.NIArray;
import com.ibm.storage.ess.ni.application.resource.NIExtentPool;
import com.ibm.storage.ess.ni.application.results.NIConfigCreatedResult;
import com.ibm.storage.ess.ni.identifiers.NIArrayID;
import com.ibm.storage.ess.ni.identifiers.NIArraySiteID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.option.config.NIRaidType5;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupSafeLastIOWindow;
import com.ibm.storage.ess.ni.resource.NIArrayImpl;
import com.ibm.storage.ess.ni.util.NIDisclaimerInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/** A RAID 5 array on a storage image of model 984 or later is created only with a disclaimer. */
class NILogicalConfigurationServiceAgentTest {
    /**
     * MTMS whose model part is 985. The same string defines the facility image, builds the NIESSID
     * and selects the image again at cleanup.
     */
    private static final String MTMS = "2107-985*75ZZ901";

    @Test
    void raid5ArrayOfALaterModelNeedsADisclaimer() throws Exception {
        NIMcSessionManager.localSession.defineResource("IBM.EssStorageFacilityImage",
                new McAttribute[] { new McAttribute("storageFacilityImageMTMS", new CtString(MTMS)) });
        try {
            NIESSID ess = new NIESSID(MTMS);
            NILogicalConfigurationServiceAgent agent = NILogicalConfigurationServiceAgent.getInstance();
            // Array number 7 is the number that the arrayNumber==7 select and the cleanup below
            // rely on. Its one array site is number 3.
            NIArray array = new NIArrayImpl(new NIArrayID(ess, 7), NIRaidType5.Option,
                    new NIArraySiteID[] { new NIArraySiteID(ess, 3) }, null, 0);
            // Without a disclaimer the call must fail with this code and leave no IBM.EssArray
            // numbered 7 on the session.
            NIConfigCreatedResult refused = agent.createArray(array);
            assertFalse(refused.isSuccessful());
            assertEquals(-1099632572, refused.getCode());
            assertEquals(0, NIMcSessionManager.localSession.queryResources("IBM.EssArray", "arrayNumber==7").length);

            // The same array with a disclaimer is created. Reading it back by ID must give the
            // RAID 5 constant and array site 3.
            assertTrue(agent.createArray(array, new NIDisclaimerInfo()).isSuccessful());
            NIArray created = (NIArray) agent.getArrays(new NIArrayID[] { new NIArrayID(ess, 7) }).getResourceList().get(0);
            assertSame(NIRaidType5.Option, created.getRaidType());
            assertEquals(3, created.getArraySites()[0].getArraySiteNumber());
        } finally {
            NIMcSessionManager.localSession.undefineResource("IBM.EssStorageFacilityImage",
                    "storageFacilityImageMTMS==\"" + MTMS + "\"");
            // Also undefines the array, because the create step may have run before a later
            // assertion failed.
            NIMcSessionManager.localSession.undefineResource("IBM.EssArray", "arrayNumber==7");
        }
    }

    @Test
    void aPoolReadsItsSpaceEfficientLimits() throws Exception {
        // The limits are stored as string attributes such as "20.0". The agent must present them
        // on pool 9 as the floats 20 and 80.
        NIMcSessionManager.localSession.defineResource("IBM.EssSegmentPool", new McAttribute[] {
                new McAttribute("storageFacilityImageMTMS", new CtString(MTMS)), new McAttribute("segmentPool", new CtString("9")),
                new McAttribute("eseMinLimit", new CtString("20.0")), new McAttribute("eseMaxLimit", new CtString("80.0")) });
        try {
            NILogicalConfigurationServiceAgent agent = NILogicalConfigurationServiceAgent.getInstance();
            NIExtentPoolID[] ids = { new NIExtentPoolID(new NIESSID(MTMS), 9) };
            NIExtentPool pool = (NIExtentPool) agent.getExtentPools(ids).getResourceList().get(0);
            assertEquals(20f, pool.getEseMinLimit());
            assertEquals(80f, pool.getEseMaxLimit());
        } finally {
            // Selected by segment pool number only, which matches the 9 defined above.
            NIMcSessionManager.localSession.undefineResource("IBM.EssSegmentPool", "segmentPool==9");
        }
    }

    @Test
    void aLastIOWindowKeepsItsSecondsOverTheWire() throws Exception {
        // Serializes a window of 60 seconds with Java object streams and reads it back. No RMC
        // session is involved.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new NIVolumeGroupSafeLastIOWindow(60));
        }
        NIVolumeGroupSafeLastIOWindow other = new NIVolumeGroupSafeLastIOWindow(120);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            NIVolumeGroupSafeLastIOWindow window = (NIVolumeGroupSafeLastIOWindow) in.readObject();
            assertEquals(60, window.getLastIOWindow());
            // The test expects windows with different seconds, 60 and 120, to be unequal.
            assertFalse(window.equals(other));
        }
    }
}
