package com.ibm.svc.gui.servlets;

import com.ibm.evo.util.UserSession;
import com.ibm.svc.gui.servlets.listeners.SessionListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** Test helper: the given servlets in a Jetty on 127.0.0.1, with the listeners web.xml names. */
class WebTestServer implements AutoCloseable {

  /**
   * Port 0 lets the system pick a free port, which send reads back from the server URI.
   */
  final Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
  /**
   * SESSIONS turns on HTTP sessions, which the login and session-cookie tests rely on.
   */
  final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

  @SuppressWarnings("unchecked")
  WebTestServer(Object... pathsAndServlets) throws Exception {
    context.setContextPath("/gui");
    context.addEventListener(new UserSession());
    context.addEventListener(new SessionListener());
    for (int i = 0; i < pathsAndServlets.length; i += 2) {
      // The arguments alternate path, then servlet class; a wrong type or order fails with a
      // ClassCastException here.
      context.addServlet((Class<? extends HttpServlet>) pathsAndServlets[i + 1], (String) pathsAndServlets[i]);
    }
    server.setHandler(context);
    server.start();
  }

  /** Response of a request: status, headers, body (gunzipped). */
  static class Reply {
    int status;
    HttpURLConnection con;
    String body;
  }

  Reply send(String method, String path, String contentType, String body, String... headers) throws IOException {
    URL url = new URL("http", "127.0.0.1", server.getURI().getPort(), "/gui" + path);
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    // Redirects are not followed, so tests can assert the 302 status and the Location header.
    con.setInstanceFollowRedirects(false);
    con.setRequestMethod(method);
    for (int i = 0; i < headers.length; i += 2) {
      con.setRequestProperty(headers[i], headers[i + 1]);
    }
    if (body != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = con.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    Reply r = new Reply();
    r.con = con;
    r.status = con.getResponseCode();
    // getInputStream throws for error statuses, so the error stream is read instead; it may be
    // null when there is no body.
    InputStream in = r.status < 400 ? con.getInputStream() : con.getErrorStream();
    // Only gzip content encoding is unwrapped.
    if (in != null && "gzip".equals(con.getContentEncoding())) {
      in = new GZIPInputStream(in);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (in != null) {
      in.transferTo(bytes);
      in.close();
    }
    // A missing body becomes the empty string.
    r.body = bytes.toString(StandardCharsets.UTF_8);
    return r;
  }

  Reply postForm(String path, String form, String... headers) throws IOException {
    return send("POST", path, "application/x-www-form-urlencoded", form, headers);
  }

  @Override
  public void close() throws Exception {
    server.stop();
  }
}
