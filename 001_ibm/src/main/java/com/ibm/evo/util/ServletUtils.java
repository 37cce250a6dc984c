package com.ibm.evo.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.servlet.GenericServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request and response helpers of the servlets.
 */
public final class ServletUtils {

  /**
   * Request attribute set by setDebug; pages load their uncompressed resources when it is true.
   */
  public static final String DEBUG_ATTRIBUTE = "debug";

  private ServletUtils() {
  }

  /**
   * @return the address of the client that sent the request
   */
  public static String getIpAddress(HttpServletRequest request) {
    return request.getRemoteAddr();
  }

  /**
   * A writer on the response body, gzip-compressed (with the matching Content-Encoding) when the
   * client accepts gzip. Closing the writer finishes the compressed stream.
   */
  public static PrintWriter getGZIPPrintWriter(HttpServletRequest request, HttpServletResponse response)
    throws IOException {
    String accept = request.getHeader("Accept-Encoding");
    if (accept != null && accept.toLowerCase().contains("gzip")) {
      response.setHeader("Content-Encoding", "gzip");
      return new PrintWriter(new OutputStreamWriter(new GZIPOutputStream(response.getOutputStream()),
        StandardCharsets.UTF_8));
    }
    response.setCharacterEncoding("UTF-8");
    return response.getWriter();
  }

  /**
   * Tells the browser to drop the cookie.
   */
  public static void removeCookie(HttpServletResponse response, String name) {
    Cookie cookie = new Cookie(name, "");
    cookie.setMaxAge(0);
    cookie.setPath("/");
    response.addCookie(cookie);
  }

  /**
   * Sets the request attribute "debug" to true when the context parameter debug is "1" (the same
   * switch CacheResourceFilter reads).
   */
  public static void setDebug(GenericServlet servlet, HttpServletRequest request) {
    request.setAttribute(DEBUG_ATTRIBUTE,
      Boolean.valueOf("1".equals(servlet.getServletContext().getInitParameter("debug"))));
  }
}
