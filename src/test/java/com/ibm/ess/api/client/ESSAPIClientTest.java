package com.ibm.ess.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ess.api.command.FlashCopyEstablish;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.ccwserver.CCWServerStandIn;
import com.ibm.ess.ccwserver.TestBoxes;
import com.ibm.rsct.rmcjni.McSession;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs a box's client over TLS against the two clusters of the box stand-in (cluster 0 owns LSS
 * 0x10, which holds the volumes 0 to 2, and cluster 1 LSS 0x11 with the volumes 0 and 1).
 */
class ESSAPIClientTest {

  private static List<CCWServerStandIn> clusters;

  @BeforeAll
  static void startClusters() throws Exception {
    clusters = TestBoxes.start(McSession.open("essapi-client-test"), "75ABC01");
  }

  @AfterAll
  static void stopClusters() throws Exception {
    for (CCWServerStandIn cluster : clusters) {
      cluster.stop();
    }
  }

  private static String address(int cluster) {
    return clusters.get(0).getImage().getClusterAddresses()[cluster];
  }

  @Test
  void testsTheConnectionToBothClustersAndReadsTheBox() throws Exception {
    // Host, port, user and password are given for each cluster in turn. The result holds one
    // connection state per cluster and the configuration read from the box.
    ESSAPIClient.TestConnectionResult result = ESSAPIClient.testConnectionSettings(address(0), 2433, "admin",
        "admin", address(1), 2433, "admin", "admin");

    assertEquals(ESSAPIClient.CONNECTION_CODE_ESTABLISHED, result.getConnectionState(0));
    assertEquals(ESSAPIClient.CONNECTION_CODE_ESTABLISHED, result.getConnectionState(1));
    assertEquals("2107.ABC01", result.getConfig().getEssName());
    assertEquals(3, result.getConfig().getLss(0x10).getAllVolumeConfigs().size());
    // Volume 2's capacity is counted in units of 512 bytes: 1073741824 / 512 = 2097152.
    assertEquals(1073741824L / 512, result.getConfig().getLss(0x10).getVolume(2).getCapacity());
  }

  @Test
  void aWrongPasswordIsRefused() throws Exception {
    // Only the first cluster gets a wrong password. The second still connects, showing that states
    // are reported per cluster.
    ESSAPIClient.TestConnectionResult result = ESSAPIClient.testConnectionSettings(address(0), 2433, "admin",
        "guess", address(1), 2433, "admin", "admin");

    assertEquals(ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE, result.getConnectionState(0));
    assertEquals(ESSAPIClient.CONNECTION_CODE_ESTABLISHED, result.getConnectionState(1));
  }

  @Test
  void runsACommandOnTheClusterThatOwnsItsLssAndReadsEachVolumesResult() throws Exception {
    ESSAPIClient client = new ESSAPIClient(address(0), 2433, "admin", "admin", address(1), 2433, "admin", "admin");
    try {
      // Polls every 50 ms for up to 20 seconds until the client reports LSS 0x11 connected. If it
      // never does, the command below is still sent after the wait.
      long end = System.currentTimeMillis() + 20000;
      while (!client.isDeviceLssConnected(0x11) && System.currentTimeMillis() < end) {
        Thread.sleep(50);
      }
      // Pairs volume 0 with 1 and 7 with 8 on LSS 0x11. That LSS holds only volumes 0 and 1, so
      // the pair 7 to 8 fails.
      FlashCopyEstablish establish = new FlashCopyEstablish(new int[] { FlashCopyEstablish.FC_OPTION_NOCOPY }, 0x11,
          new int[] { 0, 7 }, 0x11, new int[] { 1, 8 }, CCWBuffer.DEVICE_TYPE_FB, 0);

      CCWReturn result = client.invokeCommand(establish);

      // Return code 1 comes with per-volume results: volume 0 succeeded and volume 7 did not.
      assertEquals(1, result.getReturnCode());
      assertTrue(result.volumeSuccessful(0));
      assertFalse(result.volumeSuccessful(7));
      // Only the valid pair is recorded; "1100>1101" reads as LSS 11 volume 00 to LSS 11 volume
      // 01.
      assertEquals(Arrays.asList("1100>1101"), clusters.get(0).getImage().getFlashCopies());
    } finally {
      client.closeClient();
    }
  }

  @Test
  void sendsACcwAgainToTheOwnerWhenTheLssNotOwnedReplyComesAfterTheSend() throws Exception {
    // Only the first send gets the faked reply. getAndSet(false) sends every later call through
    // the real handler.
    AtomicBoolean notOwnedYet = new AtomicBoolean(true);
    // Overrides the factory so each socket handler the client creates is this subclass, built with
    // the client's own encryption, event handler, timeouts and queue size.
    ESSAPIClient client = new ESSAPIClient(address(0), 2433, "admin", "admin", address(1), 2433, "admin", "admin") {
      @Override
      protected SocketCommunicationHandler createSocketCommunicationHandler(String host, int port, String user,
          String password, boolean test, String name, ZOSID zosid) throws ClientCreationException {
        return new SocketCommunicationHandler(host, port, user, password, getEncryption(), true, getEventHandler(),
            this, COMMAND_TIMEOUT_SECS, COMMAND_CONNECTION_TIMEOUT_SECS, test, false, name, getEssniQueueSize(), null) {
          @Override
          protected CommandInformation invokeCommandSendOnly(CCWBuffer ccw, boolean verifyLss, boolean waitForConn,
              boolean commit) {
            if (!notOwnedYet.getAndSet(false)) {
              return super.invokeCommandSendOnly(ccw, verifyLss, waitForConn, commit);
            }
            // the cluster answers a moment after the send that it does not own the LSS
            CommandInformation info = new CommandInformation(commandIDGenerator);
            new Thread(() -> {
              try {
                Thread.sleep(300);
              } catch (InterruptedException e) {
                // answer at once
              }
              // Sets the result to 141 with empty data. The client is expected to read this as the
              // LSS not being owned and send the command again.
              info.setResultData(141, new byte[0]);
            }).start();
            return info;
          }
        };
      }
    };
    try {
      long end = System.currentTimeMillis() + 20000;
      // Waits for LSS 0x10 this time, the LSS of the command below.
      while (!client.isDeviceLssConnected(0x10) && System.currentTimeMillis() < end) {
        Thread.sleep(50);
      }
      FlashCopyEstablish establish = new FlashCopyEstablish(new int[] { FlashCopyEstablish.FC_OPTION_NOCOPY }, 0x10,
          new int[] { 1 }, 0x10, new int[] { 2 }, CCWBuffer.DEVICE_TYPE_FB, 0);

      // The array form returns one result per buffer, in the same order.
      CCWReturn[] results = client.invokeCommand(new CCWBuffer[] { establish });

      // Return code 0, and "1001>1002" (LSS 10 volume 01 to volume 02) recorded in the image, show
      // that the command ran after it was sent again.
      assertEquals(0, results[0].getReturnCode());
      assertTrue(clusters.get(0).getImage().getFlashCopies().contains("1001>1002"));
    } finally {
      client.closeClient();
    }
  }
}
