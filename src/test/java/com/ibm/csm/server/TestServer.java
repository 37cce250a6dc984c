package com.ibm.csm.server;

import com.ibm.csm.server.db.DBService;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The one server the tests of a run share: started once, on empty databases under target/ and on
 * free ports, and left running (the server is a singleton of the JVM).
 */
public final class TestServer {

    private static boolean started;

    private TestServer() {
    }

    /** @return the client port of the running server */
    public static synchronized int start() throws IOException {
        if (!started) {
            Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "csm");
            CSMConfiguration.set("db.cloudscape.location", dir.resolve("csmdb").toString());
            CSMConfiguration.set("db.msg.location", dir.resolve("messages").toString());
            CSMConfiguration.set("communications.port", String.valueOf(freePort()));
            CSMConfiguration.set("communications.haPort", String.valueOf(freePort()));
            DBService.overrideDatasource(null);
            CSM.getCSM().startup();
            started = true;
        }
        // tests of the database layer point it at their own databases: back to the server's
        DBService.overrideDatasource(null);
        return CSMConfiguration.get("communications.port", 9560);
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
