package com.ibm.storage.mdm.cli.rm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.server.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The example host runs each command against the server started in this JVM, logged on as the
 * default administrator over the server's client socket.
 */
class RmCliTest {

    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        port = TestServer.start();
        System.setProperty("csmclient.server", "127.0.0.1");
        System.setProperty("csmclient.port", Integer.toString(port));
        System.setProperty("csmclient.trustStore", "etc/csmTrust.jks");
        System.setProperty("csmclient.username", "csmadmin");
        System.setProperty("csmclient.password", "passw0rd");
    }

    @AfterAll
    static void clear() {
        for (String name : new String[] { "server", "port", "trustStore", "username", "password" }) {
            System.clearProperty("csmclient." + name);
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
        CSMClient admin = new CSMClient("127.0.0.1", port, "csmadmin", "passw0rd");
        try {
            assertEquals("0", mkuser[0], mkuser[1]);
            assertTrue(mkuser[1].startsWith("IWNR4036I The user cliuser was created."), mkuser[1]);
        } finally {
            admin.getUserMgr().deleteUser("cliuser"); // the registry file stays in the working folder
            admin.shutdown();
        }
        // saving the registry twice adds no blank lines to it
        assertFalse(Files.readString(Path.of("registries/basicregistry.xml")).matches("(?s).*\\n\\s*\\n.*"));

        // the server knows no storage system of that name; each answer prints in its key's text
        String[] dump = run("mkdevicedump", "-type", "odd", "-quiet", "DS8000:BOX:2107.ABC12");
        assertEquals("1", dump[0]);
        assertTrue(dump[1].startsWith("IWNH2002E The create state save request failed (2107.ABC12).")
                && dump[1].contains("IWNH1200E The storage system 2107.ABC12 is not connected."), dump[1]);

        String[] runtask = run("runtask", "-quiet", "-sync", "99");
        assertEquals("1", runtask[0]);
        assertTrue(runtask[1].startsWith("IWNR2217E The task 99 does not exist."), runtask[1]);
    }

    @Test
    void badUsageAndRefusedLoginEndTheRun() throws Exception {
        assertEquals("2", run("mkuser", "-bogus")[0]);
        // a flag's value is not the next flag; a required parameter is given
        assertEquals("2", run("mkuser", "-name", "x", "-password", "-authlevel", "monitor")[0]);
        assertEquals("2", run("mkdevicedump", "-type", "odd")[0]);
        System.setProperty("csmclient.password", "wrong");
        try {
            String[] refused = run("runtask", "1");
            assertEquals("1", refused[0]);
            assertTrue(refused[1].contains("The server could not run the command: CSM client error 2"), refused[1]);
        } finally {
            System.setProperty("csmclient.password", "passw0rd");
        }
    }
}
