package com.ibm.csm.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.authservice.AuthServiceStandIn;
import com.ibm.csm.client.CSMClient;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.schedule.TaskSchedule;
import com.ibm.csm.common.schedule.WaitForScheduledActionOption;
import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.server.TestServer;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.license.TestLicence;
import com.ibm.csm.server.user.UserMgr;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.wink.json4j.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST API as web.xml serves it (Jersey on /api/*, behind AuthenticationFilter) against the
 * started server: the default administrator asks for a token and calls a service with it.
 */
class RestApiTest {

    /**
     * Root URL of the API, set once before any test and put in front of every path by call.
     */
    private static String base;

    /** The REST API as web.xml serves it, shared with the other REST tests of the run. */
    @BeforeAll
    static void start() throws Exception {
        base = TestRest.base();
    }

    /**
     * The connection is only opened here; the request goes out when the caller asks for the
     * response code or body. Headers can therefore still be set after this returns, as long as no
     * form was written.
     */
    static HttpURLConnection call(String method, String path, String token, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        // A null token sends no X-Auth-Token header, which lets the token and basic-credential
        // tests share this method.
        if (token != null) {
            c.setRequestProperty("X-Auth-Token", token);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Opening the output stream connects, so every header must be set before the form is
            // written.
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    static String body(HttpURLConnection c) throws IOException {
        // Codes of 400 and above are read from the error stream, since getInputStream throws for
        // them; this lets refused calls still be parsed as JSON.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    @Test
    void tokenThenAuthenticatedCall() throws Exception {
        // The token path needs no header: the user name and password travel in the form.
        HttpURLConnection tokens = call("POST", "/system" + SystemService.V1_TOKENS_PATH, null, "username=csmadmin&password=passw0rd");
        assertEquals(200, tokens.getResponseCode());
        JSONObject answer = new JSONObject(body(tokens));
        assertEquals("csmadmin", answer.getString("user"));

        HttpURLConnection sessions = call("GET", "/sessions", answer.getString("token"), null);
        assertEquals(200, sessions.getResponseCode());
        // A fresh database has no sessions, so the list is an empty JSON array.
        assertEquals("[]", body(sessions));
        // no licence is installed, so no session type is available
        assertEquals("[]", body(call("GET", "/system/sessiontypes", answer.getString("token"), null)));
    }

    @Test
    void basicCredentialsServeACallAndWrongOnesAreRefused() throws Exception {
        // Credentials go in after call returns, which works because no form was written and the
        // connection is not yet open.
        HttpURLConnection basic = call("GET", "/sessions", null, null);
        basic.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("csmadmin:passw0rd".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, basic.getResponseCode());

        HttpURLConnection wrong = call("GET", "/sessions", null, null);
        wrong.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("csmadmin:wrong".getBytes(StandardCharsets.UTF_8)));
        // A wrong password and an unknown token are both refused with 401.
        assertEquals(401, wrong.getResponseCode());
        assertEquals(401, call("GET", "/sessions", "nosuchtoken", null).getResponseCode());

        // A wrong password on the token path is answered in JSON with IWNR4006E and no token
        // field.
        HttpURLConnection tokens = call("POST", "/system" + SystemService.V1_TOKENS_PATH, null, "username=csmadmin&password=wrong");
        JSONObject answer = new JSONObject(body(tokens));
        assertEquals("IWNR4006E", answer.getString("msg"));
        assertFalse(answer.has("token"));
    }

    @Test
    void basicHeaderWithoutCredentialsOrColonIsRefused() throws Exception {
        // Both a bare Basic scheme and a Base64 value without the colon between user and password
        // must be refused. The header is passed as the assertion message to show which one failed.
        for (String header : new String[] { "Basic", "Basic " + Base64.getEncoder().encodeToString("csmadmin".getBytes(StandardCharsets.UTF_8)) }) {
            HttpURLConnection c = call("GET", "/sessions", null, null);
            c.setRequestProperty("Authorization", header);
            assertEquals(401, c.getResponseCode(), header);
        }
    }

    /** The answer of a call with the administrator's token and a form of name and value pairs. */
    private static JSONObject answer(String method, String path, String token, String... form) throws Exception {
        // Arguments are read in pairs: even indexes are names, taken as they are, and odd ones are
        // URL-encoded values. An odd count would throw on the missing value.
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            encoded.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        // With no pairs, no body is sent at all, as for the GET and bare DELETE calls.
        HttpURLConnection c = call(method, path, token, form.length == 0 ? null : encoded.toString());
        // Every answer through this helper must be 200; refusals such as IWNR1001E are told apart
        // by the message key in the JSON.
        assertEquals(200, c.getResponseCode());
        return new JSONObject(body(c));
    }

    @Test
    void copySetsOptionsAndRemovalOfALicensedSession() throws Exception {
        String token = answer("POST", "/system" + SystemService.V1_TOKENS_PATH, null, "username", "csmadmin", "password", "passw0rd")
                .getString("token");
        // Installs the advanced feature so a GM session can be created; finally removes it again,
        // so later tests sharing the server see no licence.
        TestLicence.install(FeatureLicense.FEATURE_ADVANCED);
        try {
            assertEquals("IWNR1021I", answer("PUT", "/sessions/restgm", token, "type", "GM", "description", "first").getString("msg"));
            // Options go as a JSON array of objects naming the option's class and its properties;
            // the GET below reads the 600 back.
            String warning = "[{\"classType\":\"" + RPOWarningLevelThresholdOption.class.getName()
                    + "\",\"properties\":{\"thresholdLevel\":600}}]";
            assertEquals("IWNR1228I", answer("PUT", "/sessions/restgm/options", token, "options", warning).getString("msg"));
            assertTrue(body(call("GET", "/sessions/restgm/options", token, null)).contains("\"thresholdLevel\":600"));

            // volumes the element catalog doesn't know: each is named in the answer; a listener number may be given
            String copySet = "[[\"DS8000:2107.NONE:VOL:0001\",\"DS8000:2107.NONE:VOL:0002\",\"DS8000:2107.NONE:VOL:0003\"]]";
            // The add is tried without and with a listener number, and both must give IWNR1001E
            // with IWNR1193E as the first nested result.
            for (String[] form : new String[][] { { "copysets", copySet }, { "copysets", copySet, "listenernumber", "0" } }) {
                JSONObject added = answer("POST", "/sessions/restgm/copysets", token, form);
                assertEquals("IWNR1001E", added.getString("msg"));
                assertEquals("IWNR1193E", added.getJSONArray("results").getJSONObject(0).getString("msg"));
            }
            // Removing a copy set that was never added gives IWNR1093E.
            JSONObject removed = answer("DELETE", "/sessions/restgm/false/false/copysets", token, "copysets", "[\"DS8000:2107.NONE:VOL:0001\"]");
            assertEquals("IWNR1093E", removed.getString("msg"));
            assertEquals("IWNR1022I", answer("DELETE", "/sessions/restgm", token).getString("msg"));
        } finally {
            // Runs even when an assertion fails, so the licence does not carry into the other
            // tests.
            TestLicence.remove();
        }
    }

    @Test
    void flashCopyOptionsPutByNameAreTheOptionsTheSessionFlashesWith() throws Exception {
        String token = answer("POST", "/system" + SystemService.V1_TOKENS_PATH, null, "username", "csmadmin", "password", "passw0rd")
                .getString("token");
        TestLicence.install(FeatureLicense.FEATURE_BASIC);
        // Set before the Java client connects and cleared in finally, so it does not carry into
        // other tests.
        System.setProperty("csmclient.trustStore", "etc/csmTrust.jks");
        // TestServer.start returns the client port, starting the server only if no earlier test
        // has.
        CSMClient admin = new CSMClient("127.0.0.1", TestServer.start(), "csmadmin", "passw0rd");
        try {
            assertEquals("IWNR1021I", answer("PUT", "/sessions/restnocopy", token, "type", "FC", "description", "no copy").getString("msg"));
            // NO_SUCH_OPTION is sent beside NO_COPY. The PUT still succeeds and the GET shows only
            // NO_COPY, so an unknown name is dropped rather than failing the call.
            String noCopy = "[{\"classType\":\"" + ESSFCOptions.class.getName() + "\",\"properties\":{\"flashFlags\":{\"cmdOptions\":"
                    + "[{\"optionName\":\"NO_COPY\"},{\"optionName\":\"NO_SUCH_OPTION\"}]}}}]";
            assertEquals("IWNR1228I", answer("PUT", "/sessions/restnocopy/options", token, "options", noCopy).getString("msg"));
            assertTrue(body(call("GET", "/sessions/restnocopy/options", token, null)).contains("\"flags\":\"[NO_COPY]\""));
            // the flags the FlashCopy driver asks, as the Java client reads them
            Options[] read = admin.getSessionMgr().getOptions("restnocopy").getOptions();
            // Reads the options through the client connection as well, so the flag set over REST
            // must be the one the session holds.
            assertTrue(Arrays.stream(read).anyMatch(o -> o instanceof ESSFCOptions
                    && ((ESSFCOptions) o).getFlags().isOptionSet(ESSFCFlashCmdOption.NO_COPY)), Arrays.toString(read));
            assertEquals("IWNR1022I", answer("DELETE", "/sessions/restnocopy", token).getString("msg"));
        } finally {
            // Closes the client before the property and licence it relied on are undone.
            admin.shutdown();
            System.clearProperty("csmclient.trustStore");
            TestLicence.remove();
        }
    }

    @Test
    void logEventIsRecordedAndAnswered() throws Exception {
        String token = answer("POST", "/system" + SystemService.V1_TOKENS_PATH, null, "username", "csmadmin", "password", "passw0rd")
                .getString("token");
        // The inserts go as a JSON array text in a form field.
        JSONObject recorded = answer("PUT", "/system/logevents", token, "key", "IWNR1021I", "inserts", "[\"restgm\"]");
        assertTrue(recorded.getBoolean("successful"));
    }

    @Test
    void userIsAuthenticatedFromAPostedForm() throws Exception {
        String token = answer("POST", "/system" + SystemService.V1_TOKENS_PATH, null, "username", "csmadmin", "password", "passw0rd")
                .getString("token");
        // The token authorises the call, while authuser and authpass are the credentials being
        // checked, here the same administrator's.
        assertEquals("IWNR4005I", answer("POST", "/system/authenticateuser", token, "authuser", "csmadmin", "authpass", "passw0rd").getString("msg"));
    }

    @Test
    void standbyServerCredentialsAreTakenFromTheForm() throws Exception {
        String token = answer("POST", "/system" + SystemService.V1_TOKENS_PATH, null, "username", "csmadmin", "password", "passw0rd")
                .getString("token");
        // no licence here allows high availability, so the command is refused with its own message
        assertEquals("IWNR3070E", answer("PUT", "/system/ha/setStandbyServer/csmstandby/9571", token, "username", "csmadmin", "password", "passw0rd").getString("msg"));
    }

    @Test
    void sessionRpoAlertListenerIsRemovedOnItsOwnPath() throws Exception {
        String token = new JSONObject(body(call("POST", "/system" + SystemService.V1_TOKENS_PATH, null, "username=csmadmin&password=passw0rd"))).getString("token");
        // Uses call rather than answer because this path answers 202, which answer would reject.
        HttpURLConnection added = call("POST", "/system/events/listeners/sessionrpoalert", token, null);
        assertEquals(202, added.getResponseCode());
        // The number returned by the add names the listener on the removal path.
        String number = new JSONObject(body(added)).getString("number");
        assertEquals(202, call("DELETE", "/system/events/listeners/sessionrpoalert/" + number, token, null).getResponseCode());
    }

    @Test
    void expiredTokenIsRefused() throws Exception {
        // A maximum expiry of zero makes a new token already expired, so the next call gets 401.
        // finally restores UserMgr's default for the other tests.
        CSMConfiguration.set("com.ibm.csm.restapi.token.maxexpiretime", "0");
        try {
            HttpURLConnection tokens = call("POST", "/system" + SystemService.V1_TOKENS_PATH, null, "username=csmadmin&password=passw0rd");
            String token = new JSONObject(body(tokens)).getString("token");
            assertEquals(401, call("GET", "/sessions", token, null).getResponseCode());
        } finally {
            CSMConfiguration.set("com.ibm.csm.restapi.token.maxexpiretime", String.valueOf(UserMgr.MAX_TOKEN_EXPIRED_TIME_MILLISECS));
        }
    }

    @Test
    void testAndAlertEmailsReachTheSmtpListener() throws Exception {
        // The listener thread hands each mail's text over here, and the test waits on it with a
        // timeout.
        LinkedBlockingQueue<String> mails = new LinkedBlockingQueue<>();
        // Port 0 gives a free loopback port; the listener serves its connections one after
        // another.
        try (ServerSocket smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread listener = new Thread(() -> {
                // a loopback SMTP listener: accepts every command and keeps each message's text
                while (true) {
                    // Each accepted connection is one SMTP conversation, closed after QUIT or the
                    // end of input.
                    try (Socket s = smtp.accept();
                         BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                         PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                        // Greets with 220 and then replies 250 to every line; only DATA is read
                        // further.
                        out.print("220 ready\r\n");
                        out.flush();
                        for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT");) {
                            if (line.startsWith("DATA")) {
                                out.print("354 go on\r\n");
                                out.flush();
                                StringBuilder mail = new StringBuilder();
                                // Collects lines up to the lone dot that ends the message data.
                                for (String l; !(l = in.readLine()).equals(".");) {
                                    mail.append(l).append('\n');
                                }
                                mails.add(mail.toString());
                            }
                            out.print("250 ok\r\n");
                            out.flush();
                        }
                        out.print("221 bye\r\n");
                    } catch (IOException e) {
                        // When the try-with-resources closes the server socket at the end of the
                        // test, accept throws and the thread ends here.
                        return;
                    }
                }
            });
            // As a daemon, a thread still blocked in accept cannot keep the JVM alive.
            listener.setDaemon(true);
            listener.start();
            String token = new JSONObject(body(call("POST", "/system" + SystemService.V1_TOKENS_PATH, null, "username=csmadmin&password=passw0rd"))).getString("token");
            // Points the server's mail at the listener's port; body is read only so the call
            // completes.
            body(call("PUT", "/system/notification/email/smtp", token, "host=127.0.0.1&port=" + smtp.getLocalPort() + "&replyto=admin@example.com"));
            body(call("PUT", "/system/notification/email/recipient", token, "address=ops@example.com"));

            assertEquals("IWNR1726I", new JSONObject(body(call("GET", "/system/notification/email/test", token, null))).getString("msg"));
            // Waits up to 30 s for the test mail; null means nothing arrived.
            String mail = mails.poll(30, TimeUnit.SECONDS);
            assertNotNull(mail);
            assertTrue(mail.contains("To: ops@example.com"), mail);

            // a task's run is alerted in the message's text
            TestLicence.install(FeatureLicense.FEATURE_BASIC);
            System.setProperty("csmclient.trustStore", "etc/csmTrust.jks");
            CSMClient admin = new CSMClient("127.0.0.1", TestServer.start(), "csmadmin", "passw0rd");
            try {
                SessionMgrInterface sessions = admin.getSessionMgr();
                sessions.createSession("mailedtask", "FC", null);
                // A 24-hour task whose action waits for the state Defined; it is run at once with
                // runTaskNow rather than on its schedule.
                int task = sessions.createTask("mailedtask", null, new TaskSchedule(24), false, 0, -1, -1,
                        new WaitForScheduledActionOption("mailedtask", "Defined", 1000)).getId();
                sessions.runTaskNow(task, true);
                sessions.removeTask(task);
                sessions.destroySession("mailedtask");
            } finally {
                admin.shutdown();
                System.clearProperty("csmclient.trustStore");
                TestLicence.remove();
            }
            // Other mails may arrive first, so polling goes on until the one whose subject carries
            // IWNR2212I.
            while (!mail.contains("Subject: IWNR2212I")) {
                mail = mails.poll(30, TimeUnit.SECONDS);
            }
            assertTrue(mail.contains("IWNR2212I The task mailedtask completed."), mail);
            // Removes the SMTP setting, since the listener's port closes when this try ends.
            body(call("DELETE", "/system/notification/email/smtp", token, null));
        }
    }

    @Test
    void ldapUserOfTheStandInsDirectoryLogsInWithItsGroupsRole() throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("etc/csmKeyStore.jks")) {
            keys.load(in, "password".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "password".toCharArray());
        // A TLS 1.2 context with only key managers; null trust managers mean the platform
        // defaults.
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(kmf.getKeyManagers(), null, null);
        Properties directory = new Properties();
        directory.setProperty("user.ldapuser", "ldapw0rd");
        directory.setProperty("group.ldapops", "ldapuser");
        AuthServiceStandIn auth = AuthServiceStandIn.start(0, ssl, directory);
        CSMConfiguration.set("communications.auth.port", String.valueOf(auth.getPort()));
        CSMConfiguration.set("csm.server.ldap.enabled", "true");
        System.setProperty("csmclient.trustStore", "etc/csmTrust.jks");
        CSMClient admin = new CSMClient("127.0.0.1", TestServer.start(), "csmadmin", "passw0rd");
        try {
            assertEquals("[ldapuser]", admin.getUserMgr().getLDAPUserNames("ldap*", 10).getNames().toString());
            // The role goes to the group, not the user, so ldapuser's Monitor role below comes
            // through membership.
            admin.getUserMgr().grantRole(new CSMGroupPrincipal("ldapops"), new Monitor());

            JSONObject token = new JSONObject(body(call("POST", "/system" + SystemService.V1_TOKENS_PATH, null, "username=ldapuser&password=ldapw0rd")));
            assertEquals("ldapuser", token.getString("user"));
            assertEquals(200, call("GET", "/sessions", token.getString("token"), null).getResponseCode());
            // A wrong LDAP password is refused like a local one, with IWNR4006E.
            assertEquals("IWNR4006E", new JSONObject(body(call("POST", "/system" + SystemService.V1_TOKENS_PATH, null, "username=ldapuser&password=wrong"))).getString("msg"));

            CSMClient user = new CSMClient("127.0.0.1", TestServer.start(), "ldapuser", "ldapw0rd");
            // The Java client logged in as the LDAP user sees its own role as Monitor.
            assertTrue(user.getUserMgr().getCurrentUsersPermissions().getRole(new CSMPrincipal("ldapuser")) instanceof Monitor);
            user.shutdown();
        } finally {
            admin.getUserMgr().revokeAccess(new CSMGroupPrincipal("ldapops"));
            admin.shutdown();
            CSMConfiguration.set("csm.server.ldap.enabled", "false");
            System.clearProperty("csmclient.trustStore");
            auth.stop();
        }
    }
}
