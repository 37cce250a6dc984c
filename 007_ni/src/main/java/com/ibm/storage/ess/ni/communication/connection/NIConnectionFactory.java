package com.ibm.storage.ess.ni.communication.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Makes the sockets the NI client and server talk over. The timed factory is the one shared by
 * all connections; its timeout bounds how long a connection may wait for the other side.
 */
public abstract class NIConnectionFactory {
    /** Milliseconds a connection waits for the other side; 0 waits without end. */
    private long socketConnectionTimeout = 5000;

    public static NIConnectionFactory getTimedConnectionFactory() {
        return NISSLConnectionFactory.getSSLConnectionFactory();
    }

    public long getSocketConnectionTimeout() {
        return socketConnectionTimeout;
    }

    public void setSocketConnectionTimeout(long socketConnectionTimeout) {
        this.socketConnectionTimeout = socketConnectionTimeout;
    }

    public abstract Socket createNewSocket(InetAddress address, int port) throws IOException;

    public abstract Socket createNewSocket(InetAddress address, int port, InetAddress localAddr, int localPort)
            throws IOException;

    public abstract ServerSocket createNewServerSocket(int port) throws IOException;

    public abstract ServerSocket createNewServerSocket(int port, InetAddress address) throws IOException;
}
