/*
 * Each test starts a ZOSHostStandIn on a free loopback port, connects a ZOSSocketConnectionMonitor
 * to it, waits up to ten seconds for the login and shuts both down afterwards. The HyperSwap
 * manager is a dynamic proxy. It answers four methods with packets from buffer() and all others
 * with null, or with byte zero where the method returns a byte. The tests cover login plus one
 * plain command, a HyperSwap load followed by queries, a swap and a disable, and a command for a
 * system that has no connection.
 */
package com.ibm.ess.api.client.zos.ip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.zoshost.ZOSHostStandIn;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapSessionConfiguration;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Connects to the z/OS host stand-in on 127.0.0.1 (plain sockets, as the tests' zosclient.properties
 * sets), which accepts the login and keeps the initialize request open. The HyperSwap manager
 * hands the client buffers laid out as the server's ZOSHyperswapManager builds them.
 */
class ZOSSocketConnectionMonitorTest {

  private static final Charset EBCDIC = Charset.forName("Cp1047");
  /**
   * Maps manager method names to the response code written into byte 25 of the packet. Only these
   * four methods produce a packet.
   */
  private static final Map<String, Integer> RESPONSE_CODES = Map.of("getSessionConfiguration", 1,
      "getPerformSwapBuffer", 3, "getDisableHyperswapBuffer", 20, "getPingHSIBBuffer", 33);

