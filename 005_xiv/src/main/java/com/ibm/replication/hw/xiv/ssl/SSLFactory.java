/*
 * Creates TLS client sockets from one lazily built, process-wide SSLContext. getInstance builds
 * the context on the first call from system properties, wraps setup failures in IOException and
 * caches the result; createSocket then opens a connection and runs the handshake before handing
 * the socket out.
 */
package com.ibm.replication.hw.xiv.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Opens the TLS sockets to the devices. The certificates trusted are those of the key store named
 * by {@code xiv.ssl.trustStore} (password {@code xiv.ssl.trustStorePassword}, type
 * {@code xiv.ssl.trustStoreType}, default the JDK's), else the JDK's default trust.
 */
public class SSLFactory {

    /**
     * Set once under the class lock in getInstance; properties changed after the first successful
     * call have no effect.
     */
    private static SSLFactory instance;

    private final SSLContext context;

    private SSLFactory(SSLContext context) {
        this.context = context;
    }

    public static synchronized SSLFactory getInstance() throws IOException {
        // If context creation throws, instance stays null, so the next call tries again.
        if (instance == null) {
            try {
                instance = new SSLFactory(createContext());
            } catch (GeneralSecurityException e) {
                throw new IOException("Unable to set up TLS", e);
            }
        }
        return instance;
    }

    private static SSLContext createContext() throws GeneralSecurityException, IOException {
        String trustStore = System.getProperty("xiv.ssl.trustStore");
        if (trustStore == null) {
            return SSLContext.getDefault();
        }
        String password = System.getProperty("xiv.ssl.trustStorePassword", "");
        KeyStore ks = KeyStore.getInstance(System.getProperty("xiv.ssl.trustStoreType", KeyStore.getDefaultType()));
        try (InputStream in = new FileInputStream(trustStore)) {
            ks.load(in, password.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Only the trust managers from the loaded store are supplied; the null random source
        // leaves the default one in place.
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /**
     * Connects to the address and completes the TLS handshake.
     */
    public Socket createSocket(InetSocketAddress address) throws IOException {
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
        try {
            socket.connect(address);
            socket.startHandshake();
        } catch (IOException | RuntimeException e) {
            // Closing on any failure keeps a socket that connected but failed its handshake from
            // leaking; the original exception is rethrown unchanged.
            socket.close();
            throw e;
        }
        return socket;
    }
}
