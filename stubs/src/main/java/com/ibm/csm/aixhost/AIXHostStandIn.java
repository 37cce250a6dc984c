// Stand-in for an AIX host that runs HyperSwap for open systems (the outside machine that
// openswap.comm.AIXConnection talks to). It listens on the address and port given (main: of its
// settings), answers the packets of
// openswap.comm (heartbeat, session list, remove session, get/set configuration, resume I/O),
// keeping per session the pairs that a set-configuration loaded (an empty one purges the
// session), and can raise the host's events (check hyperswap action, state change request).
// Response codes are the ordinals of openswap.comm.msg.ResponseCode: 0 success, 1 session not
// found, 4 incompatible protocol version. Pairs are kept as the text the server sends.
package com.ibm.csm.aixhost;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ibm.csm.server.openswap.comm.Header;
import com.ibm.csm.server.openswap.comm.Packet;

public class AIXHostStandIn implements Runnable {

    private static final int SUCCESS = 0;
    private static final int SESSION_NOT_FOUND = 1;
    private static final int INCOMPATIBLE_PROTOCOL_VERSION = 4;

    private final ServerSocket server;
    private final Map<String, List<String>> sessions = new TreeMap<String, List<String>>();
    private final List<DataOutputStream> clients = new CopyOnWriteArrayList<DataOutputStream>();
    private final List<Packet> answers = new CopyOnWriteArrayList<Packet>();
    private int eventId = 1;

    public AIXHostStandIn(InetAddress address, int port) throws IOException {
        server = new ServerSocket(port, 10, address);
        Thread t = new Thread(this, "AIXHostStandIn");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Starts the host on the address and port of the system properties com.ibm.csm.aixhost.address
     * (127.0.0.1) and com.ibm.csm.aixhost.port (9930).
     */
    public static void main(String[] args) throws Exception {
        AIXHostStandIn host = new AIXHostStandIn(
            InetAddress.getByName(System.getProperty("com.ibm.csm.aixhost.address", "127.0.0.1")),
            Integer.getInteger("com.ibm.csm.aixhost.port", 9930));
        System.out.println("AIX host stand-in listening on " + host.server.getLocalSocketAddress());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized List<String> getPairs(String session) {
        return sessions.get(session);
    }

    /** @return the answers the server sent to this host's events */
    public List<Packet> getAnswers() {
        return answers;
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                }, "AIXHostStandIn client");
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        DataOutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            clients.add(out);
            while (true) {
                Packet request = Packet.read(in);
                if (request.getHeader().isResponse()) {
                    // the server's answer to an event of this host
                    answers.add(request);
                    continue;
                }
                Packet response = request.response(answer(request));
                synchronized (out) {
                    response.write(out);
                }
            }
        } catch (IOException ex) {
            // the server closed the connection
        } finally {
            clients.remove(out);
            try {
                s.close();
            } catch (IOException ex) {
                // already closed
            }
        }
    }

    private synchronized byte[] answer(Packet request) throws IOException {
        DataInputStream in = request.getPayloadInput();
        final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (request.getHeader().getVersion() != Header.PROTOCOL_VERSION) {
            out.writeInt(INCOMPATIBLE_PROTOCOL_VERSION);
            out.flush();
            return bytes.toByteArray();
        }
        switch (request.getMessageType()) {
        case HEARTBEAT:
            break;
        case GET_SESSIONS:
            out.writeInt(sessions.size());
            for (String name : sessions.keySet()) {
                out.writeUTF(name);
            }
            break;
        case REMOVE_SESSION:
        case RESUME_IO: {
            String name = in.readUTF();
            boolean known = sessions.containsKey(name);
            if (request.getMessageType() == Header.MessageType.REMOVE_SESSION) {
                sessions.remove(name);
            }
            out.writeInt(known ? SUCCESS : SESSION_NOT_FOUND);
            break;
        }
        case SET_CONFIG: {
            in.readInt(); // the pair count the server loaded before
            in.readBoolean(); // force: this host has no I/O in flight to wait for
            String name = in.readUTF();
            List<String> pairs = readPairs(in);
            if (pairs.isEmpty()) {
                out.writeInt(sessions.remove(name) != null ? SUCCESS : SESSION_NOT_FOUND);
            } else {
                sessions.put(name, pairs);
                out.writeInt(SUCCESS);
            }
            out.writeInt(1);
            writeSession(out, name, pairs);
            break;
        }
        case GET_CONFIG:
            out.writeInt(SUCCESS);
            out.writeInt(sessions.size());
            for (Map.Entry<String, List<String>> e : sessions.entrySet()) {
                writeSession(out, e.getKey(), e.getValue());
            }
            break;
        default:
            break;
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static List<String> readPairs(DataInputStream in) throws IOException {
        List<String> pairs = new ArrayList<String>();
        for (int n = in.readInt(); n > 0; n--) {
            pairs.add(in.readUTF());
        }
        return pairs;
    }

    private static void writeSession(DataOutputStream out, String name, List<String> pairs) throws IOException {
        out.writeUTF(name);
        out.writeInt(pairs.size());
        for (String pair : pairs) {
            out.writeUTF(pair);
        }
    }

    /** Raises the host's request to swap (or resume I/O) for a session. */
    public void checkHyperswapAction(String session) throws IOException {
        sendEvent(Header.MessageType.CHK_HS_ACTION, session, false);
    }

    /** Raises the host's request to enable or disable HyperSwap for a session. */
    public void requestStateChange(String session, boolean disable) throws IOException {
        sendEvent(Header.MessageType.REQ_CHG_HS_STATE, session, disable);
    }

    private void sendEvent(Header.MessageType type, String session, boolean flag) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeUTF(session);
        data.writeBoolean(flag);
        data.flush();
        byte[] payload = bytes.toByteArray();
        Packet event;
        synchronized (this) {
            event = new Packet(new Header(type, eventId++, false, payload.length), payload);
        }
        for (DataOutputStream out : clients) {
            synchronized (out) {
                event.write(out);
            }
        }
    }
}
