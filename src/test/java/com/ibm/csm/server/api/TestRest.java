/*
 * Gives tests an HTTP way into the REST API. base() starts the server once, then serves the API
 * from an embedded Jetty on a free loopback port. call() sends one request with Basic
 * authentication and an optional form body and returns the response text, even when the status is
 * an error. The base URL is cached in a static field, so every caller after the first reuses the
 * same Jetty instance.
 */
package com.ibm.csm.server.api;

import com.ibm.csm.server.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * The REST API as web.xml serves it (Jersey on /api/*, behind AuthenticationFilter) over the
 * started server, started once and called as the default administrator.
 */
public final class TestRest {

    /**
     * Null until the first base() call; it is read and written only under the class lock that
     * base() holds.
     */
    private static String base;

    private TestRest() {
    }

    /**
     * Synchronized so that two tests calling at once cannot both see null and start two Jetty
     * servers.
     */
    static synchronized String base() throws Exception {
        if (base == null) {
            TestServer.start();
            // Port 0 lets the operating system pick a free port; the chosen one is read back after
            // start to build the URL.
            Server jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            context.addFilter(AuthenticationFilter.class, "/api/*", EnumSet.of(DispatcherType.REQUEST));
            ServletHolder api = context.addServlet(ServletContainer.class, "/api/*");
            // Jersey scans this package for resources and providers, and JacksonFeature adds JSON
            // reading and writing.
            api.setInitParameter("jersey.config.server.provider.packages", "com.ibm.csm.server.api");
            api.setInitParameter("jersey.config.server.provider.classnames", "org.glassfish.jersey.jackson.JacksonFeature");
            jetty.setHandler(context);
            jetty.start();
            base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/api";
        }
        return base;
    }

    /** Calls the API path with the form (or none); gives the answer's text. */
    public static String call(String method, String path, Map<String, String> form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        c.setRequestMethod(method);
        // Every call runs as the default administrator; the header value is the Base64 of
        // user:password in UTF-8.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("csmadmin:passw0rd".getBytes(StandardCharsets.UTF_8)));
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Only values are URL-encoded and keys are sent as given, so keys must already be
            // form-safe; for example {name: "a b"} becomes name=a+b.
            String body = form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For status 400 and above the body is on the error stream, where getInputStream would
        // throw, so error answers still come back to the test as text.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
