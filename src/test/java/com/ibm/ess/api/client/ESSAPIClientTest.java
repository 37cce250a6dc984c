package com.ibm.ess.api.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ess.api.command.PPRCSuspend;
import com.ibm.ess.api.command.PPRCSuspendCCW;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.tools.IOTools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs a box's client against two loopback clusters that speak the CCW server's handshake,
 * answer the ESS configuration and LSS ownership queries (cluster 0 owns LSS 0x10) and fail a
 * command for device address 2 with sense data.
 */
class ESSAPIClientTest {

  private static ServerSocket[] clusters;
  private static volatile byte[] lastCommand;

  private static byte[] configuration() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    IOTools.writeStringToOutput(out, "2107");
    IOTools.writeStringToOutput(out, "75ABC01");
    IOTools.writeStringToOutput(out, "961");
    IOTools.writeLongToOutput(out, 0x5005076303FFC1A5L);
    IOTools.writeIntToOutput(out, 3);
    IOTools.writeStringToOutput(out, "75");
    IOTools.writeIntToOutput(out, 1);
    IOTools.writeIntToOutput(out, 0x10);
    IOTools.writeIntToOutput(out, 0xFF10);
    IOTools.writeIntToOutput(out, 0);
    IOTools.writeIntToOutput(out, 1);
    IOTools.writeIntToOutput(out, 0);
    IOTools.writeStringToOutput(out, "SER0");
    IOTools.writeStringToOutput(out, "VOL0");
    IOTools.writeIntToOutput(out, VolumeConfig.TYPE_FB_512);
    IOTools.writeLongToOutput(out, 1024L);
    IOTools.writeIntToOutput(out, 0);
    return out.toByteArray();
  }

  private static void serve(Socket socket, int cluster) {
    try (Socket s = socket) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      for (int i = 0; i < 2; i++) {
        in.readFully(new byte[in.readInt()]);
      }
      in.readFully(new byte[4]);
      in.readFully(new byte[in.readInt()]);
      out.write(16);
      out.flush();
      while (true) {
        int type = in.readInt();
        int commandID = in.readInt();
        int numberCCWs = in.readInt();
        int ccwSize = in.readInt();
        in.readFully(new byte[8]);
        if (type == 0) {
          return;
        }
        byte[] payload = new byte[0];
        int status = 0;
        if (type == 10) {
          payload = configuration();
        } else if (type == 12) {
          payload = cluster == 0 ? new byte[] { 0, 0, 0, 0x10 } : new byte[] { -1, -1, -1, -1 };
        } else if (type == 1) {
          in.readFully(new byte[4 * numberCCWs]);
          byte[] ccws = new byte[numberCCWs * ccwSize];
          in.readFully(ccws);
          lastCommand = ccws;
          status = 1;
          payload = new byte[256 * 32];
          payload[2 * 32 + 7] = 0x0F;
          payload[2 * 32 + 8] = (byte) 0x13;
        }
        out.writeInt(type);
        out.writeInt(commandID);
        out.writeInt(status);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
      }
    } catch (IOException ex) {
      // the client closed the connection
    }
  }

  @BeforeAll
  static void startClusters() throws IOException {
    System.setProperty("encryption", "false");
    clusters = new ServerSocket[2];
    for (int i = 0; i < clusters.length; i++) {
      final int cluster = i;
      final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
      clusters[i] = server;
      Thread acceptor = new Thread(() -> {
        try {
          while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, cluster)).start();
          }
        } catch (IOException ex) {
          // closed
        }
      });
      acceptor.setDaemon(true);
      acceptor.start();
    }
  }

  @AfterAll
  static void stopClusters() throws IOException {
    for (ServerSocket server : clusters) {
      server.close();
    }
    System.clearProperty("encryption");
  }

  @Test
  void testsTheConnectionToBothClustersAndReadsTheBox() throws Exception {
    ESSAPIClient.TestConnectionResult result = ESSAPIClient.testConnectionSettings("127.0.0.1",
        clusters[0].getLocalPort(), "user", "secret", "127.0.0.1", clusters[1].getLocalPort(), "user", "secret");

    assertEquals(ESSAPIClient.CONNECTION_CODE_ESTABLISHED, result.getConnectionState(0));
    assertEquals(ESSAPIClient.CONNECTION_CODE_ESTABLISHED, result.getConnectionState(1));
    assertEquals("2107.75ABC01", result.getConfig().getEssName());
    assertEquals(0, result.getConfig().getLss(0x10).getFirstVolumeNumber());
  }

  @Test
  void runsACommandOnTheClusterThatOwnsItsLss() throws Exception {
    ESSAPIClient client = new ESSAPIClient("127.0.0.1", clusters[0].getLocalPort(), "user", "secret", "127.0.0.1",
        clusters[1].getLocalPort(), "user", "secret");
    try {
      long end = System.currentTimeMillis() + 20000;
      while (!client.isDeviceLssConnected(0x10) && System.currentTimeMillis() < end) {
        Thread.sleep(50);
      }
      PPRCSuspend suspend = new PPRCSuspend(new int[0], "75ABC01", 0x10, new int[] { 1, 2 }, 0xFF10, "75XYZ02", 0x20,
          new int[] { 1, 2 }, 0xFF20, 1, false);

      CCWReturn result = client.invokeCommand(suspend);

      assertTrue(result instanceof PPRCResult);
      assertEquals(1, result.getReturnCode());
      assertTrue(result.volumeSuccessful(1));
      assertFalse(result.volumeSuccessful(2));
      assertEquals(2 * 40, lastCommand.length);
      assertEquals(PPRCSuspendCCW.DSO_SUBORDER, lastCommand[40]);
      assertArrayEquals(new byte[] { 0x10, 2 }, new byte[] { lastCommand[42], lastCommand[43] });
    } finally {
      client.closeClient();
    }
  }
}
