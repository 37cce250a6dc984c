package com.ibm.svc.cli.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.svc.cli.api.command.CreateFlashCopyCommand;
import com.ibm.svc.cli.api.command.result.BatchCommandResult;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.FlashCopyPairResult;
import com.ibm.svc.cli.api.query.SystemDetailsQuery;
import com.ibm.svc.cli.api.query.result.SystemQueryResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InvertedShellWrapper;
import org.apache.sshd.server.shell.ProcessShell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the CLI against an in-process SSH server on 127.0.0.1 whose commands run in bash, with a
 * few fake cluster commands first on the PATH.
 */
class CLITest {

    @TempDir
    static Path bin;
    static SshServer server;
    static KeyPair userKey;

    @BeforeAll
    static void startServer() throws Exception {
        script("svcinfo", "exec \"$@\"");
        script("lssystem", "if [ \"$1\" = -delim ]; then printf 'id|0\\nname|cluster1\\ncode_level|8.5.0.0\\n';"
                + " else echo 'product_name IBM FlashSystem 9200'; fi");
        // mkfcmap -source S -target T ...: fails for source vd9, else reports the map id taken from S
        script("svctask", "if [ \"$3\" = vd9 ]; then echo 'CMMVC5754E The specified object does not exist.' >&2; exit 1; fi;"
                + " echo \"FlashCopy Mapping, id [${3#vd}], successfully created\"");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        userKey = generator.generateKeyPair();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "admin".equals(user) && "secret".equals(password));
        server.setPublickeyAuthenticator((user, key, session) -> key.equals(userKey.getPublic()));
        server.setCommandFactory((channel, command) ->
                new InvertedShellWrapper(new ProcessShell("bash", "-c", "PATH=" + bin + ":$PATH; " + command)));
        server.start();
    }

    private static void script(String name, String body) throws Exception {
        Path file = Files.writeString(bin.resolve(name), "#!/bin/bash\n" + body + "\n");
        file.toFile().setExecutable(true);
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop(true);
    }

    private static CLI cli(String password) {
        return new CLI("127.0.0.1", new PasswordAuthentication("admin", password.toCharArray()), server.getPort());
    }

    @Test
    void connectsDetectsThePlatformAndRunsAQuery() throws Exception {
        CLI cli = cli("secret");
        List<ConnectionStatus> events = new CopyOnWriteArrayList<>();
        cli.addStatusListener(events::add);
        try {
            assertTrue(cli.connect());
            assertTrue(events.get(0).isConnected());
            assertEquals(CLIEnvironment.Platform.FLASHSYSTEM_9200, cli.getEnv().getPlatform());

            SystemQueryResult result = (SystemQueryResult) cli.execute(new SystemDetailsQuery());
            assertTrue(result.isSuccess());
            assertEquals("cluster1", result.getSystemDetails().getName());
            assertEquals("8.5.0.0", result.getSystemDetails().getCodeLevel());
        } finally {
            cli.disconnect();
        }
    }

    @Test
    void batchScriptReportsEachSubCommand() throws Exception {
        CLI cli = cli("secret");
        try {
            cli.connect();
            CliResult result = cli.execute(new CreateFlashCopyCommand(new String[] {"vd0", "vd9", "vd4"},
                    new String[] {"vd1", "vd8", "vd5"}, CreateFlashCopyCommand.DEFAULT_GRAIN_SIZE));

            CommandResult[] pairs = assertInstanceOf(BatchCommandResult.class, result).getCommandResults();
            assertEquals(3, pairs.length);
            assertTrue(pairs[0].isSuccess());
            assertEquals("0", ((FlashCopyPairResult) pairs[0]).getMapName());
            assertTrue(pairs[1].isError());
            assertEquals("CMMVC5754E", pairs[1].getErrorCode());
            assertEquals("vd8", ((FlashCopyPairResult) pairs[1]).getTarget());
            assertEquals("4", ((FlashCopyPairResult) pairs[2]).getMapName());
        } finally {
            cli.disconnect();
        }
    }

    @Test
    void keyFileLoginConnects() throws Exception {
        Path keyFile = Files.writeString(bin.resolve("id.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(userKey.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        CLI cli = new CLI("127.0.0.1", new KeyAuthentication("admin", keyFile.toString(), null), server.getPort());
        try {
            assertTrue(cli.connect());
            assertTrue(cli.getConnectionStatus().isConnected());
        } finally {
            cli.disconnect();
        }
    }

    @Test
    void wrongPasswordFailsWithAuthenticationReason() {
        ConnectionException failure = assertThrows(ConnectionException.class, cli("wrong")::connect);
        assertEquals(ConnectionException.AUTHENTICATION_FAILURE, failure.getReasonCode());
    }
}
