/*
 * Runs one login-to-logout sequence against an embedded server that hosts the login, logout, home
 * and grid export servlets. It points user.dir at a temporary directory so the cookie key file is
 * written there, and restores the property in finally. Every step after the login reuses one
 * session cookie, and the active-user count is compared with the value read before the login.
 */
package com.ibm.svc.gui.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.evo.util.security.ActiveUserManager;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sample login: session, _auth cookie, active users, logout, refused demo users. */
class AuthenticationHandlerTest {

  @TempDir
  Path keyDir;

  @Test
  void loginTracksTheUserUntilLogout() throws Exception {
    String userDir = System.getProperty("user.dir");
    // The key file asserted below appears under this directory, so pointing user.dir here keeps it
    // out of the working directory.
    System.setProperty("user.dir", keyDir.toString());
    try (WebTestServer server = new WebTestServer("/login", AuthenticationHandler.class, "/logout",
      AuthenticationHandler.class, "/home", PageEntrypoint.class, "/export", GridExport.class)) {
      int before = ActiveUserManager.getCount();
      WebTestServer.Reply login = server.postForm("/login", "login=superuser&password=secret");
      assertEquals(302, login.status);
      assertTrue(login.con.getHeaderField("Location").endsWith("/gui/gui"));
      List<String> cookies = login.con.getHeaderFields().get("Set-Cookie");
      // Only the name=value part before the first semicolon is sent back later as the Cookie
      // header.
      String session = cookies.stream().filter(c -> c.startsWith("JSESSIONID")).findFirst().get().split(";")[0];
      assertTrue(cookies.stream().anyMatch(c -> c.startsWith("_auth=") && c.contains("HttpOnly")));
      assertTrue(new File(keyDir.toFile(), "authcookie.key").isFile());
      assertEquals(before + 1, ActiveUserManager.getCount());

      // A user who is already logged in and asks for the login page again is redirected instead of
      // being shown the form.
      assertEquals(302, server.send("GET", "/login", null, null, "Cookie", session).status);
      // The second row holds a value with quotes and a comma; the expected CSV doubles the inner
      // quotes, wraps the field in quotes and ends each line with CRLF.
      WebTestServer.Reply csv = server.postForm("/export", "fileName=vols.csv&data="
        + java.net.URLEncoder.encode("[[\"name\",\"note\"],[\"vol1\",\"a \\\"b\\\", c\"]]", "UTF-8"), "Cookie", session);
      assertEquals("attachment; filename=\"vols.csv\"", csv.con.getHeaderField("Content-Disposition"));
      assertEquals("name,note\r\nvol1,\"a \"\"b\"\", c\"\r\n", csv.body);
      // Without the session cookie, the export is refused with status 401.
      assertEquals(401, server.postForm("/export", "data=[]").status);
      // without the session the home page forwards to the (absent) login redirect page
      assertEquals(404, server.send("GET", "/home", null, null).status);

      WebTestServer.Reply logout = server.send("GET", "/logout", null, null, "Cookie", session);
      assertEquals(302, logout.status);
      assertNotNull(logout.con.getHeaderField("Location"));
      // Logout takes the user out of the active-user count again.
      assertEquals(before, ActiveUserManager.getCount());

      // a refused demo user is forwarded to the (absent) login page, not redirected, and is not active
      WebTestServer.Reply refused = server.postForm("/login", "login=error&password=x");
      // Both checks are needed: the refusal must have an error status and must also not be a
      // redirect.
      assertTrue(refused.status >= 400 && refused.con.getHeaderField("Location") == null);
      assertEquals(before, ActiveUserManager.getCount());
    } finally {
      System.setProperty("user.dir", userDir);
    }
  }
}
