package com.ibm.storage.mdm.cli.rm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example host runs each command against the server started in this JVM, logged on as the
 * default administrator over the server's client socket.
 */
class RmCliTest {

    @TempDir
    static Path root;

    @BeforeAll
    static void startServer() throws Exception {
        Files.createDirectories(root.resolve("registries"));
        Files.write(root.resolve("registries").resolve("basicregistry.xml"), ("<server><basicRegistry id=\"basic\" realm=\"defaultRealm\">"
                + "<user name=\"csmadmin\" password=\"passw0rd\"/></basicRegistry></server>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("server.root", root.toString());
        CSMConfiguration.set("db.cloudscape.location", root.resolve("csmdb").toString());
        CSMConfiguration.set("communications.port", Integer.toString(freePort()));
        CSMConfiguration.set("communications.haPort", Integer.toString(freePort()));
        CSM.getCSM().startup();
        System.setProperty("csmclient.port", CSMConfiguration.get("communications.port"));
        System.setProperty("csmclient.trustStore", "etc/csmTrust.jks");
        System.setProperty("csmclient.username", "csmadmin");
        System.setProperty("csmclient.password", "passw0rd");
    }

    @AfterAll
    static void stopServer() {
        CSM.getCSM().shutdown();
        for (String name : new String[] { "server.root", "csmclient.port", "csmclient.trustStore", "csmclient.username", "csmclient.password" }) {
            System.clearProperty(name);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs the command line; @return its exit code and then what it printed */
    private static String[] run(String... args) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            int rc = RmCli.run(args);
            return new String[] { Integer.toString(rc), printed.toString() };
        } finally {
            System.setOut(stdout);
        }
    }

    @Test
    void eachCommandRunsOnTheServer() throws Exception {
        String[] mkuser = run("mkuser", "-name", "cliuser", "-password", "pw1", "-authlevel", "monitor");
        assertEquals("0", mkuser[0], mkuser[1]);
        assertTrue(mkuser[1].startsWith("IWNR4036I"), mkuser[1]);
        // the new user can log on
        new CSMClient("localhost", Integer.getInteger("csmclient.port"), "cliuser", "pw1").shutdown();

        // the server knows no storage system of that name
        String[] dump = run("mkdevicedump", "-type", "odd", "-quiet", "DS8000:BOX:2107.ABC12");
        assertEquals("1", dump[0]);
        assertTrue(dump[1].startsWith("IWNH2002E [2107.ABC12]"), dump[1]);

        String[] runtask = run("runtask", "-quiet", "-sync", "99");
        assertEquals("1", runtask[0]);
        assertTrue(runtask[1].startsWith("IWNR2217E [99]"), runtask[1]);
    }
}
