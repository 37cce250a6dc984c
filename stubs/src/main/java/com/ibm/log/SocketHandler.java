// Stand-in for the SocketHandler class of the outside logging toolkit com.ibm.log: sends events,
// formatted, to a TCP server, handed on to java.util.logging.SocketHandler.
package com.ibm.log;

import java.io.IOException;
import java.util.logging.ErrorManager;

public class SocketHandler extends Handler {

    private String server = "localhost";

    private int port;

    private java.util.logging.SocketHandler out;

    /** Connects on the first event, and again on a later event after a failure. */
    public synchronized void publish(java.util.logging.LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        if (out == null) {
            try {
                out = new java.util.logging.SocketHandler(server, port);
            } catch (IOException | IllegalArgumentException e) {
                reportError("Cannot connect to log server " + server + ":" + port, e, ErrorManager.OPEN_FAILURE);
                return;
            }
        }
        publishTo(out, record);
    }

    public synchronized void flush() {
        if (out != null) {
            out.flush();
        }
    }

    public synchronized void close() {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    public void setServer(String server) {
        close();
        this.server = server;
    }

    public void setPort(int port) {
        close();
        this.port = port;
    }
}
