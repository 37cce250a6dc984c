package com.ibm.csm.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.server.db.DBService;
import com.ibm.csm.server.db.SessionDBCmdHandler;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CSMTest {

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    void startsOnAnEmptyDatabaseAndAnswersOnTheClientPort() throws Exception {
        // the databases go to the build folder: the messages database is still being made after the test
        Path dir = Files.createTempDirectory(Path.of("target"), "csm");
        int port = freePort();
        CSMConfiguration.set("db.cloudscape.location", dir.resolve("csmdb").toString());
        CSMConfiguration.set("db.msg.location", dir.resolve("messages").toString());
        CSMConfiguration.set("communications.port", String.valueOf(port));
        CSMConfiguration.set("communications.haPort", String.valueOf(freePort()));
        DBService.overrideDatasource(null);
        try {
            CSM.getCSM().startup();
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
                assertTrue(client.isConnected());
            }
            assertNotNull(CSM.getSystemManager());
            assertNotNull(SessionDBCmdHandler.findPropertySetting("encryptionLevel"));
        } finally {
            CSM.getCSM().shutdown();
        }
    }
}
