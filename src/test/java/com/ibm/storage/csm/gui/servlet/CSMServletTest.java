/*
 * Starts the back-end server once, then an embedded Jetty on a free loopback port that serves the
 * webapp pages, the JSPs, CSMServlet and the backup download servlet under /CSM, and drives them
 * over HTTP as a browser would. start logs the default administrator in once and keeps that
 * session's cookie in a static field that most tests share. Tests that need a session of their
 * own, or one they end, log in again. request never follows redirects, so the Location header can
 * be checked, and finished and awaitPage poll because commands are queued and the GUI model
 * follows server events asynchronously.
 */
package com.ibm.storage.csm.gui.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.server.TestServer;
import com.ibm.csm.server.api.TestRest;
import com.ibm.xiv.standin.TestBoxes;
import com.ibm.xiv.standin.XIVStandIn;
import com.ibm.csm.zoshost.ZOSHostStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.apache.wink.json4j.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The GUI as web.xml serves it (the pages of src/main/webapp, CSMServlet on /CSM/CSMServlet, started with the
 * application, and its downloads) against the started server: the default administrator logs in through the
 * login page, and the session's requests reach the handlers, the GUI model and the server.
 */
class CSMServletTest {

    /**
     * Jetty instance hosting the GUI context, started in start and stopped after all tests.
     */
    private static Server jetty;

    private static String base;

    /**
     * Only the name=value part of the shared session's Set-Cookie header, sent back as the Cookie
     * header.
     */
    private static String cookie;

