/*
 * Opens the CCW channel for one cluster as a FastCCW stream obtained from ESSNIClient for this box
 * name and cluster number. The constructor hands the connection location, the ESSNI port
 * identifier and the cluster string to the superclass. That superclass then calls
 * setupFccwConnection, and the stream it gets back is wrapped as an FccwConnection. The input and
 * output wrappers are each built on first request and reused afterwards. Closing the connection
 * closes the FastCCW stream itself.
 */
package com.ibm.ess.api.client;

import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.tools.io.FccwConnection;
import com.ibm.ess.api.tools.io.FccwEssniOutputStream;
import com.ibm.ess.api.tools.io.FccwInputStream;
import com.ibm.ess.api.tools.io.FccwOutputStream;
import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Connects a cluster's communication handler to the cluster's CCW server through the FastCCW
 * service of an HMC that the ESSNIClient is connected to. The server location is the HMC
 * connection location; the box is named by its ESS name.
 */
public class ESSNIConnectionMonitor extends SocketConnectionMonitor {

  private final String essName;
  private final int clusterNumber;

  ESSNIConnectionMonitor(String connectionLocation, String essName, int clusterNumber, boolean useEncryption,
      boolean useAuthentication, SocketCommunicationHandler communicationHandler, EventHandler eventHandler,
      boolean testConnectionMode, boolean isSequenceNumberNeeded, int essniQueueSize)
      throws ClientCreationException {
    // Cluster number 0 selects CLUSTER_0_STRING, and any other value selects CLUSTER_1_STRING; the
    // stored number is still passed unchanged to getEssniFccwIOStream.
    super(connectionLocation, ESSNIClient.ESSNI_CLIENT_SERVER_PORT_IDENTIFIER, essName,
        clusterNumber == 0 ? ESSNIClient.CLUSTER_0_STRING : ESSNIClient.CLUSTER_1_STRING, useEncryption,
        useAuthentication, communicationHandler, eventHandler, testConnectionMode, isSequenceNumberNeeded,
        essniQueueSize);
    this.essName = essName;
    this.clusterNumber = clusterNumber;
  }

  @Override
  protected String getEssName() {
    return essName;
  }

  /**
   * An HMC rejects the same credentials again, so the monitor waits for new ones.
   */
  @Override
  protected boolean retryAfterAuthFailure() {
    // Returning false stops the monitor from retrying with the same credentials after the server
    // rejects them.
    return false;
  }

  @Override
  protected FccwConnection setupFccwConnection(String serverHostname, int serverPort, int essniQueueSize)
      throws IOException, ServerUnsupportedException, ServerAuthenticationException {
    // The stream is looked up by host, box name and cluster number; serverPort plays no part in
    // it.
    final NIFastCCWIOStream stream = ESSNIClient.getEssniFccwIOStream(serverHostname, essName, clusterNumber,
        essniQueueSize);
    // A null stream is reported as an IOException so that it fails like any other broken
    // connection.
    if (stream == null) {
      throw new IOException("No FastCCW stream from " + serverHostname + " for " + essName + " cluster "
          + clusterNumber);
    }
    return new FccwConnection() {
      private FccwInputStream input;
      private FccwOutputStream output;

      // Synchronized lazy creation means only one InputStream is ever taken from the FastCCW
      // stream, and every later call returns the same wrapper.
      public synchronized FccwInputStream getInputStream() throws IOException {
        if (input == null) {
          final InputStream in = stream.getInputStream();
          input = new FccwInputStream() {
            public int read(byte[] buffer) throws IOException {
              return in.read(buffer);
            }

            public void close() throws IOException {
              in.close();
            }
          };
        }
        return input;
      }

      public synchronized FccwOutputStream getOutputStream() throws IOException {
        if (output == null) {
          // Output goes through FccwEssniOutputStream, which uses the commit retry base time and
          // retry maximum set in ESSAPIClient.
          output = new FccwEssniOutputStream(stream.getOutputStream(),
              ESSAPIClient.FCCW_NI_OUTSTREAM_COMMIT_RETRY_BASE_TIME_MS, ESSAPIClient.FCCW_NI_OUTSTREAM_COMMIT_RETRY_MAX);
        }
        return output;
      }

      public void close() throws IOException {
        stream.close();
      }
    };
  }
}
