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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The console's channel command service: opens the secure connection (TLSv1.2, trusting the
 * console's keys) to the CCW server of one cluster of a storage image, at the cluster's address that the image's resource names
 * (clusterAddresses, cluster 0 first) and the port of com.ibm.storage.ess.ni.fastccw.port (2433
 * when unset). The client's session then carries the bytes both ways (NIClientConnection).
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
