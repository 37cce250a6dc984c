package com.ibm.svc.gui.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.evo.servlets.filters.CacheResourceFilter;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.junit.jupiter.api.Test;

/** Launch-in-context links redirect to the page and tab; resources are marked for revalidation. */
class LaunchInContextTest {

  @Test
  void redirectsToPageAndTab() throws Exception {
    try (WebTestServer server = new WebTestServer("/lic/*", LaunchInContext.class)) {
      server.context.addFilter(CacheResourceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
      // The first path segment becomes the page and the second the fragment, giving
      // /gui/volumes#mapping.
      WebTestServer.Reply tab = server.send("GET", "/lic/volumes/mapping", null, null);
      assertEquals(302, tab.status);
      assertTrue(tab.con.getHeaderField("Location").endsWith("/gui/volumes#mapping"));
      assertEquals("max-age=0,must-revalidate,public", tab.con.getHeaderField("Cache-Control"));
      // With nothing after /lic, the redirect goes to the GUI root.
      assertTrue(server.send("GET", "/lic", null, null).con.getHeaderField("Location").endsWith("/gui"));
    }
  }
}
