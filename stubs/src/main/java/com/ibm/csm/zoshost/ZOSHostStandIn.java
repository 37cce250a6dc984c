// Plain stand-in for a z/OS system's agent that the server reaches over IP (the outside host that
// 004_api's com.ibm.ess.api.client.zos.ip client talks to). It listens on the address and port of
// its settings, over TLS with the key of its key store (plain when none is set), checks the login
// packet against the user and password of its settings and answers with its system and sysplex
// name; the initialize request stays open until the client's shutdown. Every other request is
// answered with the invalid function code return code: this host carries out no command.
// Packets: an eye catcher and version, the length of the packet, the function code and the
// user token, as BHIMYTIH, BHIMYTOH and LoginPacket lay them out.
package com.ibm.csm.zoshost;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ZOSHostStandIn implements Runnable {

    private static final Charset EBCDIC = Charset.forName("Cp1047");
    private static final int HEADER_SIZE = 36;
    private static final int FC_INITIALIZE = 0;
    private static final int FC_SHUTDOWN = 99;
    private static final int FC_LOGIN = 200;
    /** ConnectionErrorReason.AUTHENTICATION_ERROR */
    private static final int RC_AUTHENTICATION_ERROR = 7;
    /** ZOSSDMConstants.RC_INVALID_FC_RECEIVED */
    private static final int RC_INVALID_FC_RECEIVED = 906;
    /** the offset of the passphrase's length in a version 2 login packet */
    private static final int PASSPHRASE_OFFSET = 0x144;

    private final ServerSocket server;
    private final String user;
    private final String password;
    private final String systemName;
    private final String sysplexName;

    /**
     * @param keyStore a JKS key store with the host's key and certificate, or null for plain sockets
     * @param sysplexName the sysplex, or "" for a system in none
     */
    public ZOSHostStandIn(InetAddress address, int port, String keyStore, String keyStorePassword, String user,
        String password, String systemName, String sysplexName) throws IOException, GeneralSecurityException {
        if (keyStore == null) {
            server = new ServerSocket(port, 10, address);
        } else {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, keyStorePassword.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, keyStorePassword.toCharArray());
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(kmf.getKeyManagers(), null, null);
            server = context.getServerSocketFactory().createServerSocket(port, 10, address);
        }
        this.user = user;
        this.password = password;
        this.systemName = systemName;
        this.sysplexName = sysplexName;
        Thread t = new Thread(this, "ZOSHostStandIn");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Starts the host with the settings given as system properties com.ibm.csm.zoshost.*: address
     * (127.0.0.1), port (5858), keyStore and keyStorePassword (none: plain sockets), user (ZOSUSER),
     * password (ZOSPASS), system (SYS1), sysplex (none).
     */
    public static void main(String[] args) throws Exception {
        String p = "com.ibm.csm.zoshost.";
        ZOSHostStandIn host = new ZOSHostStandIn(InetAddress.getByName(System.getProperty(p + "address", "127.0.0.1")),
            Integer.getInteger(p + "port", 5858), System.getProperty(p + "keyStore"),
            System.getProperty(p + "keyStorePassword", ""), System.getProperty(p + "user", "ZOSUSER"),
            System.getProperty(p + "password", "ZOSPASS"), System.getProperty(p + "system", "SYS1"),
            System.getProperty(p + "sysplex", ""));
        System.out.println("z/OS host stand-in " + host.systemName + " listening on " + host.server.getLocalSocketAddress());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "ZOSHostStandIn client");
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            boolean loggedIn = false;
            byte[] initializeToken = null;
            while (true) {
                byte[] start = new byte[8];
                in.readFully(start);
                int length = ByteBuffer.wrap(start, 4, 4).getInt();
                if (length < HEADER_SIZE) {
                    return;
                }
                byte[] packet = Arrays.copyOf(start, length);
                in.readFully(packet, 8, length - 8);
                int functionCode = ByteBuffer.wrap(packet, 8, 4).getInt();
                byte[] token = Arrays.copyOfRange(packet, 12, 28);
                if (!loggedIn) {
                    if (functionCode != FC_LOGIN || !checkLogin(packet)) {
                        reply(out, FC_LOGIN, token, RC_AUTHENTICATION_ERROR, new byte[0]);
                        return;
                    }
                    loggedIn = true;
                    reply(out, FC_LOGIN, token, 0, identification());
                } else if (functionCode == FC_INITIALIZE) {
                    // answered when the client shuts the connection down
                    initializeToken = token;
                } else if (functionCode == FC_SHUTDOWN) {
                    if (initializeToken != null) {
                        reply(out, FC_INITIALIZE, initializeToken, 0, new byte[0]);
                    }
                    return;
                } else {
                    reply(out, functionCode, token, RC_INVALID_FC_RECEIVED, new byte[0]);
                }
            }
        } catch (IOException ex) {
            // the client closed the connection
        }
    }

    /** The user at 28, the password at 36 (version 1) or as the passphrase (version 2). */
    private boolean checkLogin(byte[] packet) {
        if (packet.length < PASSPHRASE_OFFSET || !"TLH".equals(new String(packet, 0, 3, EBCDIC))) {
            return false;
        }
        String given;
        if (packet[3] == 1) {
            given = new String(packet, 36, 8, EBCDIC).trim();
        } else {
            int passphraseLength = ByteBuffer.wrap(packet, PASSPHRASE_OFFSET, 4).getInt();
            given = new String(packet, PASSPHRASE_OFFSET + 4, Math.min(passphraseLength, 100), EBCDIC);
        }
        return user.equalsIgnoreCase(new String(packet, 28, 8, EBCDIC).trim()) && password.equals(given);
    }

    /** The system and sysplex name (8 bytes each); byte 16, bit 0 marks a system in no sysplex. */
    private byte[] identification() {
        byte[] data = new byte[24];
        Arrays.fill(data, 0, 16, " ".getBytes(EBCDIC)[0]);
        byte[] system = systemName.getBytes(EBCDIC);
        byte[] sysplex = sysplexName.getBytes(EBCDIC);
        System.arraycopy(system, 0, data, 0, Math.min(8, system.length));
        System.arraycopy(sysplex, 0, data, 8, Math.min(8, sysplex.length));
        if (sysplexName.isEmpty()) {
            data[16] = (byte) 0x80;
        }
        return data;
    }

    private static void reply(DataOutputStream out, int functionCode, byte[] token, int returnCode, byte[] data)
        throws IOException {
        out.write("TOH".getBytes(EBCDIC));
        out.write(1);
        out.writeInt(HEADER_SIZE + data.length);
        out.writeInt(functionCode);
        out.write(token);
        out.writeInt(returnCode);
        out.writeInt(0);
        out.write(data);
        out.flush();
    }
}
