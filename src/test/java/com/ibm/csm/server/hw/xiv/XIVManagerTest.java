package com.ibm.csm.server.hw.xiv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.TestServer;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.xiv.FakeXIV;

import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Adds and removes the connection of a fake system (TLS on 127.0.0.1) through the running server. */
class XIVManagerTest {

    private static final String BOX = "XIV:BOX:1300001";

    private static FakeXIV xiv;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        xiv = new FakeXIV();
        xiv.volumes.put("db_data", 17);
        xiv.volumes.put("db_log", 34);
    }

    @AfterAll
    static void stop() throws Exception {
        if (serials().contains("1300001")) {
            asServer(() -> CSM.getXivHwMgr().removeStorageSystem(BOX));
        }
        xiv.close();
    }

    /** Runs the call as the server's own internal user. */
    private static <T> T asServer(PrivilegedExceptionAction<T> action) throws Exception {
        Subject subject = new Subject();
        subject.getPrincipals().add(new CSMPrincipal("csm", CSMPrincipal.INTERNAL, CSMPrincipal.BASIC) { });
        return Subject.doAs(subject, action);
    }

    private static List<String> volumesInCatalog() {
        Hashtable<String, String> query = new Hashtable<String, String>();
        query.put("superParentID", BOX);
        query.put("baseType", XIVECConstants.volumeConstant());
        return Arrays.stream(CSM.getECMgr().getElement(query).getEntities()).map(e -> ((Element) e).getInternalName())
            .sorted().collect(Collectors.toList());
    }

    private static List<String> serials() throws Exception {
        return CSM.getXivHwMgr().getStorageSystems().stream().map(StorageSystem::getSerial).collect(Collectors.toList());
    }

    private static ServerMappingResult add() throws Exception {
        return asServer(() -> CSM.getXivHwMgr().addHardwareMapping(FakeXIV.USER, FakeXIV.PASSWORD, xiv.address()));
    }

    @Test
    void addedSystemAndItsVolumesAppear() throws Exception {
        if (serials().contains("1300001")) {
            asServer(() -> CSM.getXivHwMgr().removeStorageSystem(BOX));
        }
        assertEquals("IWNH1612I", add().getMsgKey());
        assertEquals(Arrays.asList("1300001"), serials());
        List<String> expected = Arrays.asList("db_data", "db_log");
        for (int i = 0; i < 100 && !volumesInCatalog().equals(expected); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, volumesInCatalog());
        assertEquals("xiv_a", HardwareManager.findBoxElementByBoxId(BOX).getNickname());
    }

    @Test
    void removedSystemLeavesWithItsVolumes() throws Exception {
        if (!serials().contains("1300001")) {
            add();
        }
        assertEquals("IWNH1624I", asServer(() -> CSM.getXivHwMgr().removeStorageSystem(BOX)).getMsgKey());
        assertTrue(serials().isEmpty());
        assertEquals(Arrays.asList(), volumesInCatalog());
        assertNull(HardwareManager.findBoxElementByBoxId(BOX));
    }
}
