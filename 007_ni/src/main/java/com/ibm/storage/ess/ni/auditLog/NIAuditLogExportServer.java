package com.ibm.storage.ess.ni.auditLog;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.communication.connection.NIConnectionFactory;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Hands out exported files to the clients: a client gets a one-time key with the port of this
 * server (a TLS socket on a free port), connects, sends the key as a line and receives the file:
 * the audit log for an audit log key, else the file the key names (deleted after sending when it
 * was registered so). A key is good for one download.
 */
public class NIAuditLogExportServer implements Runnable {
    private static final Logger logger = NILoggerFactory.getLogger(NIAuditLogExportServer.class);
    static final String AUDIT_LOG_KEY_SUFFIX = "@_wow_thisisauditlogfilekey!_@";
    private static NIAuditLogExportServer instance;

    private final Hashtable<String, Boolean> keys = new Hashtable<String, Boolean>();
    private final ServerSocket serverSocket;

    private NIAuditLogExportServer() throws IOException {
        serverSocket = NIConnectionFactory.getTimedConnectionFactory().createNewServerSocket(0);
        Thread thread = new Thread(this, "NI audit log export server");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized NIAuditLogExportServer getInstance() {
        if (instance == null) {
            try {
                instance = new NIAuditLogExportServer();
            } catch (IOException e) {
                throw new IllegalStateException("cannot listen for file exports: " + e.getMessage(), e);
            }
        }
        return instance;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Registers a one-time key; deleteAfterSend tells whether the file goes once it is sent. */
    public void addKey(String key, Boolean deleteAfterSend) {
        keys.put(key, deleteAfterSend);
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                String key = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                Boolean delete = key == null ? null : keys.remove(key);
                if (delete == null) {
                    continue;
                }
                OutputStream out = socket.getOutputStream();
                if (key.endsWith(AUDIT_LOG_KEY_SUFFIX)) {
                    NIAuditLogFileHandler.getInstance().copyTo(out);
                } else {
                    File file = new File(key);
                    if (file.isFile()) {
                        Files.copy(file.toPath(), out);
                        if (delete.booleanValue()) {
                            file.delete();
                        }
                    }
                }
                out.flush();
            } catch (IOException e) {
                logger.throwable(e);
            }
        }
    }
}
