package com.ibm.svc.cli.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.svc.cli.api.command.CreateFlashCopyCommand;
import com.ibm.svc.cli.api.command.result.BatchCommandResult;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.FlashCopyPairResult;
import com.ibm.svc.cli.api.query.FCMapQuery;
import com.ibm.svc.cli.api.query.SystemDetailsQuery;
import com.ibm.svc.cli.api.query.result.FCMapQueryResult;
import com.ibm.svc.cli.api.query.result.SystemQueryResult;
import com.ibm.svc.standin.SVCClusterStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the CLI against the svc cluster stand-in on 127.0.0.1, which logs in with a password or the
 * key of the test.
 */
class CLITest {

    @TempDir
    static Path dir;
    static SVCClusterStandIn cluster;

    @BeforeAll
    static void startCluster() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair userKey = generator.generateKeyPair();
        Path keyFile = Files.writeString(dir.resolve("id.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(userKey.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        Properties settings = new Properties();
        settings.setProperty("com.ibm.svc.standin.clusters", "cluster1=127.0.0.1:0");
        settings.setProperty("com.ibm.svc.standin.user", "admin");
        settings.setProperty("com.ibm.svc.standin.password", "secret");
        settings.setProperty("com.ibm.svc.standin.keyFile", keyFile.toString());
        cluster = new SVCClusterStandIn(settings);
        cluster.start();
    }

    @AfterAll
    static void stopCluster() throws Exception {
        cluster.stop();
    }

    private static CLI cli(String password) {
        return new CLI("127.0.0.1", new PasswordAuthentication("admin", password.toCharArray()), cluster.getPort("cluster1"));
    }

    @Test
    void connectsDetectsThePlatformAndRunsAQuery() throws Exception {
        CLI cli = cli("secret");
        List<ConnectionStatus> events = new CopyOnWriteArrayList<>();
        cli.addStatusListener(events::add);
        try {
            assertTrue(cli.connect());
            assertTrue(events.get(0).isConnected());
            // no platform in the product name: the product id tells it
            assertEquals(CLIEnvironment.Platform.SVC, cli.getEnv().getPlatform());

            SystemQueryResult result = (SystemQueryResult) cli.execute(new SystemDetailsQuery());
            assertTrue(result.isSuccess());
            assertEquals("cluster1", result.getSystemDetails().getName());
        } finally {
            cli.disconnect();
        }
    }

    @Test
    void batchScriptReportsEachSubCommand() throws Exception {
        CLI cli = cli("secret");
        try {
            cli.connect();
            CliResult result = cli.execute(new CreateFlashCopyCommand(new String[] {"vdisk0", "vdisk9", "vdisk2"},
                    new String[] {"vdisk1", "vdisk8", "vdisk3"}, CreateFlashCopyCommand.DEFAULT_GRAIN_SIZE));

            CommandResult[] pairs = assertInstanceOf(BatchCommandResult.class, result).getCommandResults();
            assertEquals(3, pairs.length);
            assertTrue(pairs[0].isSuccess());
            assertEquals("0", ((FlashCopyPairResult) pairs[0]).getMapName());
            assertTrue(pairs[1].isError());
            assertEquals("CMMVC5753E", pairs[1].getErrorCode());
            assertEquals("vdisk8", ((FlashCopyPairResult) pairs[1]).getTarget());
            assertEquals("1", ((FlashCopyPairResult) pairs[2]).getMapName());
            FCMapQueryResult maps = (FCMapQueryResult) cli.execute(new FCMapQuery());
            assertEquals("vdisk3", maps.getFlashCopyRelationships()[1].getTargetVDiskName());
        } finally {
            cli.disconnect();
        }
    }

    @Test
    void keyFileLoginConnects() throws Exception {
        CLI cli = new CLI("127.0.0.1", new KeyAuthentication("admin", dir.resolve("id.pem").toString(), null),
                cluster.getPort("cluster1"));
        try {
            assertTrue(cli.connect());
            assertTrue(cli.getConnectionStatus().isConnected());
        } finally {
            cli.disconnect();
        }
    }

    @Test
    void disconnectRightAfterAReconnectEndsTheConnection() throws Exception {
        CLI cli = cli("secret");
        cli.connect();
        cli.disconnect();
        cli.connect();
        cli.disconnect();
        assertFalse(cli.getConnectionStatus().isConnected());
    }

    @Test
    void wrongPasswordFailsWithAuthenticationReason() {
        ConnectionException failure = assertThrows(ConnectionException.class, cli("wrong")::connect);
        assertEquals(ConnectionException.AUTHENTICATION_FAILURE, failure.getReasonCode());
    }
}