  /**
   * Gives every built packet a distinct request token, starting at 1.
   */
  private final AtomicLong requests = new AtomicLong();
  private final IZOSHyperswapManager manager = (IZOSHyperswapManager) Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[] { IZOSHyperswapManager.class }, (proxy, method, args) -> {
        Integer code = RESPONSE_CODES.get(method.getName());
        // A proxy handler that returns null for a primitive return type makes the proxy throw
        // NullPointerException, so byte methods get a boxed zero. Unmapped methods get null.
        if (method.getReturnType() == byte.class || code == null) {
          return method.getReturnType() == byte.class ? (Object) (byte) 0 : null;
        }
        byte[] buffer = buffer(code, requests.incrementAndGet());
        // Methods returning byte[] get the raw packet. The other mapped method gets it wrapped in
        // a ZOSHyperswapSessionConfiguration with an empty list and map.
        return method.getReturnType() == byte[].class ? buffer
            : new ZOSHyperswapSessionConfiguration(buffer, new ArrayList<Object>(), new HashMap<Object, Object>());
      });
  private ZOSHostStandIn host;
  private ZOSSocketConnectionMonitor monitor;

  @BeforeEach
  void connect() throws Exception {
    // Port 0 lets the host pick a free port, read back through getPort. The host's system and
    // sysplex names are what the first test expects from the monitor.
    host = new ZOSHostStandIn(InetAddress.getLoopbackAddress(), 0, null, null, "USER", "PASS", "SYS1", "PLEX1");
    monitor = new ZOSSocketConnectionMonitor("127.0.0.1", host.getPort(), "USER", "PASS", "77",
        new ConnectionStatusListener() {
          public void connectionStatusChanged(ConnectionErrorReason reason) {
          }

          public void logConnectionStatusChanged(ConnectionErrorReason reason) {
          }
        }, () -> false, "NONPLEX", manager);
    monitor.start();
    // The wait ends after ten seconds even without a connection; the tests' first checks then fail
    // instead of this setup.
    long end = System.currentTimeMillis() + 10000;
    while (!monitor.isConnected() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
  }

  @AfterEach
  void shutdown() throws Exception {
    monitor.shutdown();
    host.close();
  }

  @Test
  void logsInAndSendsARequestToTheAgent() throws Exception {
    assertTrue(monitor.isConnected());
    assertEquals("SYS1", monitor.getSystemName());
    assertEquals("PLEX1", monitor.getSysplexName());
    assertTrue(monitor.isSysplex());
    // a request the host does not carry out comes back with the host's return code
    assertEquals(906, monitor.getCCWPipeWrapper().sendzOSCommand(6, 16, new byte[16]));
  }

  @Test
  void keepsTheHyperSwapConfigurationItLoadsAndItsState() throws Exception {
    // Built with the monitor's own ID, so the handler's commands go over this monitor's
    // connection.
    ZOSHyperswapHandler handler = new ZOSHyperswapHandler(manager, monitor.getID(), 10000, 10000);
    try {
      HSIBCommandResult load = handler.sendSessionConfigurationSync("S", 10000, "H1-H2");
      assertTrue(load.isSuccessfulLoad());
      // The load packet's swap-array header carries the entry count 2.
      assertEquals(2, load.getResults().getHsraHeader().getArrayEntries());

      // The host answers each ping from the session state it holds: status flags 0, one SSID pair
      // holding both swap entries, and volume pair 1 starting from NED "A1".
      ZOSHyperswapResponsePacket query = handler.pingHSIB("S", 10000, "H1-H2").getResults();
      assertEquals(0, query.getSessionStatusFlags());
      assertEquals(1, query.getSsidPairs().size());
      assertEquals(2, query.getSsidPairs().get(0).getSwapArray().size());
      assertArrayEquals(ned("A1"), query.getHsraHeader().getVolumePairs().get(1).getFromNED());

      // After the swap, volume pair 1 starts from "B1". The SSID name is the loaded 0x11002200
      // with its two 16-bit halves exchanged, which gives 0x22001100.
      assertEquals(0, handler.sendPerformSwapSync("S", 10000, "H1-H2").getResults().getReturnCode());
      query = handler.pingHSIB("S", 10000, "H1-H2").getResults();
      assertArrayEquals(ned("B1"), query.getHsraHeader().getVolumePairs().get(1).getFromNED());
      assertEquals(0x22001100, query.getSsidPairs().get(0).getSsidName());

      handler.sendDisableHSIBSync("S", 10000, "H1-H2");
      assertEquals(ZOSHyperswapResponsePacket.SF_DISABLED_BY_OPERATOR,
          handler.pingHSIB("S", 10000, "H1-H2").getResults().getSessionStatusFlags());
      // no swap while HyperSwap is disabled
      HSIBCommandResult swap = handler.sendPerformSwapSync("S", 10000, "H1-H2");
      assertEquals(941, swap.getReturnCode());
    } finally {
      handler.shutdown();
    }
  }

  @Test
  void aCommandForASystemWithoutConnectionFailsWithoutWaitingForAReply() throws Exception {
    // No monitor is connected for "none", so the ping returns 100 at once instead of waiting out
    // its 10000 timeout.
    ZOSHyperswapHandler handler = new ZOSHyperswapHandler(manager, new ZOSID("none"), 10000, 10000);
    try {
      assertEquals(100, handler.pingHSIB("S", 10000, "H1-H2").getReturnCode());
    } finally {
      handler.shutdown();
    }
  }

  /**
   * The 92-byte header naming session S and the request; for a load (response code 1), one SSID
   * element and the swap array of the pairs A0-B0 and A1-B1.
   */
  private static byte[] buffer(int responseCode, long requestToken) {
    // A load packet is 92 (header) + 84 (SSID element) + 48 (swap-array header) + 2 * 92 (entries)
    // = 408 bytes; any other packet is the 92-byte header alone.
    ByteBuffer b = ByteBuffer.allocate(responseCode == 1 ? 92 + 84 + 48 + 2 * 92 : 92);
    // A 24-character eye-catcher, version byte 1, the response code at byte 25 and a zero short.
    b.put("HyperSwap SSID Array    ".getBytes(EBCDIC)).put((byte) 1).put((byte) responseCode).putShort((short) 0);
    // Then the total length, an element length of 84, an element count of 1, a long 7, the 16-byte
    // name field and the request token.
    b.putInt(b.capacity()).putInt(84).putInt(1).putLong(7).put("S           H1H2".getBytes(EBCDIC)).putLong(requestToken);
    if (responseCode == 1) {
      b.position(92);
      // The single SSID element holds NEDs "A" and "B" and the SSID name 0x11002200.
      b.put(ned("A")).put(ned("B")).putInt(0x11002200);
      // The swap-array header starts right after the element, at 92 + 84 = 176.
      b.position(176);
      // The swap-array header carries an array length of 184 bytes and an entry count of 2.
      b.put("HyperSwap Swap Array    ".getBytes(EBCDIC)).putInt(0x01000000).putInt(2 * 92).putInt(0).putInt(2);
      for (int i = 0; i < 2; i++) {
        // Entry i starts at 224 + 92 * i, so the second entry's fields begin at 224 + 92 + 16 =
        // 332. Each entry carries the element's SSID name, which places both entries under that
        // element.
        b.position(224 + 92 * i + 16);
        b.putInt(0x11002200).putInt(0).put(ned("A" + i)).put(ned("B" + i));
      }
    }
    return b.array();
  }

  private static byte[] ned(String volume) {
    // A NED is the EBCDIC volume name zero-padded to 32 bytes, the same form the assertions
    // compare against.
    return Arrays.copyOf(volume.getBytes(EBCDIC), 32);
  }
}
