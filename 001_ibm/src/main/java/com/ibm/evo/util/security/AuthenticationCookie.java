package com.ibm.evo.util.security;

import com.ibm.evo.util.IUserAuthInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The _auth cookie: a ticket naming the user, the client address and the expiry time, signed with
 * HMAC-SHA256 under a key kept in a file of the key directory (made on first use).
 */
public final class AuthenticationCookie {

  public static final String COOKIE_NAME = "_auth";
  static final String KEY_FILE = "authcookie.key";

  private AuthenticationCookie() {
  }

  /**
   * Adds the cookie to the response.
   * 
   * @param validity minutes the ticket is valid
   * @param keyDir directory of the signing key
   */
  public static void create(HttpServletRequest request, HttpServletResponse response, IUserAuthInfo ua,
    int validity, File keyDir) throws UnsupportedEncodingException {
    long expiry = System.currentTimeMillis() + validity * 60000L;
    String ticket = encode(ua.getUsername()) + "." + encode(ua.getIp()) + "." + expiry;
    Cookie cookie = new Cookie(COOKIE_NAME, ticket + "." + sign(ticket, keyDir));
    cookie.setMaxAge(validity * 60);
    cookie.setPath("/");
    cookie.setHttpOnly(true);
    cookie.setSecure(request.isSecure());
    response.addCookie(cookie);
  }

  private static String encode(String s) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
  }

  private static String sign(String ticket, File keyDir) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key(keyDir), "HmacSHA256"));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(ticket.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static synchronized byte[] key(File keyDir) {
    File file = new File(keyDir, KEY_FILE);
    try {
      if (!file.exists()) {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        Files.write(file.toPath(), key);
      }
      return Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
