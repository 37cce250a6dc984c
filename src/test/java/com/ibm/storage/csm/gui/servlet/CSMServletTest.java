package com.ibm.storage.csm.gui.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.server.TestServer;
import com.ibm.csm.zoshost.ZOSHostStandIn;
import com.ibm.storage.csm.gui.auth.AuthResult;
import com.ibm.storage.csm.gui.auth.Authenticator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The GUI as web.xml serves it (CSMServlet on /CSM/CSMServlet, started with the application) against
 * the started server: the default administrator logs in through the GUI's Authenticator, as the login
 * page does, and the session's requests reach the handlers, the GUI model and the server.
 */
class CSMServletTest {

    private static Server jetty;

    private static String base;

    private static String cookie;

    /** The login page's part: the form's fields go to Authenticator.checkAccess. */
    public static class LoginPage extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            AuthResult result = Authenticator.checkAccess(req, req.getSession(true));
            resp.getWriter().print(result.getMsgKey() + " " + result.getRedirectURL());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/CSM");
        ServletHolder servlet = new ServletHolder(CSMServlet.class);
        servlet.setInitOrder(1);
        context.addServlet(servlet, "/CSMServlet");
        context.addServlet(LoginPage.class, "/login");
        jetty.setHandler(context);
        jetty.start();
        base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/CSM";

        // the default password is left as it is: the other tests share the server
        HttpURLConnection login = call("/login", "j_username=csmadmin&j_password=passw0rd&csm_new_password=&csm_confirm_password=");
        assertEquals("IWNR4005I WelcomePage.jsp?reason=IWNG1001E", body(login));
        cookie = login.getHeaderField("Set-Cookie").split(";")[0];
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    private static HttpURLConnection call(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    private static String servlet(String query) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/CSMServlet?" + query).openConnection();
        c.setRequestProperty("Cookie", cookie);
        assertEquals(200, c.getResponseCode());
        return body(c);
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
        String queued = servlet("cmd=command&type=createSession&session=S1&sessionType=FlashCopy&sites=Site1");
        Matcher id = Pattern.compile("<data><command id=\"(\\d+)\"").matcher(queued);
        assertTrue(id.find(), queued);
        String answer = "";
        for (int i = 0; i < 300 && !answer.contains("status=\"true\""); i++) {
            Thread.sleep(100);
            answer = servlet("cmd=query&id=" + id.group(1));
        }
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
        ZOSHostStandIn host = new ZOSHostStandIn(InetAddress.getLoopbackAddress(), 0, null, null, "ZOSUSER", "ZOSPASS", "SYS1", "");
        try {
            servlet("cmd=command&type=addHostSystem&hostType=ZOS_IP&ip=127.0.0.1&userName=ZOSUSER&password=ZOSPASS&port=" + host.getPort());
            String hostSystem = "type=\"ZOS_IP\" hostName=\"127.0.0.1:" + host.getPort() + "\"";
            String list = awaitPage("cmd=getHostSystems", hostSystem + " ip=\"127.0.0.1\" port=\"" + host.getPort() + "\" status=\"Connected\"", true);
            Matcher id = Pattern.compile("<hostSystem id=\"(\\d+)\" " + hostSystem).matcher(list);
            assertTrue(id.find() && list.contains("systemName=\"SYS1\""), list);
            servlet("cmd=command&type=removeHostSystem&ip=127.0.0.1&port=" + host.getPort() + "&id=" + id.group(1));
            list = awaitPage("cmd=getHostSystems", hostSystem, false);
            assertFalse(list.contains(hostSystem), list);
        } finally {
            host.close();
        }
    }
}
