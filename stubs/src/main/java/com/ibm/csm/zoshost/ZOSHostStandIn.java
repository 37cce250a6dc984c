// Plain stand-in for a z/OS system's agent that the server reaches over IP (the outside host that
// 004_api's com.ibm.ess.api.client.zos.ip client talks to). It listens on the address and port of
// its settings, over TLS with the key of its key store (plain when none is set), checks the login
// packet against the user and password of its settings and answers with its system and sysplex
// name; the initialize request stays open until the client's shutdown. It keeps the HyperSwap
// configurations the server loads, by their name (the SSID and volume pairs as sent), and their
// state (enabled, disabled, suspended, swapped direction): load, swap, purge, disable, enable,
// ping, load test and suspend are carried out and answered with a response packet that the get
// results request, held open until there is one, hands back. A request on a configuration it does
// not hold, a swap while HyperSwap is not enabled and a malformed buffer answer a HyperSwap failure
// return code; every other request is answered with the invalid function code return code.
// Packets: an eye catcher and version, the length of the packet, the function code and the
// user token, as BHIMYTIH, BHIMYTOH and LoginPacket lay them out; HyperSwap buffers as the
// server's ZOSHyperswapManager builds them, response packets as ZOSHyperswapResponsePacket reads
// them.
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ZOSHostStandIn implements Runnable {

    private static final Charset EBCDIC = Charset.forName("Cp1047");
    private static final int HEADER_SIZE = 36;
    private static final int FC_INITIALIZE = 0;
    private static final int FC_SHUTDOWN = 99;
    private static final int FC_LOGIN = 200;
    private static final int FC_HS_LOAD_CONFIGURATION = 100;
    private static final int FC_HS_SWAP = 110;
    private static final int FC_HS_PURGE = 120;
    private static final int FC_HS_DISABLE = 130;
    private static final int FC_HS_ENABLE = 140;
    private static final int FC_HS_PING = 150;
    private static final int FC_HS_LOAD_TEST = 160;
    private static final int FC_HS_SUSPEND = 170;
    private static final int FC_HS_GET_RESULTS = 199;
    /** ConnectionErrorReason.AUTHENTICATION_ERROR */
    private static final int RC_AUTHENTICATION_ERROR = 7;
    /** ZOSSDMConstants.RC_INVALID_FC_RECEIVED */
    private static final int RC_INVALID_FC_RECEIVED = 906;
    /** ZOSSDMConstants.RC_INVALID_HYPERSWAP_REQUEST_KHSIB, RC_HYPERSWAP_SWAP_FAILED_KHSIB, RC_INSUFFICIENT_BYTES */
    private static final int RC_INVALID_HYPERSWAP_REQUEST = 930;
    private static final int RC_HYPERSWAP_SWAP_FAILED = 941;
    private static final int RC_INSUFFICIENT_BYTES = 945;
    /** ZOSHyperswapResponsePacket's session status flags and the device status of a reversed load */
    private static final int SF_DISABLED_HSIB_NO_CONFIG = 0x20000000;
    private static final int SF_DISABLED_BY_OPERATOR = 0x8000;
    private static final int SF_DISABLED_SESSION_SUSPENDED = 0x4000;
    private static final int PF_STATUS_SEC_ONLINE = 0x00040000;
    /** the headers of the SSID array (92 bytes, elements of 84) and of the swap array (48, elements of 92) */
    private static final int SSID_HEADER_SIZE = 92;
    private static final int SSID_ELEMENT_SIZE = 84;
    private static final int SWAP_HEADER_SIZE = 48;
    private static final int SWAP_ELEMENT_SIZE = 92;
    /** the get results reply: return code, "HSRB", the length of the response packet, 8 bytes */
    private static final int HSRB_HEADER_SIZE = 20;
    /** the offset of the passphrase's length in a version 2 login packet */
    private static final int PASSPHRASE_OFFSET = 0x144;

    private final ServerSocket server;
    private final String user;
    private final String password;
    private final String systemName;
    private final String sysplexName;
    /** the HyperSwap configurations loaded, by their name */
    private final Map<String, Configuration> configurations = new HashMap<String, Configuration>();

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
            // the response packets of this connection's HyperSwap requests, and its get results
            // request (its token and the length of its buffer) while it waits for one
            Deque<byte[]> results = new ArrayDeque<byte[]>();
            byte[] resultsToken = null;
            int resultsLength = 0;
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
                } else if (functionCode == FC_HS_GET_RESULTS) {
                    resultsToken = token;
                    resultsLength = ByteBuffer.wrap(packet, 28, 4).getInt();
                } else if (functionCode >= FC_HS_LOAD_CONFIGURATION && functionCode < FC_HS_GET_RESULTS) {
                    int rc = hyperSwap(functionCode, Arrays.copyOfRange(packet, HEADER_SIZE, packet.length), results);
                    reply(out, functionCode, token, rc, new byte[0]);
                } else {
                    reply(out, functionCode, token, RC_INVALID_FC_RECEIVED, new byte[0]);
                }
                if (resultsToken != null && !results.isEmpty()) {
                    byte[] hsrp = results.peek();
                    ByteBuffer answer = ByteBuffer.allocate(HSRB_HEADER_SIZE + hsrp.length);
                    answer.putInt(0).put("HSRB".getBytes(EBCDIC)).putInt(hsrp.length).putLong(0).put(hsrp);
                    if (answer.capacity() > resultsLength) {
                        reply(out, FC_HS_GET_RESULTS, resultsToken, RC_INSUFFICIENT_BYTES,
                            Arrays.copyOf(answer.array(), HSRB_HEADER_SIZE));
                    } else {
                        results.poll();
                        reply(out, FC_HS_GET_RESULTS, resultsToken, 0, answer.array());
                    }
                    resultsToken = null;
                }
            }
        } catch (IOException ex) {
            // the client closed the connection
        }
    }

    /**
     * Carries out a HyperSwap request (the 92-byte SSID array header, for a load and a load test
     * followed by the SSID and swap arrays) on the configuration it names at 48, and queues its
     * response packet.
     *
     * @return the return code of the request
     */
    private int hyperSwap(int functionCode, byte[] request, Deque<byte[]> results) {
        // from the load (100) to the suspend (170), every ten
        if (functionCode % 10 != 0 || functionCode > FC_HS_SUSPEND) {
            return RC_INVALID_FC_RECEIVED;
        }
        if (request.length < SSID_HEADER_SIZE
            || !"HyperSwap SSID Array    ".equals(new String(request, 0, 24, EBCDIC))) {
            return RC_INVALID_HYPERSWAP_REQUEST;
        }
        String name = new String(request, 48, 16, EBCDIC);
        synchronized (configurations) {
            Configuration configuration = configurations.get(name);
            int deviceStatus = 0;
            if (functionCode == FC_HS_LOAD_CONFIGURATION) {
                configuration = Configuration.parse(request);
                if (configuration == null) {
                    return RC_INVALID_HYPERSWAP_REQUEST;
                }
                configurations.put(name, configuration);
            } else if (functionCode == FC_HS_PING) {
                results.add(response(request, configuration, configuration != null, 0));
                return 0;
            } else if (configuration == null) {
                return RC_INVALID_HYPERSWAP_REQUEST;
            }
            switch (functionCode) {
                case FC_HS_LOAD_CONFIGURATION:
                    break;
                case FC_HS_SWAP:
                    if (configuration.flags != 0) {
                        return RC_HYPERSWAP_SWAP_FAILED;
                    }
                    configuration.swap();
                    break;
                case FC_HS_PURGE:
                    configurations.remove(name);
                    results.add(response(request, null, false, 0));
                    return 0;
                case FC_HS_DISABLE:
                    configuration.flags |= SF_DISABLED_BY_OPERATOR;
                    break;
                case FC_HS_ENABLE:
                    configuration.flags = 0;
                    break;
                case FC_HS_SUSPEND:
                    configuration.flags |= SF_DISABLED_SESSION_SUSPENDED;
                    break;
                case FC_HS_LOAD_TEST:
                    // the secondaries of the test are online when they are the primaries loaded
                    Configuration test = Configuration.parse(request);
                    if (test == null) {
                        return RC_INVALID_HYPERSWAP_REQUEST;
                    }
                    if (!test.pairs.isEmpty() && !configuration.pairs.isEmpty()
                        && Arrays.equals(Arrays.copyOfRange(test.pairs.get(0), 56, 88),
                            Arrays.copyOfRange(configuration.pairs.get(0), 24, 56))) {
                        deviceStatus = PF_STATUS_SEC_ONLINE;
                    }
                    results.add(response(request, configuration, false, deviceStatus));
                    return 0;
            }
            results.add(response(request, configuration, true, deviceStatus));
            return 0;
        }
    }

    /**
     * A response packet as ZOSHyperswapResponsePacket reads it: the 92-byte header (the response
     * code, name and request token of the request, the session status flags), then, with arrays,
     * the SSID elements and the swap array of the configuration.
     */
    private static byte[] response(byte[] request, Configuration configuration, boolean arrays, int deviceStatus) {
        List<byte[]> ssids = arrays ? configuration.ssids : new ArrayList<byte[]>();
        List<byte[]> pairs = arrays ? configuration.pairs : new ArrayList<byte[]>();
        int size = SSID_HEADER_SIZE + SSID_ELEMENT_SIZE * ssids.size()
            + (arrays ? SWAP_HEADER_SIZE + SWAP_ELEMENT_SIZE * pairs.size() : 0);
        ByteBuffer b = ByteBuffer.allocate(size);
        b.put("HyperSwap Response Array".getBytes(EBCDIC)).put((byte) 1).put(request[25]).putShort((short) 0);
        b.putInt(size).putInt(SSID_ELEMENT_SIZE * ssids.size()).putInt(ssids.size());
        b.put(configuration == null ? Arrays.copyOfRange(request, 40, 48) : configuration.token);
        // the name and the request token
        b.put(request, 48, 24);
        b.putInt(0).putInt(configuration == null ? SF_DISABLED_HSIB_NO_CONFIG : configuration.flags).putInt(deviceStatus);
        b.putLong(0);
        for (byte[] ssid : ssids) {
            b.put(ssid);
        }
        if (arrays) {
            // the swap array header as the server lays out its own, behind the response's eye catcher
            b.put("HyperSwap Rsp Swap Array".getBytes(EBCDIC)).put((byte) 1).position(b.position() + 3);
            b.putInt(SWAP_ELEMENT_SIZE * pairs.size()).putInt(0).putInt(pairs.size()).putLong(0);
            for (byte[] pair : pairs) {
                b.put(pair);
            }
        }
        return b.array();
    }

    /**
     * A HyperSwap configuration: its token, its SSID elements and volume pairs (the swap array
     * entries, laid out alike in the load buffer and in the response packet), and its session
     * status flags (0 while HyperSwap is enabled).
     */
    private static class Configuration {
        private byte[] token;
        private final List<byte[]> ssids = new ArrayList<byte[]>();
        private final List<byte[]> pairs = new ArrayList<byte[]>();
        private int flags;

        /**
         * @param request a load buffer: the header, the SSID elements (84 bytes: the from and to
         *            token NED, the SSIDs, their offset, flags), the swap array header (the
         *            count at 36) and its elements (92 bytes: flags at 12, the SSIDs at 16, the
         *            from and to NED at 24 and 56)
         * @return null if the buffer does not hold what its header counts
         */
        private static Configuration parse(byte[] request) {
            ByteBuffer b = ByteBuffer.wrap(request);
            int ssidCount = b.getInt(36);
            if (ssidCount < 0 || ssidCount > request.length / SSID_ELEMENT_SIZE
                || request.length < SSID_HEADER_SIZE + SSID_ELEMENT_SIZE * ssidCount + SWAP_HEADER_SIZE) {
                return null;
            }
            int swapHeader = SSID_HEADER_SIZE + SSID_ELEMENT_SIZE * ssidCount;
            int pairCount = b.getInt(swapHeader + 36);
            if (b.getInt(28) != request.length || pairCount < 0 || pairCount > request.length / SWAP_ELEMENT_SIZE
                || request.length != swapHeader + SWAP_HEADER_SIZE + SWAP_ELEMENT_SIZE * pairCount
                || !"HyperSwap Swap Array    ".equals(new String(request, swapHeader, 24, EBCDIC))) {
                return null;
            }
            Configuration configuration = new Configuration();
            configuration.token = Arrays.copyOfRange(request, 40, 48);
            for (int i = 0; i < ssidCount; i++) {
                int offset = SSID_HEADER_SIZE + SSID_ELEMENT_SIZE * i;
                byte[] ssid = Arrays.copyOfRange(request, offset, offset + SSID_ELEMENT_SIZE);
                Arrays.fill(ssid, 68, 72, (byte) 0);
                configuration.ssids.add(ssid);
            }
            for (int i = 0; i < pairCount; i++) {
                int offset = swapHeader + SWAP_HEADER_SIZE + SWAP_ELEMENT_SIZE * i;
                configuration.pairs.add(Arrays.copyOfRange(request, offset, offset + SWAP_ELEMENT_SIZE));
            }
            return configuration;
        }

        /** Turns every SSID and volume pair around: what was the secondary is the primary. */
        private void swap() {
            for (byte[] ssid : ssids) {
                exchange(ssid, 0, 32, 32);
                exchange(ssid, 64, 66, 2);
            }
            for (byte[] pair : pairs) {
                exchange(pair, 16, 18, 2);
                exchange(pair, 24, 56, 32);
            }
        }

        private static void exchange(byte[] b, int i, int j, int length) {
            byte[] first = Arrays.copyOfRange(b, i, i + length);
            System.arraycopy(b, j, b, i, length);
            System.arraycopy(first, 0, b, j, length);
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
