package com.ibm.csm.server.hw.xiv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.TestServer;
import com.ibm.csm.server.api.AuthenticationFilter;
import com.ibm.xiv.standin.TestBoxes;
import com.ibm.xiv.standin.XIVStandIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A stand-in box added, catalogued, refreshed, located and removed through the REST API of the running server. */
class XIVManagerTest {

    private static final String BOX = "XIV:BOX:1300001";

    private static XIVStandIn xiv;

    private static Server jetty;

    private static String base;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        xiv = TestBoxes.start("xiv_a", "1300001", TestBoxes.address(3), "db_data:17:p1,db_log:34:p1", "");
        jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(AuthenticationFilter.class, "/api/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder api = context.addServlet(ServletContainer.class, "/api/*");
        api.setInitParameter("jersey.config.server.provider.packages", "com.ibm.csm.server.api");
        api.setInitParameter("jersey.config.server.resource.validation.ignoreErrors", "true");
        jetty.setHandler(context);
        jetty.start();
        base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/api/storagedevices";
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        xiv.close();
    }

    /** Calls the API as the default administrator; gives the answer's text. */
    static String call(String method, String url, Map<String, String> form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("csmadmin:passw0rd".getBytes(StandardCharsets.UTF_8)));
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String body = form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** Adds the box by REST; gives the message id of the answer. */
    static String add(XIVStandIn box, String password) throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("type", "XIV");
        form.put("deviceip", box.getAddress().getAddress().getHostAddress());
        form.put("deviceusername", TestBoxes.USER);
        form.put("devicepassword", password);
        return new JSONObject(call("PUT", base, form)).getString("msg");
    }

    private static List<String> volumesInCatalog() {
        Hashtable<String, String> query = new Hashtable<String, String>();
        query.put("superParentID", BOX);
        query.put("baseType", XIVECConstants.volumeConstant());
        return Arrays.stream(CSM.getECMgr().getElement(query).getEntities()).map(e -> ((Element) e).getNickname())
            .sorted().collect(Collectors.toList());
    }

    private static void awaitVolumes(List<String> expected) throws InterruptedException {
        for (int i = 0; i < 100 && !volumesInCatalog().equals(expected); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, volumesInCatalog());
    }

    @Test
    void addedBoxIsCataloguedRefreshedLocatedAndRemoved() throws Exception {
        assertEquals("IWNH1634E", add(xiv, "wrong"));
        assertEquals("IWNH1612I", add(xiv, TestBoxes.PASSWORD));
        JSONArray boxes = new JSONArray(call("GET", base + "?type=XIV", null));
        assertEquals(1, boxes.size());
        assertEquals("xiv_a", boxes.getJSONObject(0).getString("name"));
        assertEquals("Connected", boxes.getJSONObject(0).getJSONArray("connections").getJSONObject(0).getString("status"));
        awaitVolumes(Arrays.asList("db_data", "db_log"));

        assertTrue(xiv.execute("vol_create", Map.of("vol", "db_new", "size", "5", "pool", "p1")).contains("SUCCESS"));
        assertEquals("IWNH1611I", new JSONObject(call("PUT", base + "/" + BOX + "/refreshconfig", null)).getString("msg"));
        awaitVolumes(Arrays.asList("db_data", "db_log", "db_new"));

        assertEquals("IWNH1222I", new JSONObject(call("POST", base + "/" + BOX, Map.of("location", "Mainz"))).getString("msg"));
        assertEquals("Mainz", new JSONArray(call("GET", base + "?type=XIV", null)).getJSONObject(0).getString("location"));

        assertEquals("IWNH1624I", new JSONObject(call("DELETE", base + "/" + BOX, null)).getString("msg"));
        assertEquals("[]", call("GET", base + "?type=XIV", null));
        assertEquals(Arrays.asList(), volumesInCatalog());
    }
}
