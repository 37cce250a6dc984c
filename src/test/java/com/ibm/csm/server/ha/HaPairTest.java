package com.ibm.csm.server.ha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.csm.common.HAServerInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * A high availability pair of two servers, each in a JVM of its own as the README starts them:
 * its own settings folder (server.root) with the HA licence, and its own identity (a hosts file
 * that makes this machine's name csmactive at 127.0.38.1, or csmstandby at 127.0.38.2). Their
 * connections on the loopback come from 127.0.0.1, which the active's hosts file names
 * csmstandby.
 */
class HaPairTest {

    @Test
    void secondServerBecomesStandbyTakesOverAndThePairIsRemoved() throws Exception {
        String machine = InetAddress.getLocalHost().getHostName();
        int[] ports = { freePort(), freePort(), freePort(), freePort() };
        Process active = start("csmactive", "127.0.38.1 csmactive " + machine + "\n127.0.0.1 csmstandby localhost\n", ports[0], ports[1], ports[2]);
        Process standby = start("csmstandby", "127.0.38.2 csmstandby " + machine + "\n127.0.38.1 csmactive\n127.0.0.1 localhost\n", ports[2], ports[3], ports[0]);
        try {
            CSMClient first = connect("127.0.38.1", ports[0]);
            CSMClient second = connect("127.0.38.2", ports[2]);
            // a connection to the active's HA port that sends nothing does not keep the pair from forming
            try (Socket silent = new Socket("127.0.0.1", ports[1])) {
                CmdResult set = assertTimeoutPreemptively(Duration.ofSeconds(120),
                        () -> first.getHAMgr().setStandbyServer("csmstandby", "csmadmin", "passw0rd", String.valueOf(ports[3])));
                assertTrue(set.isSuccessful(), set.toString());
                waitFor(() -> paired(first.getHAMgr().getHAStatus()) && paired(second.getHAMgr().getHAStatus()));
            }
            assertTrue(first.getHAMgr().getHAStatus().isLocalActive());
            assertFalse(second.getHAMgr().getHAStatus().isLocalActive());

            CmdResult takeover = second.getHAMgr().haTakeover();
            assertTrue(takeover.isSuccessful(), takeover.toString());
            waitFor(() -> second.getHAMgr().getHAStatus().isLocalActive());

            // the new active has left the pair; the former active removes it
            assertEquals(0, second.getHAMgr().getHAStatus().getServerInfo().length);
            HAServerInfo former = first.getHAMgr().getHAStatus().getServerInfo()[0];
            assertEquals("csmstandby", former.getServerHostName());
            CmdResult removed = first.getHAMgr().removeHaServer(former);
            assertTrue(removed.isSuccessful(), removed.toString());
            assertEquals(0, first.getHAMgr().getHAStatus().getServerInfo().length);
        } finally {
            active.destroy();
            standby.destroy();
        }
    }

    /** Starts a server in its own JVM with its own settings folder, hosts file and ports. */
    private static Process start(String name, String hosts, int port, int haPort, int remotePort) throws Exception {
        Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), name).toAbsolutePath();
        Path license = Files.createDirectories(dir.resolve("license"));
        Files.createFile(license.resolve("IWNABZ000000.sys"));
        Files.createDirectories(dir.resolve("properties"));
        Files.writeString(dir.resolve("properties/rmserver.properties"), String.join("\n",
                "db.cloudscape.location=" + dir.resolve("csmdb"), "db.msg.location=" + dir.resolve("messages"),
                "log.fileDir=" + dir.resolve("logs"), "license.dir=" + license, "csm.install.hmc=false",
                "communications.port=" + port, "communications.haPort=" + haPort, "communications.remote.port=" + remotePort));
        Files.writeString(dir.resolve("hosts"), hosts);
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=" + dir.resolve("hosts"),
                "-Dserver.root=" + dir, "-Dwlp.user.dir=" + new File("").getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
                StandbyServerMain.class.getName()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
    }

    private static CSMClient connect(String address, int port) throws Exception {
        waitFor(() -> {
            try (Socket s = new Socket(address, port)) {
                return true;
            }
        });
        return new CSMClient(address, port, "csmadmin", "passw0rd");
    }

    /** @return whether the server's one partner is in sync (HA state 1) */
    private static boolean paired(HAStatusResult status) {
        return status.getServerInfo().length == 1 && status.getServerInfo()[0].getHaState() == 1;
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    private static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 240; i++) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
            Thread.sleep(500);
        }
        assertTrue(check.holds());
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
