package com.ibm.storage.ess.ni.security;

import com.ibm.storage.ess.ni.security.common.NIRecoveryToolPacket;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The security recovery tool's connection to the ESSNI server of this machine: it announces how
 * many request packets follow, sends them and reads one answer packet for each. When no ESSNI
 * server answers, createClientSocket returns false and the tool works on the security files itself.
 * The server ({@link NIRecoveryToolServer}) listens on the NI server's address (the system property
 * com.ibm.storage.ess.ni.server.address, this machine's loopback when unset) and the port of
 * com.ibm.storage.ess.ni.recovery.port (by default 1752, the NI port that NIServices accepts only
 * on this machine).
 */
public class NIConnectionManager {
    static final int RECOVERY_PORT = Integer.getInteger("com.ibm.storage.ess.ni.recovery.port", 1752).intValue();

    private Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;

    /** Connects to the local ESSNI server; false when it is not available. */
    public boolean createClientSocket() {
        try {
            socket = new Socket(InetAddress.getByName(System.getProperty("com.ibm.storage.ess.ni.server.address")),
                    RECOVERY_PORT);
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            return true;
        } catch (IOException e) {
            closeConnection();
            return false;
        }
    }

    public void writeNumberOfPacketsToExpect(int count) {
        try {
            out.writeInt(count);
            out.flush();
        } catch (IOException e) {
            closeConnection();
        }
    }

    public void writePacket(NIRecoveryToolPacket packet) {
        if (out == null) {
            return;
        }
        try {
            out.writeObject(packet);
            out.flush();
        } catch (IOException e) {
            closeConnection();
        }
    }

    /** The server's answer; an answer with the INVALID code when the connection fails. */
    public NIRecoveryToolPacket readPacket() {
        try {
            if (in == null) {
                in = new ObjectInputStream(socket.getInputStream());
            }
            return (NIRecoveryToolPacket) in.readObject();
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            return new NIRecoveryToolPacket(NIRecoveryToolPacket.INVALID, NIRecoveryToolPacket.INVALID);
        }
    }

    public void closeConnection() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
        socket = null;
        out = null;
        in = null;
    }
}
