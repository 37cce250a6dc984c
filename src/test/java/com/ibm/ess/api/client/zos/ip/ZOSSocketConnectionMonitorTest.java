package com.ibm.ess.api.client.zos.ip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Connects to a loopback z/OS agent that accepts the login, keeps the initialize request open and
 * answers every other request by adding one to the first byte of its data.
 */
class ZOSSocketConnectionMonitorTest {

  private static void reply(DataOutputStream out, int functionCode, byte[] token, byte[] data) throws IOException {
    out.write("TOH".getBytes("Cp1047"));
    out.write(1);
    out.writeInt(BHIMYTOH.HEADER_SIZE + data.length);
    out.writeInt(functionCode);
    out.write(token);
    out.writeInt(0);
    out.writeInt(0);
    out.write(data);
    out.flush();
  }

  private static void agent(ServerSocket server) {
    try (Socket socket = server.accept()) {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      while (true) {
        byte[] start = new byte[8];
        in.readFully(start);
        int length = ((start[4] & 0xFF) << 24) | ((start[5] & 0xFF) << 16) | ((start[6] & 0xFF) << 8) | (start[7] & 0xFF);
        byte[] packet = Arrays.copyOf(start, length);
        in.readFully(packet, 8, length - 8);
        int functionCode = ((packet[8] & 0xFF) << 24) | ((packet[9] & 0xFF) << 16) | ((packet[10] & 0xFF) << 8)
            | (packet[11] & 0xFF);
        byte[] token = Arrays.copyOfRange(packet, 12, 28);
        if (functionCode == 200) {
          byte[] data = new byte[24];
          System.arraycopy("SYS1    PLEX1   ".getBytes("Cp1047"), 0, data, 0, 16);
          reply(out, 200, token, data);
        } else if (functionCode != 0) {
          byte[] data = Arrays.copyOfRange(packet, BHIMYTIH.HEADER_SIZE, packet.length);
          data[0]++;
          reply(out, functionCode, token, data);
        }
      }
    } catch (IOException ex) {
      // the client closed the connection
    }
  }

  @Test
  void logsInAndSendsARequestToTheAgent() throws Exception {
    ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    Thread agent = new Thread(() -> agent(server));
    agent.setDaemon(true);
    agent.start();
    ZOSSocketConnectionMonitor monitor = new ZOSSocketConnectionMonitor("127.0.0.1", server.getLocalPort(), "USER",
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

      byte[] buffer = new byte[16];
      buffer[0] = 5;
      assertEquals(0, monitor.getCCWPipeWrapper().sendzOSCommand(6, buffer.length, buffer));
      assertEquals(6, buffer[0]);
    } finally {
      monitor.shutdown();
      server.close();
    }
  }
}
