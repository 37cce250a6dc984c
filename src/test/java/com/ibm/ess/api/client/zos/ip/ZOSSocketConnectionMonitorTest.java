package com.ibm.ess.api.client.zos.ip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.zoshost.ZOSHostStandIn;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;

import java.net.InetAddress;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * Connects to the z/OS host stand-in on 127.0.0.1 (plain sockets, as the tests' zosclient.properties
 * sets), which accepts the login and keeps the initialize request open.
 */
class ZOSSocketConnectionMonitorTest {

  @Test
  void logsInAndSendsARequestToTheAgent() throws Exception {
    ZOSHostStandIn host = new ZOSHostStandIn(InetAddress.getLoopbackAddress(), 0, null, null, "USER", "PASS", "SYS1",
        "PLEX1");
    ZOSSocketConnectionMonitor monitor = new ZOSSocketConnectionMonitor("127.0.0.1", host.getPort(), "USER",
        "PASS", "77", new ConnectionStatusListener() {
          public void connectionStatusChanged(ConnectionErrorReason reason) {
          }

          public void logConnectionStatusChanged(ConnectionErrorReason reason) {
          }
        }, () -> false, "NONPLEX", (IZOSHyperswapManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { IZOSHyperswapManager.class }, (proxy, method, args) -> null));
    try {
      monitor.start();
      long end = System.currentTimeMillis() + 10000;
      while (!monitor.isConnected() && System.currentTimeMillis() < end) {
        Thread.sleep(50);
      }
      assertTrue(monitor.isConnected());
      assertEquals("SYS1", monitor.getSystemName());
      assertEquals("PLEX1", monitor.getSysplexName());
      assertTrue(monitor.isSysplex());
      // a request the host does not carry out comes back with the host's return code
      assertEquals(906, monitor.getCCWPipeWrapper().sendzOSCommand(6, 16, new byte[16]));
    } finally {
      monitor.shutdown();
      host.close();
    }
  }
}
