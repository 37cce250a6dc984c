/*
 * Starts the shared test server on empty databases, then checks that a socket connects on its
 * client port, that a system manager exists and that the encryptionLevel setting is stored.
 */
package com.ibm.csm.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.server.db.SessionDBCmdHandler;

import java.net.InetAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class CSMTest {

    @Test
    void startsOnAnEmptyDatabaseAndAnswersOnTheClientPort() throws Exception {
        int port = TestServer.start();
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
            assertTrue(client.isConnected());
        }
        assertNotNull(CSM.getSystemManager());
        assertNotNull(SessionDBCmdHandler.findPropertySetting("encryptionLevel"));
    }
}
