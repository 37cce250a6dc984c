/*
 * Stand-in for the SSH library's com.ibm.net.ssh.SecureSession: one SSH connection that logs in
 * and runs commands. The SSH work is done by the client of Apache MINA sshd
 * (org.apache.sshd:sshd-core). Status codes: 0 no connection, 1 connected, 2 no SSH server,
 * 3 unsupported SSH version, 4 communication failure, 5 authentication failure.
 */
package com.ibm.net.ssh;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.core.CoreModuleProperties;

public class SecureSession {

    private static final int NO_CONNECTION = 0;
    private static final int CONNECTED = 1;
    private static final int NO_SSH_SERVER = 2;
    private static final int UNSUPPORTED_VERSION = 3;
    private static final int COMMUNICATION_FAILURE = 4;
    private static final int AUTHENTICATION_FAILURE = 5;

    private static final Logger LOG = Logger.getLogger("com.ibm.net.ssh");

    private int keepAliveSecs = 0;
    private long timeout = 30000L;
    private SshClient client = null;
    private ClientSession session = null;
    private int status = NO_CONNECTION;
    private String fingerprint = null;

    /** @param seconds interval of the keep-alive messages; 0 sends none */
    public void setKeepAliveInterval(int seconds) {
        this.keepAliveSecs = seconds;
    }

    /**
     * Opens the connection and logs in. The host key is accepted as it is; its fingerprint is
     * given by {@link #getFingerprint()}. The locale is not used: sshd has no localized messages.
     *
     * @return 1 when logged in, else the failure code (see the top of this file)
     */
    public synchronized int connect(InetSocketAddress address, int timeoutMs, AuthMethod auth, Locale locale) {
        disconnect();
        timeout = timeoutMs;
        client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        if (keepAliveSecs > 0) {
            CoreModuleProperties.HEARTBEAT_INTERVAL.set(client, Duration.ofSeconds(keepAliveSecs));
        }
        client.start();
        try {
            ConnectFuture connecting = client.connect(auth.getUserName(), address);
            if (!connecting.await(timeoutMs)) {
                status = COMMUNICATION_FAILURE;
            } else if (connecting.getException() != null) {
                status = reasonFor(connecting.getException());
            } else {
                session = connecting.getSession();
                auth.addIdentity(session);
                AuthFuture authenticating = session.auth();
                boolean done = authenticating.await(timeoutMs);
                if (session.getServerKey() != null) {
                    fingerprint = KeyUtils.getFingerPrint(session.getServerKey());
                }
                if (!done) {
                    status = COMMUNICATION_FAILURE;
                } else if (authenticating.isSuccess()) {
                    status = CONNECTED;
                } else {
                    status = reasonFor(authenticating.getException());
                }
            }
        } catch (IOException e) {
            status = reasonFor(e);
        }
        if (status != CONNECTED) {
            LOG.info("Connection to " + address + " as " + auth.getUserName() + " failed with code " + status);
            close();
        }
        return status;
    }

    private static int reasonFor(Throwable failure) {
        LOG.log(Level.FINE, "SSH failure", failure);
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (t instanceof ConnectException) {
                return NO_SSH_SERVER;
            }
            if (t instanceof SshException) {
                int code = ((SshException) t).getDisconnectCode();
                if (code == SshConstants.SSH2_DISCONNECT_NO_MORE_AUTH_METHODS_AVAILABLE
                        || code == SshConstants.SSH2_DISCONNECT_ILLEGAL_USER_NAME) {
                    return AUTHENTICATION_FAILURE;
                }
                if (code == SshConstants.SSH2_DISCONNECT_PROTOCOL_VERSION_NOT_SUPPORTED) {
                    return UNSUPPORTED_VERSION;
                }
            }
        }
        return COMMUNICATION_FAILURE;
    }

    /** @return the server's host key fingerprint ("SHA256:..."), null before a key was seen */
    public synchronized String getFingerprint() {
        return fingerprint;
    }

    /** @return 1 while connected, 4 once a connected session was lost, else the last connect code */
    public synchronized int getConnectionStatus() {
        if (status == CONNECTED && (session == null || !session.isOpen())) {
            status = COMMUNICATION_FAILURE;
        }
        return status;
    }

    public synchronized void disconnect() {
        close();
        status = NO_CONNECTION;
    }

    private void close() {
        try {
            if (session != null) {
                session.close(true);
            }
            if (client != null) {
                client.stop();
            }
        } catch (RuntimeException e) {
            LOG.log(Level.FINE, "close", e);
        }
        session = null;
        client = null;
    }

    /**
     * Starts a command on the server. The CLI passes no terminal, no environment and flags 3
     * (standard output and standard error kept apart), which is what this replacement always does.
     *
     * @return the running command, or null when not connected or the channel cannot be opened
     */
    public SecureProcess executeCommand(String command, String term, int rows, int cols, String[] env, int flags) {
        ClientSession current;
        synchronized (this) {
            current = (getConnectionStatus() == CONNECTED) ? session : null;
        }
        if (current == null) {
            return null;
        }
        try {
            return new SecureProcess(current.createExecChannel(command), timeout);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Cannot run " + command, e);
            return null;
        }
    }
}
