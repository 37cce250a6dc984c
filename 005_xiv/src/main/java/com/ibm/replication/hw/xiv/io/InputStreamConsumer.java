/*
 * Runs as the reader of a device connection: it reads UTF-8 lines, parses each into a Response and
 * passes it to the dispatcher. Blank lines are skipped, and a line that fails to parse is logged
 * without ending the loop. If the stream ends or a read fails before shutdown is requested, the
 * loss is logged and the connection is disconnected.
 */
package com.ibm.replication.hw.xiv.io;

import com.ibm.replication.hw.xiv.XIVNodeConnection;
import com.ibm.replication.hw.xiv.utils.XIVLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Reads the device's reply lines and hands them to the dispatcher. When the stream ends or fails
 * without a shutdown, the connection is disconnected.
 */
public class InputStreamConsumer implements Runnable {

    private final BufferedReader in;

    private final ResponseDispatcher dispatcher;

    private final InetAddress address;

    private final XIVNodeConnection connection;

    private volatile boolean shutdown = false;

    public InputStreamConsumer(InputStream in, ResponseDispatcher dispatcher, InetAddress address,
            XIVNodeConnection connection) {
        this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        this.dispatcher = dispatcher;
        this.address = address;
        this.connection = connection;
    }

    @Override
    public void run() {
        final String METHOD = "run";
        try {
            String line;
            // The shutdown flag is checked only between lines, so a blocked readLine returns only
            // when data arrives or the stream closes or fails.
            while (!shutdown && (line = in.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                try {
                    dispatcher.dispatch(Response.parse(line));
                } catch (IOException e) {
                    XIVLogger.exception(this, METHOD, e);
                }
            }
        } catch (IOException e) {
            if (!shutdown) {
                XIVLogger.exception(this, METHOD, e);
            }
        }
        // After a requested shutdown, neither a read error nor the end of the stream is reported,
        // and disconnect is not called.
        if (!shutdown) {
            XIVLogger.info(this, METHOD, "Connection to " + address + " lost");
            connection.disconnect();
        }
    }

    public void shutdown() {
        shutdown = true;
    }
}
