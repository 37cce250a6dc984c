package com.ibm.csm.server;

import com.ibm.csm.server.db.DBService;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The one server the tests of a run share: started once, on empty databases under target/ and on
 * free ports, and left running (the server is a singleton of the JVM).
 */
public final class TestServer {

    private static boolean started;

    private static boolean zosSettingsAside;

    private TestServer() {
    }

    /** @return the client port of the running server */
    public static synchronized int start() throws IOException {
        if (!started) {
            setZosClientSettingsAside();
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

    /**
     * Sets the working folder's properties/zosclient.properties aside (in target/) until the JVM ends, so that the
     * z/OS connections of the tests read the tests' zosclient.properties (plain sockets, a short initialize wait).
     */
    public static synchronized void setZosClientSettingsAside() throws IOException {
        if (!zosSettingsAside) {
            Path working = Path.of("properties", "zosclient.properties");
            Path aside = Path.of("target", "zosclient.properties");
            if (Files.exists(working)) {
                Files.move(working, aside, StandardCopyOption.REPLACE_EXISTING);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    if (Files.exists(aside)) {
                        Files.move(aside, working);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }));
            zosSettingsAside = true;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
