/*
 * Wraps a socket's streams as the FCCW input and output streams the client reads responses from
 * and writes commands to. Each wrapper is built once, on first request, under the connection's
 * lock, so every caller shares the same stream. Written bytes may sit in a 64 KiB buffer until a
 * commit flushes them. close shuts the socket itself, and with it both streams.
 */
package com.ibm.ess.api.tools.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A connection to a cluster's CCW server over a plain or SSL socket. Writes are buffered until
 * they are committed.
 */
public class FccwSocketConnection implements FccwConnection {

  private final Socket socket;
  private FccwInputStream input;
  private FccwOutputStream output;

  public FccwSocketConnection(Socket socket) {
    this.socket = socket;
  }

  /**
   * Synchronized with the lazy check so two threads asking at once cannot build two wrappers over
   * the same socket stream.
   */
  public synchronized FccwInputStream getInputStream() throws IOException {
    if (input == null) {
      final InputStream in = socket.getInputStream();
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
      final OutputStream out = new BufferedOutputStream(socket.getOutputStream(), 64 * 1024);
      output = new FccwOutputStream() {
        public void write(byte[] bytes) throws IOException {
          out.write(bytes);
        }

        // Commit and conditional commit are the same flush here: flushing an empty buffer has no
        // bytes to send, so no size check is needed.
        public void commitWrites() throws IOException {
          out.flush();
        }

        public void conditionalCommitWrites() throws IOException {
          out.flush();
        }

        public void close() throws IOException {
          out.close();
        }
      };
    }
    return output;
  }

  public void close() throws IOException {
    socket.close();
  }
}
