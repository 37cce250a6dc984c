package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.rmcjni.McException;
import com.ibm.rsct.util.CtArray;
import com.ibm.rsct.util.CtDataType;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;
import com.ibm.storage.ess.ni.communication.connection.NIConnectionFactory;
import com.ibm.storage.ess.ni.exception.NIParameterInvalidServerException;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.fastccw.NIInternalFCCWService;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The console's channel command service: opens the secure connection (TLSv1.2, trusting the
 * console's keys) to the CCW server of one cluster of a storage image, at the cluster's address that the image's resource names
 * (clusterAddresses, cluster 0 first) and the port of com.ibm.storage.ess.ni.fastccw.port (2433
 * when unset). The client's session then carries the bytes both ways (NIClientConnection). The
 * console's copy services agents read the image's relationships over the same channel (query), and
 * its diagnostic control service sends the image's state save commands over it (send).
 */
public class NIFastCCWServiceAgent implements NIInternalFCCWService {
    public static final String PORT_PROPERTY = "com.ibm.storage.ess.ni.fastccw.port";

    public NIFastCCWIOStream connect(NIESSID essID, int cluster, int queueSize) throws NIServerException {
        String address = clusterAddress(essID, cluster);
        final Socket socket;
        try {
            KeyStore keys = KeyStore.getInstance("JKS");
            try (InputStream keyFile = NIConnectionFactory.class.getResourceAsStream("essnikeys_nist.jks")) {
                keys.load(keyFile, "essnikeys.jks".toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keys);
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(null, trust.getTrustManagers(), null);
            socket = context.getSocketFactory().createSocket(InetAddress.getByName(address),
                    Integer.getInteger(PORT_PROPERTY, 2433));
        } catch (IOException | GeneralSecurityException e) {
            throw new NIUnavailableServerException("cluster " + cluster + " of " + essID + " at " + address + ": " + e);
        }
        return new NIFastCCWIOStream() {
            public InputStream getInputStream() throws IOException {
                return socket.getInputStream();
            }

            public OutputStream getOutputStream() throws IOException {
                return socket.getOutputStream();
            }

            public void close() throws IOException {
                socket.close();
            }
        };
    }

    /**
     * Sends one read subsystem data query (the suborder) for each of the devices of the LSS over the
     * channel of the LSS's cluster (even LSSs cluster 0, odd ones 1), logged in as the console (the
     * image's name, type and sequence number, and the cluster), and gives each device's answer, null
     * where the image answered a failure, e.g. for a device it does not have.
     */
    byte[][] query(NIESSID essID, int lss, int[] devices, int suborder) throws NIServerException {
        byte[][] ccws = new byte[devices.length][];
        for (int i = 0; i < devices.length; i++) {
            ccws[i] = new byte[64];
            ccws[i][3] = (byte) devices[i];
            ccws[i][6] = (byte) suborder;
        }
        return send(essID, lss, devices, ccws);
    }

    /**
     * Sends the CCW of each of the devices of the LSS over the channel of the LSS's cluster, logged
     * in as the console, and gives each device's answer, null where the image answered a failure.
     */
    byte[][] send(NIESSID essID, int lss, int[] devices, byte[][] ccws) throws NIServerException {
        NIFastCCWIOStream stream = connect(essID, lss % 2, 1);
        try {
            DataOutputStream out = new DataOutputStream(stream.getOutputStream());
            DataInputStream in = new DataInputStream(stream.getInputStream());
            for (String text : new String[] { essID.getType() + "." + essID.getSequence(), Integer.toString(lss % 2) }) {
                out.writeInt(text.length());
                out.writeBytes(text);
            }
            out.write(new byte[4]);
            out.writeInt(3);
            out.writeBytes("HMC");
            out.flush();
            if (in.read() <= 0) {
                throw new NIUnavailableServerException("cluster " + lss % 2 + " of " + essID + " refused the console");
            }
            byte[][] answers = new byte[devices.length][];
            for (int i = 0; i < devices.length; i++) {
                byte[] ccw = ccws[i];
                for (int value : new int[] { 1, i, 1, ccw.length, ccw.length, lss, devices[i] }) {
                    out.writeInt(value);
                }
                out.write(ccw);
                out.flush();
                in.readInt();
                in.readInt();
                int status = in.readInt();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                answers[i] = status == 0 ? payload : null;
            }
            return answers;
        } catch (IOException e) {
            throw new NIUnavailableServerException("cluster " + lss % 2 + " of " + essID + ": " + e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** The device addresses from the start volume to the end volume, within the start volume's LSS. */
    static int[] devices(NIVolumeID start, NIVolumeID end) {
        int last = end.getLSS().getLSSNumber() == start.getLSS().getLSSNumber() ? end.getVolNumber() : 255;
        int[] devices = new int[Math.max(0, last - start.getVolNumber() + 1)];
        for (int i = 0; i < devices.length; i++) {
            devices[i] = start.getVolNumber() + i;
        }
        return devices;
    }

    /** The image named by the ten cp037 bytes of a box name at the offset; its plant is taken from the known image. */
    static NIESSID ess(ByteBuffer data, int at, NIESSID known, long wwnn) {
        byte[] name = new byte[10];
        for (int i = 0; i < name.length; i++) {
            name[i] = data.get(at + i);
        }
        String sequence = new String(name, Charset.forName("cp037")).replace('\0', ' ').trim().replaceFirst("^0+(?=.)", "");
        return new NIESSID(known.getType(), known.getManufacturePlant(), sequence, wwnn);
    }

    private static String clusterAddress(NIESSID essID, int cluster) throws NIServerException {
        try {
            for (McAttribute[] image : NIMcSessionManager.localSession.queryResources("IBM.EssStorageFacilityImage", null)) {
                String mtms = null;
                CtDataType addresses = null;
                for (McAttribute attribute : image) {
                    if (attribute.getName().equals("storageFacilityImageMTMS")) {
                        mtms = String.valueOf(attribute.getValue().getValue());
                    } else if (attribute.getName().equals("clusterAddresses")) {
                        addresses = attribute.getValue();
                    }
                }
                if (mtms != null && new NIESSID(mtms).toString().equals(essID.toString())
                        && addresses instanceof CtArray && cluster >= 0
                        && cluster < ((CtArray) addresses).getElementCount()) {
                    return String.valueOf(((CtArray) addresses).getData(cluster).getValue());
                }
            }
        } catch (McException e) {
            throw new NIServerException(e.getMessage());
        }
        throw new NIParameterInvalidServerException(0, essID, "no address of cluster " + cluster + " of " + essID);
    }
}
