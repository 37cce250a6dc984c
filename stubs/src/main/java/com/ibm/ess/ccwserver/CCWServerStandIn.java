package com.ibm.ess.ccwserver;

import com.ibm.rsct.rmcjni.McSession;
import com.ibm.storage.ess.ni.communication.connection.NIConnectionFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/*
 * Plain stand-in for the CCW servers of a storage image's two clusters, the end of the command
 * channel that the box client of 004_api opens, directly or through the HMC's FastCCW service. For
 * each image of the firmware stand-in's resources (McSession, file named by
 * com.ibm.rsct.rmcjni.resources) that names its clusterAddresses, it listens on each cluster's
 * address, port com.ibm.storage.ess.ni.fastccw.port (2433), in TLS with the HMC's key (the
 * keystore of NIConnectionFactory, which the build makes). A session begins with the client's login (user name, password, four format
 * bytes, the client's GUID; answered by one byte: 0 refused, else the server version), then carries
 * 24-byte command packets (type, command ID, number of CCWs, CCW size, actual size, LSS), each
 * followed by its identifiers and CCW bytes, and answers 16-byte result packets (type, command ID,
 * status, payload size; a heartbeat command's type is 20) with their payload. The logins taken: the
 * user and password of com.ibm.ess.ccwserver.user and .password (admin/admin), and the HMC's, which
 * names the image and the cluster. The image's state and its commands are in StorageImage.
 */
public class CCWServerStandIn {
    public static final String PORT_PROPERTY = "com.ibm.storage.ess.ni.fastccw.port";
    static final byte SERVER_VERSION = 16;

    private final StorageImage image;
    private final int cluster;
    private final ServerSocket serverSocket;

    private CCWServerStandIn(StorageImage image, int cluster, ServerSocket serverSocket) {
        this.image = image;
        this.cluster = cluster;
        this.serverSocket = serverSocket;
    }

    /** Starts the listeners of every image of the resources that names its cluster addresses. */
    public static List<CCWServerStandIn> start(McSession resources) throws IOException {
        List<CCWServerStandIn> servers = new ArrayList<CCWServerStandIn>();
        for (StorageImage image : StorageImage.load(resources)) {
            for (int cluster = 0; cluster < image.getClusterAddresses().length; cluster++) {
                ServerSocket socket = tls().getServerSocketFactory().createServerSocket(
                        Integer.getInteger(PORT_PROPERTY, 2433), 50, InetAddress.getByName(image.getClusterAddresses()[cluster]));
                CCWServerStandIn server = new CCWServerStandIn(image, cluster, socket);
                Thread listener = new Thread(server::accept, "CCW server " + image.getEssName() + " cluster " + cluster);
                listener.setDaemon(true);
                listener.start();
                servers.add(server);
            }
        }
        return servers;
    }

    /** TLS (the protocol of ssl_protocol in properties/essclient.properties) with the HMC's key. */
    private static SSLContext tls() throws IOException {
        try (InputStream keyFile = NIConnectionFactory.class.getResourceAsStream("essnikeys_nist.jks")) {
            KeyStore keys = KeyStore.getInstance("JKS");
            keys.load(keyFile, "essnikeys.jks".toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "essnikeys.jks".toCharArray());
            Properties settings = new Properties();
            File file = new File("properties", "essclient.properties");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    settings.load(in);
                }
            }
            SSLContext context = SSLContext.getInstance(settings.getProperty("ssl_protocol", "TLSv1.2"));
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("no TLS for the CCW server: " + e, e);
        }
    }

    public StorageImage getImage() {
        return image;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> serve(socket), "CCW session " + socket.getRemoteSocketAddress());
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                // the listener is closed
            }
        }
    }

    private boolean loginAccepted(String user, String password) {
        return (user.equals(System.getProperty("com.ibm.ess.ccwserver.user", "admin"))
                && password.equals(System.getProperty("com.ibm.ess.ccwserver.password", "admin")))
                || (user.equals(image.getEssName()) && password.equals(Integer.toString(cluster)));
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes);
    }

    private void serve(Socket socket) {
        try (Socket open = socket) {
            DataInputStream in = new DataInputStream(open.getInputStream());
            DataOutputStream out = new DataOutputStream(open.getOutputStream());
            String user = readString(in);
            String password = readString(in);
            in.readFully(new byte[4]);
            readString(in);
            boolean accepted = loginAccepted(user, password);
            out.write(accepted ? SERVER_VERSION : 0);
            out.flush();
            while (accepted) {
                int type = in.readInt();
                int commandID = in.readInt();
                int numberCCWs = in.readInt();
                int ccwSize = in.readInt();
                in.readInt();
                int lss = in.readInt();
                byte[] identifiers = new byte[0];
                byte[] ccws = new byte[0];
                if (type == 1) {
                    identifiers = new byte[4 * numberCCWs];
                    in.readFully(identifiers);
                    ccws = new byte[numberCCWs * ccwSize];
                } else if (type >= 21 && type <= 23) {
                    identifiers = new byte[numberCCWs];
                    in.readFully(identifiers);
                    ccws = new byte[ccwSize];
                }
                in.readFully(ccws);
                StorageImage.Reply reply = image.run(cluster, type, lss, numberCCWs, ccwSize, identifiers, ccws);
                synchronized (out) {
                    // the heartbeat commands (20 to 23) answer in the heartbeat result packet, type 20
                    out.writeInt(type >= 20 && type <= 23 ? 20 : type);
                    out.writeInt(commandID);
                    out.writeInt(reply.status);
                    out.writeInt(reply.payload.length);
                    out.write(reply.payload);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client closed the session
        }
    }

    /** Starts the listeners of the images of the resources file and waits. */
    public static void main(String[] args) throws Exception {
        System.setProperty("com.ibm.jsse2.sp800-131", System.getProperty("com.ibm.jsse2.sp800-131", "strict"));
        for (CCWServerStandIn server : start(McSession.open("localhost"))) {
            System.out.println("CCW server of " + server.image.getEssName() + " cluster " + server.cluster + " on "
                    + server.serverSocket.getInetAddress().getHostAddress() + ":" + server.serverSocket.getLocalPort());
        }
        Thread.currentThread().join();
    }
}
