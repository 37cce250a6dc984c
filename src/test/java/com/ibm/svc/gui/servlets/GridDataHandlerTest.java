/*
 * Posts form requests to three sample grid servlets on one server, which is started before all
 * tests and stopped after them, and checks the JSON stores they return. The post helper encodes
 * name/value pairs, requires status 200 and parses the body, and item reads one property of one
 * row. The flat grid reports 10000 rows with ids up to 9999, and the paging, sort and filter
 * expectations rely on these numbers. The two lazy-tree handlers serve one tree level per request,
 * under a parent id.
 */
package com.ibm.svc.gui.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.sample.PoolGridBean;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Grid requests answered by the sample grid handlers: paging, sorting, filters and lazy trees. */
class GridDataHandlerTest {

  static WebTestServer server;

  @BeforeAll
  static void start() throws Exception {
    server = new WebTestServer("/grid", ServerGridDataHandler.class, "/oldtree", OldServerLazyTreeGridDataHandler.class,
      "/tree", ServerLazyTreeGridDataHandler.class);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  /**
   * params alternates names and values, so an odd count fails with an index error; only the values
   * are URL-encoded.
   */
  private static JSONObject post(String path, String... params) throws Exception {
    StringBuilder form = new StringBuilder();
    for (int i = 0; i < params.length; i += 2) {
      form.append(i == 0 ? "" : "&").append(params[i]).append('=')
        .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
    }
    WebTestServer.Reply r = server.postForm(path, form.toString());
    assertEquals(200, r.status);
    return JSONObject.parse(r.body);
  }

  private static Object item(JSONObject store, int i, String property) {
    return ((JSONObject) ((JSONArray) store.get("items")).get(i)).get(property);
  }

  @Test
  void pageOfSortedRowsWithTheTotalAndAllIds() throws Exception {
    // Sorting by -id gives descending order, so skipping 10 rows from 9999 starts the page at
    // 9989; ids lists the id of every row, while items holds only the 5-row page.
    JSONObject store = post("/grid", "start", "10", "count", "5", "sort", "-id");
    assertEquals(10000L, store.get("numRows"));
    assertEquals(5, ((JSONArray) store.get("items")).size());
    assertEquals(9989L, item(store, 0, "id"));
    assertEquals(10000, ((JSONArray) store.get("ids")).size());
    // Rows are sent without the detail property.
    assertTrue(!((JSONObject) ((JSONArray) store.get("items")).get(0)).containsKey("detail"));
  }

  @Test
  void simpleFilterMatchesOneFieldExactlyOrAnywhere() throws Exception {
    // With exactMatch the name must match the whole query, giving one row; without it the query
    // may match anywhere in the name, which here gives 11 rows.
    assertEquals(1L, post("/grid", "filter", "{\"fieldName\":\"name\",\"query\":\"mdisk4242\",\"exactMatch\":true}")
      .get("numRows"));
    assertEquals(11L, post("/grid", "filter", "{\"fieldName\":\"name\",\"query\":\"mdisk424\"}").get("numRows"));
  }

  @Test
  void andBindsTighterThanOr() throws Exception {
    // id < 3 OR id > 9995 AND id < 9998: 0, 1, 2, 9996, 9997
    JSONObject store = post("/grid", "sort", "id", "advFilter", "[{\"fieldName\":\"id\",\"matchType\":\"LT\",\"query\":3},"
      + "{\"op\":\"OR\"},{\"fieldName\":\"id\",\"matchType\":\"GT\",\"query\":9995},"
      + "{\"op\":\"AND\"},{\"fieldName\":\"id\",\"matchType\":\"LT\",\"query\":9998}]");
    // The store reports the filtered count, not the 10000 total.
    assertEquals(5L, store.get("numRows"));
    // With the ascending sort, the largest match, 9997, is at index 4.
    assertEquals(9997L, item(store, 4, "id"));
  }

  @Test
  void orAfterAnAndGroupIsStillEvaluated() throws Exception {
    // id < 3 OR id > 9995 AND id < 9997 OR id > 9998: 0, 1, 2, 9996, 9999
    JSONObject store = post("/grid", "sort", "id", "advFilter", "[{\"fieldName\":\"id\",\"matchType\":\"LT\",\"query\":3},"
      + "{\"op\":\"OR\"},{\"fieldName\":\"id\",\"matchType\":\"GT\",\"query\":9995},"
      + "{\"op\":\"AND\"},{\"fieldName\":\"id\",\"matchType\":\"LT\",\"query\":9997},"
      + "{\"op\":\"OR\"},{\"fieldName\":\"id\",\"matchType\":\"GT\",\"query\":9998}]");
    // The fifth row is 9999, which only the trailing OR term admits, so that term must still be
    // applied after the AND pair.
    assertEquals(5L, store.get("numRows"));
    assertEquals(9999L, item(store, 4, "id"));
  }

  @Test
  void oldLazyTreeServesEachLevelUnderPathIds() throws Exception {
    // Without a parentId the handler returns the top level, which is 50 pools each flagged as
    // having children; count 2 limits only the page, not numRows.
    JSONObject pools = post("/oldtree", "count", "2");
    assertEquals(50L, pools.get("numRows"));
    assertEquals(PoolGridBean.class.getName(), item(pools, 0, "clazz"));
    String pool = (String) item(pools, 0, "id");
    // Ids are paths: pools start with gp_, the next level appends /p_, and the leaves append /c_,
    // each to its parent's id.
    assertTrue(pool.startsWith("gp_"));
    assertEquals(Boolean.TRUE, item(pools, 0, "children"));

    // A row id passed as parentId asks for that node's children.
    JSONObject volumes = post("/oldtree", "parentId", pool, "count", "1");
    String volume = (String) item(volumes, 0, "id");
    assertTrue(volume.startsWith(pool + "/p_"), volume);
    JSONObject mdisks = post("/oldtree", "parentId", volume, "count", "1");
    assertEquals(50L, mdisks.get("numRows"));
    assertTrue(((String) item(mdisks, 0, "id")).startsWith(volume + "/c_"));
    // The third level holds leaves, so children is false.
    assertEquals(Boolean.FALSE, item(mdisks, 0, "children"));
  }

  @Test
  void newLazyTreeKeepsTheRootPoolFirstInBothDirections() throws Exception {
    // panelKey picks the per-panel state of the new handler; the root pool is expected first
    // whether names are sorted ascending or descending, ahead of the other pools.
    JSONObject up = post("/tree", "panelKey", "p1", "sort", "name", "count", "3");
    assertEquals("rootPool", item(up, 0, "name"));
    assertEquals("pool1", item(up, 1, "name"));
    assertEquals(PoolGridBean.class.getName(), item(up, 0, "clazz"));
    JSONObject down = post("/tree", "panelKey", "p1", "sort", "-name", "count", "2");
    assertEquals("rootPool", item(down, 0, "name"));
    assertEquals("pool9", item(down, 1, "name"));

    String pool = (String) item(up, 1, "id");
    // Children of a pool have ids of the form parent id plus /n, and this level can be expanded
    // further as well.
    JSONObject volumes = post("/tree", "panelKey", "p1", "parentId", pool, "sort", "id", "count", "1");
    assertEquals(200L, volumes.get("numRows"));
    assertEquals(pool + "/1", item(volumes, 0, "id"));
    assertEquals(Boolean.TRUE, item(volumes, 0, "children"));
    // a volume found by walking the tree when the panel has no snapshot yet
    JSONObject mdisks = post("/tree", "panelKey", "p2", "parentId", pool + "/1", "count", "1");
    // Panel p2 never listed the pools, yet the handler still resolves pool/1 and reports 200 rows.
    assertEquals(200L, mdisks.get("numRows"));
  }
}