    @BeforeAll
    static void start() throws Exception {
        // Started before Jetty, so the server is already running when CSMServlet starts with the
        // context.
        TestServer.start();
        // Port 0 lets the operating system pick a free port on the loopback interface; the chosen
        // port is read back from the connector after start.
        jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // SESSIONS turns on HTTP sessions, which the login and the cookie depend on.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/CSM");
        // Pages and JSPs are served straight from the project's webapp directory.
        context.setResourceBase("src/main/webapp");
        // the container's JSP support
        context.setClassLoader(CSMServletTest.class.getClassLoader());
        // Jasper needs a scratch directory for compiled JSPs; a fresh one is made under target for
        // each run, and target is created first if it is absent.
        context.setAttribute("javax.servlet.context.tempdir",
            Files.createTempDirectory(Files.createDirectories(Path.of("target")), "jsp").toFile());
        // Runs the Jasper initializer when the context starts, so JSP support is in place before
        // the JSP servlet handles its first page; a failure aborts startup as an unchecked
        // exception.
        context.addEventListener(new ServletContextListener() {
            @Override
            public void contextInitialized(ServletContextEvent event) {
                try {
                    new JettyJasperInitializer().onStartup(null, event.getServletContext());
                } catch (ServletException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        context.addServlet(JettyJspServlet.class, "*.jsp");
        ServletHolder servlet = new ServletHolder(CSMServlet.class);
        // A positive init order loads CSMServlet when the context starts rather than on its first
        // request.
        servlet.setInitOrder(1);
        context.addServlet(servlet, "/CSMServlet");
        // Backup files are downloaded through this mapping; the logout test expects it to refuse a
        // session that has logged out.
        context.addServlet(ExternalResourceServlet.class, "/database/backup/*");
        jetty.setHandler(context);
        jetty.start();
        // Only one connector is configured, so index 0 is the one whose port was chosen.
        base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/CSM";
        cookie = login();
    }

    @AfterAll
    static void stop() throws Exception {
        // Only Jetty is stopped here; the back-end server started in start is left running.
        jetty.stop();
    }

    /** Logs the default administrator in through the login page; @return the session's cookie */
    private static String login() throws IOException {
        HttpURLConnection login = request("/WelcomePage.jsp", null,
            "j_username=csmadmin&j_password=passw0rd&csm_new_password=&csm_confirm_password=");
        // logged in, and sent to change the default password, which is left as it is: the other tests share the server
        assertEquals(base + "/WelcomePage.jsp?reason=IWNG1001E", login.getHeaderField("Location"));
        // Keeps only the name=value pair before the first semicolon and drops attributes such as
        // Path, which a Cookie request header does not carry.
        return login.getHeaderField("Set-Cookie").split(";")[0];
    }

    /**
     * Builds a connection to base plus path. A non-null session is sent as the Cookie header, and
     * a non-null form is written as a URL-encoded body, which makes the request a POST; with form
     * null it stays a GET.
     */
    private static HttpURLConnection request(String path, String session, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are returned as they are, so tests compare the Location header instead of
        // landing on the target page.
        c.setInstanceFollowRedirects(false);
        if (session != null) {
            c.setRequestProperty("Cookie", session);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        // Responses with status 400 and above give their body through getErrorStream, because
        // getInputStream throws for them.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /**
     * Every servlet query must answer 200; failures show up in the XML body, as a message id.
     */
    private static String servlet(String query, String session) throws IOException {
        HttpURLConnection c = request("/CSMServlet?" + query, session, null);
        assertEquals(200, c.getResponseCode());
        return body(c);
    }

    private static String servlet(String query) throws IOException {
        return servlet(query, cookie);
    }

    /** @return the answer to the query of the queued command, once it is done */
    private static String finished(String id, String session) throws Exception {
        String answer = "";
        // Polls cmd=query every 100 ms, at most 300 times (about 30 s), until the command is shown
        // with status true. It returns the last answer either way, so a timeout surfaces as a
        // failed contains check in the caller.
        for (int i = 0; i < 300 && !answer.contains("<data><command id=\"" + id + "\" status=\"true\""); i++) {
            Thread.sleep(100);
            answer = servlet("cmd=query&id=" + id, session);
        }
        return answer;
    }

    @Test
    void loggedInUserDownloadsABackupAndLogsOut() throws Exception {
        // Uses a session of its own, because logging out would end the shared one.
        String session = login();
        // createBackup answers with the queued command's id as plain text, so the whitespace
        // around it is trimmed.
        String id = servlet("cmd=createBackup", session).trim();
        assertTrue(finished(id, session).contains("id=\"IWNR1905I\""));
        // Takes the first backup listed; its name becomes the path under /database/backup.
        Matcher backup = Pattern.compile("<backup name=\"([^\"]+)\"").matcher(servlet("cmd=getBackupList", session));
        assertTrue(backup.find());
        HttpURLConnection download = request("/database/backup/" + backup.group(1), session, null);
        assertEquals(200, download.getResponseCode());
        // The body must start with the characters PK, so what came back is the file's content and
        // not an error page.
        assertTrue(body(download).startsWith("PK"));

        // Logout redirects to the welcome page with reason loggedOut.
        assertEquals(base + "/WelcomePage.jsp?reason=loggedOut", request("/Logout.jsp", session, null).getHeaderField("Location"));
        // the session's keys and downloads are refused from then on
        assertTrue(servlet("cmd=getDefinedUsers", session).contains("id=\"IWNG9998E\""));
        assertEquals(403, request("/database/backup/" + backup.group(1), session, null).getResponseCode());
    }

    @Test
    void defaultPasswordLeftUnchangedOpensNoPanel() throws Exception {
        // A fresh login still has the default password unchanged, so the panel request is
        // redirected back with reason invalid instead of being rendered.
        HttpURLConnection panel = request("/PanelFactory.jsp?pagename=HealthOverview", login(), null);
        assertEquals(base + "/WelcomePage.jsp?reason=invalid", panel.getHeaderField("Location"));
    }

    @Test
    void loggedInUserReadsTheSessionsList() throws Exception {
        String sessions = servlet("cmd=getSessions");
        assertTrue(sessions.contains("<page name=\"Response\""), sessions);
        // no session is defined on the shared server; the health overview counts none
        assertTrue(sessions.contains("<data></data>"), sessions);
        assertTrue(sessions.contains("<health normal=\"0\" warning=\"0\" error=\"0\""), sessions);
    }

    @Test
    void createSessionIsQueuedAndTheServersAnswerComesBack() throws Exception {
        // The command is only queued; its reply carries the numeric id inside <data><command
        // id=...>, which is then polled.
        String queued = servlet("cmd=command&type=createSession&session=S1&sessionType=FlashCopy&sites=Site1");
        Matcher id = Pattern.compile("<data><command id=\"(\\d+)\"").matcher(queued);
        assertTrue(id.find(), queued);
        String answer = finished(id.group(1), cookie);
        // no licence is installed, so the server has no copy rules for the session type and refuses it
        assertTrue(answer.contains("<data><command id=\"" + id.group(1) + "\" status=\"true\""), answer);
        assertTrue(answer.contains("id=\"IWNR1178E\""), answer);
    }

    @Test
    void managementServersAnswerTheHAStatus() throws Exception {
        String servers = servlet("cmd=managementServers");
        assertTrue(servers.contains("<data><managementservers localActive=\"true\" status=\"No Standby\"></managementservers></data>"), servers);
        // the server's HA manager answers: no HA licence is installed on it
        assertTrue(servers.contains("id=\"IWNR3070E\""), servers);
    }

    @Test
    void consoleShowsTheRefusedSessionAndSessionTypesAreQueried() throws Exception {
        // The refused creation of S2 is expected to show on both the general console and the
        // console of session S2.
        servlet("cmd=command&type=createSession&session=S2&sessionType=FlashCopy&sites=Site1");
        for (String query : new String[] { "cmd=refreshConsole&lastMessageId=-1", "cmd=refreshSessionConsole&lastMessageId=-1&session=S2" }) {
            String console = awaitPage(query, "The session S2 could not be created", true);
            assertTrue(console.contains("The session S2 could not be created"), console);
            // parse throws if the console page is not well-formed XML, which fails the test.
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(console.getBytes(StandardCharsets.UTF_8)));
        }
        String types = servlet("cmd=getSessionTypes");
        assertTrue(types.contains("text=\"IWNG3000I The query completed.\""), types);
    }

    /** Asks for the page until it contains the text (the GUI's tasks and host list follow the server's events). */
    private static String awaitPage(String query, String text, boolean present) throws Exception {
        String page = servlet(query);
        for (int i = 0; i < 400 && page.contains(text) != present; i++) {
            Thread.sleep(100);
            page = servlet(query);
        }
        return page;
    }

    @Test
    void hostSystemIsAddedListedConnectedAndRemoved() throws Exception {
        // Built with the same user name and password that the add command sends; the SYS1 passed
        // here is what the listing must show as systemName.
        ZOSHostStandIn host = new ZOSHostStandIn(InetAddress.getLoopbackAddress(), 0, null, null, "ZOSUSER", "ZOSPASS", "SYS1", "");
        try {
            // The command returns at once, and the host shows as Connected only after the server
            // reaches it, so the listing is polled.
            servlet("cmd=command&type=addHostSystem&hostType=ZOS_IP&ip=127.0.0.1&userName=ZOSUSER&password=ZOSPASS&port=" + host.getPort());
            String hostSystem = "type=\"ZOS_IP\" hostName=\"127.0.0.1:" + host.getPort() + "\"";
            String list = awaitPage("cmd=getHostSystems", hostSystem + " ip=\"127.0.0.1\" port=\"" + host.getPort() + "\" status=\"Connected\"", true);
            // The host's id is read from the listing, because the removal command needs it
            // together with ip and port.
            Matcher id = Pattern.compile("<hostSystem id=\"(\\d+)\" " + hostSystem).matcher(list);
            assertTrue(id.find() && list.contains("systemName=\"SYS1\""), list);
            servlet("cmd=command&type=removeHostSystem&ip=127.0.0.1&port=" + host.getPort() + "&id=" + id.group(1));
            list = awaitPage("cmd=getHostSystems", hostSystem, false);
            assertFalse(list.contains(hostSystem), list);
        } finally {
            // Closed whether or not the assertions pass, which frees its port.
            host.close();
        }
    }

    @Test
    void storageSystemIsAddedThroughTheGui() throws Exception {
        // Started at TestBoxes address 8; the 1300008 passed here reappears in the device id
        // XIV:BOX:1300008 that is deleted in finally.
        XIVStandIn xiv = TestBoxes.start("xiv_add", "1300008", TestBoxes.address(8), "add_vol:17:p1", "");
        try {
            // the page posts the command's arguments as they are
            HttpURLConnection add = request("/CSMServlet?cmd=addXIVStorageConnection", cookie, null);
            add.setDoOutput(true);
            // text/plain keeps the container from parsing the body as form parameters, so the
            // servlet reads the raw ip=...&userName=...&password=... string; only the password is
            // URL-encoded, since it may contain characters such as & or =.
            add.setRequestProperty("Content-Type", "text/plain");
            try (OutputStream out = add.getOutputStream()) {
                out.write(("ip=" + xiv.getAddress().getAddress().getHostAddress() + "&userName=" + TestBoxes.USER + "&password="
                    + URLEncoder.encode(TestBoxes.PASSWORD, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            // The response body is the queued command's id, which is then polled to completion.
            String answer = finished(body(add).trim(), cookie);
            assertTrue(answer.contains("id=\"IWNH1612I\""), answer);
        } finally {
            // Removed through REST even when the add fails, so no box is left behind for later
            // tests.
            TestRest.call("DELETE", "/storagedevices/XIV:BOX:1300008", null);
            xiv.close();
        }
    }

    @Test
    void storageSystemAddedByRestShowsInTheStorageSystemsList() throws Exception {
        XIVStandIn xiv = TestBoxes.start("xiv_gui", "1300007", TestBoxes.address(7), "gui_vol:17:p1", "");
        try {
            Map<String, String> form = Map.of("type", "XIV", "deviceip", xiv.getAddress().getAddress().getHostAddress(),
                "deviceusername", TestBoxes.USER, "devicepassword", TestBoxes.PASSWORD);
            // Adds the box through REST rather than the GUI; IWNH1612I is the same message the GUI
            // add test expects.
            assertEquals("IWNH1612I", new JSONObject(TestRest.call("PUT", "/storagedevices", form)).getString("msg"));
            // the server's device event has the GUI rediscover its storage systems
            String systems = awaitPage("cmd=getAllStorageSystems", "xiv_gui", true);
            assertTrue(systems.contains("xiv_gui"), systems);
        } finally {
            TestRest.call("DELETE", "/storagedevices/XIV:BOX:1300007", null);
            xiv.close();
        }
        // After the REST delete, the GUI list must drop the box again; it is polled because the
        // list follows the server's event.
        String systems = awaitPage("cmd=getAllStorageSystems", "xiv_gui", false);
        assertFalse(systems.contains("xiv_gui"), systems);
    }
}
