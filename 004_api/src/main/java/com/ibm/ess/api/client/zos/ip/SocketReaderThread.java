/*
 * Runs one read loop per connection that frames the agent's replies. It reads the 8-byte start of
 * each packet, takes the total length from bytes 4-7, reads the rest of the packet, and passes the
 * rebuilt BHIMYTOH to the connection's markComplete.
 */
package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.tools.IOTools;
import com.ibm.ess.api.tools.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Reads the replies of a z/OS agent from the connection's socket and hands each to the
 * connection. A read failure closes the connection.
 */
public class SocketReaderThread extends Thread {

  private final Socket socket;
  private final ZOSSocketConnection connection;
  private volatile boolean running = true;

  public SocketReaderThread(Socket socket, ZOSSocketConnection connection) {
    super("ZOSSocketReaderThread");
    setDaemon(true);
    this.socket = socket;
    this.connection = connection;
  }

  public void run() {
    final String METHOD = "run";
    try {
      InputStream input = socket.getInputStream();
      while (running) {
        byte[] start = new byte[8];
        IOTools.readInputStreamWrapper(start.length, input, start);
        int length = BHIMYTOH.getPacketLength(start);
        // A length below 36 cannot hold a header and would make the rest array negative, so it
        // ends the loop as a read failure.
        if (length < BHIMYTOH.HEADER_SIZE) {
          throw new IOException("Invalid reply length: " + length);
        }
        byte[] packet = new byte[length];
        System.arraycopy(start, 0, packet, 0, start.length);
        byte[] rest = new byte[length - start.length];
        IOTools.readInputStreamWrapper(rest.length, input, rest);
        System.arraycopy(rest, 0, packet, start.length, rest.length);
        connection.markComplete(new BHIMYTOH(packet));
      }
    } catch (IOException ex) {
      // If shutdown has already cleared running, the failure is what closing the socket causes, so
      // it is neither logged nor reported to the connection.
      if (running) {
        Logger.exception(this, METHOD, ex);
        running = false;
        connection.close(ConnectionErrorReason.IO_READ_EXCEPTION);
      }
    }
  }

  /**
   * Stops reading; the connection closes the socket.
   */
  public void shutdown() {
    running = false;
  }
}
