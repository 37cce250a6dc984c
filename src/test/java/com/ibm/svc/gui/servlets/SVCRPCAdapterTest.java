/*
 * Exercises the JSON-RPC servlet through one shared server that also hosts the login servlet.
 * Before all tests it declares the RPC classes, logs in once with user.dir pointed at a temporary
 * directory for the key file, and keeps the session cookie. The call helper adds that cookie,
 * posts the JSON, requires status 200 and parses the reply. The tests cover overload choice,
 * property filtering, gzip, tree results, refusal without a login, and error messages returned in
 * place of results.
 */
package com.ibm.svc.gui.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.evo.rpc.DependencySet;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.sample.MDiskBean;
import com.ibm.svc.gui.logic.SampleRPC;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JSON-RPC servlet: a logged-in user's request parsed, invoked on a declared class, and its result as JSON. */
class SVCRPCAdapterTest {

  static WebTestServer server;

  static String session;

  @TempDir
  static Path keyDir;

  @BeforeAll
  static void start() throws Exception {
    // The instance is not kept, so the test relies on what these initializer calls register:
    // SampleRPC under the alias sample, and MDiskBean as a declared bean.
    new DependencySet() {
      private static final long serialVersionUID = 1L;
      {
        addAliasedClass("sample", SampleRPC.class);
        addObject(MDiskBean.class);
      }
    };
    server = new WebTestServer("/rpc", SVCRPCAdapter.class, "/login", AuthenticationHandler.class);
    String userDir = System.getProperty("user.dir");
    // Set before the login so that the cookie key goes to the temporary directory, and restored in
    // finally whatever happens.
    System.setProperty("user.dir", keyDir.toString());
    try {
      session = server.postForm("/login", "login=superuser&password=secret").con.getHeaderFields().get("Set-Cookie")
        .stream().filter(c -> c.startsWith("JSESSIONID")).findFirst().get().split(";")[0];
    } finally {
      System.setProperty("user.dir", userDir);
    }
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  private JSONObject call(String json, String... headers) throws Exception {
    // Copies the caller's header pairs and appends the Cookie pair, so headers must come in
    // name/value pairs.
    String[] withSession = java.util.Arrays.copyOf(headers, headers.length + 2);
    withSession[headers.length] = "Cookie";
    withSession[headers.length + 1] = session;
    WebTestServer.Reply r = server.send("POST", "/rpc", "application/json", json, withSession);
    assertEquals(200, r.status);
    return JSONObject.parse(r.body);
  }

  @Test
  void invokesTheOverloadThatTakesTheParameters() throws Exception {
    // The class may be named by its alias or its full name, and one or two params select the
    // echoTest overload of that arity.
    JSONObject one = call("{\"methodClazz\":\"sample\",\"methodName\":\"echoTest\",\"params\":[\"fish\"]}");
    assertEquals("fish", one.get("result"));
    JSONObject two = call("{\"methodClazz\":\"com.ibm.svc.gui.logic.SampleRPC\",\"methodName\":\"echoTest\","
      + "\"params\":[\"cod\",1]}");
    assertEquals("cod", two.get("result"));
    // A successful call comes back with an empty messages list.
    assertTrue(((JSONArray) two.get("messages")).isEmpty());
  }

  @Test
  void methodAnnotationLeavesDetailedPropertiesOutAndGzipsOnRequest() throws Exception {
    // Asking for gzip checks that the compressed reply is decoded by the helper and still parses.
    JSONObject plain = call("{\"methodClazz\":\"sample\",\"methodName\":\"getMDisks\",\"params\":[]}",
      "Accept-Encoding", "gzip");
    JSONObject first = (JSONObject) ((JSONArray) plain.get("result")).get(0);
    assertEquals(MDiskBean.class.getName(), first.get("clazz"));
    // getMDisks leaves detail out while getMDisksExtended includes it, which the test name ties to
    // an annotation on the methods.
    assertFalse(first.containsKey("detail"));
    JSONObject extended = call("{\"methodClazz\":\"sample\",\"methodName\":\"getMDisksExtended\",\"params\":[]}");
    assertEquals("detailedValue", ((JSONObject) ((JSONArray) extended.get("result")).get(0)).get("detail"));
  }

  @Test
  void treeIsAnsweredAsItsNodes() throws Exception {
    // A tree result is sent as its root with a children array of node objects.
    JSONObject tree = (JSONObject) call("{\"methodClazz\":\"sample\",\"methodName\":\"getPoolTree\",\"params\":[]}").get("result");
    JSONObject pool = (JSONObject) ((JSONArray) tree.get("children")).get(0);
    assertTrue(pool.get("id").toString().startsWith("gp_"), pool.toString());
    assertTrue(pool.containsKey("children"), pool.toString());
  }

  @Test
  void callWithoutALoginIsRefused() throws Exception {
    WebTestServer.Reply r = server.send("POST", "/rpc", "application/json",
      "{\"methodClazz\":\"sample\",\"methodName\":\"echoTest\",\"params\":[\"fish\"]}");
    // Without the cookie the call is refused with 401, and the echoed value must not appear in the
    // body.
    assertEquals(401, r.status);
    assertFalse(r.body.contains("fish"));
  }

  @Test
  void undeclaredClassesAndBadJsonAreAnsweredWithMessages() throws Exception {
    // A class that was not declared is not invoked; the reply still has status 200, with a null
    // result and an explaining message.
    JSONObject exit = call("{\"methodClazz\":\"java.lang.System\",\"methodName\":\"exit\",\"params\":[0]}");
    assertEquals(null, exit.get("result"));
    assertTrue(exit.get("messages").toString().contains("No RPC class java.lang.System"));
    // A parameter object whose clazz names an undeclared class is rejected with a message.
    JSONObject bean = call("{\"methodClazz\":\"sample\",\"methodName\":\"echoTest\",\"params\":[{\"clazz\":\""
      + java.io.File.class.getName() + "\"}]}");
    assertTrue(bean.get("messages").toString().contains("is not declared"));
    // Unparsable JSON still gets a 200 reply that carries a message.
    JSONObject bad = call("{not json");
    assertTrue(bad.get("messages").toString().contains("not parsable"));
  }
}
