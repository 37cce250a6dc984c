/*
 * Keeps one client connection to a remote server and rebuilds it whenever none exists or the
 * current one reports no established connection. Every read and write of the client happens under
 * a shared lock, so connect, disconnect, status checks and client lookups never see it
 * half-replaced. A connect can carry a prior authentication result, from which a read-only subject
 * is built when the caller's access context has none. A listener on each client restarts the
 * system on a reconnect event, but only while a connection is reported.
 */
package com.ibm.storage.csm.gui.comm;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.client.CSMClientReconnectListener;
import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.storage.csm.gui.comm.fakeclient.FakeClient;
import com.ibm.storage.csm.gui.exception.ConnectionException;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.system.CSMSystem;

import java.net.InetSocketAddress;
import java.security.AccessController;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * Agent class to manage the connection with a remote CSM server.
 */
public class CSMConnectionAgent extends ConnectionAgent {

    /**
     * Guards the client field; every method touching it synchronizes here, including the reconnect
     * listener through checkConnection.
     */
    private final Object lock = new Object();
    
    /**
     * Null until the first connect and again after a disconnect.
     */
    private FakeClient client = null;
    private final AuthenticationParcel authParcel;
    
    private final ReconnectListener reconnectListener = new ReconnectListener();
    
    public CSMConnectionAgent(InetSocketAddress socketAddress, AuthenticationParcel authent) {
        super("csmConnAgent", socketAddress, null);
        authParcel = authent;
    }
    
    /**
     * 
     * @return true if the client reports a connection, false otherwise.
     * @throws CSMClientException 
     */
    @Override
    public boolean performConnect() throws CSMClientException {
        // Passing null means no subject is built here, so only a subject already in the caller's
        // access context reaches the client.
        return performConnect(null);
    }
    
    public boolean performConnect(AuthenticationResult authResult) throws CSMClientException {
        boolean connected = false;
        synchronized (lock) {
            Subject currSubject = Subject.getSubject(AccessController.getContext());
            // A subject is built only when the context has none and the result succeeded; the
            // principal's name goes in as its sole public credential and no private credentials
            // are set.
            if ((currSubject == null) && (authResult != null && authResult.isSuccessful() == true)) {
                Set<CSMPrincipal> principals = new HashSet<CSMPrincipal>();
                Set<String> publicCredentials = new HashSet<String>();
                Set<String> privateCredentials = new HashSet<String>();
                principals.add(authResult.getPrincipal());
                publicCredentials.add(authResult.getPrincipal().getName());
                currSubject = new Subject(true, principals, publicCredentials, privateCredentials);
            }
            // An existing client that is not connected is shut down before a new one is created,
            // so at most one client is live at a time.
            if (client == null || !client.isConnEstablished()) {
                //Create the client.  This will attempt to connect
                InetSocketAddress address = getServerAddress();
                logs.info("performConnect", "Attempting to connect to " + address);
                if (client != null) {
                    client.shutdown();
                }
                client = new com.ibm.storage.csm.gui.comm.fakeclient.FakeClient(address.getHostName(), address.getPort(), authParcel, currSubject);
                logs.info("performConnect", "Adding Reconnect Listener");
                client.addReconnectListener(reconnectListener);
                logs.info("performConnect", MessageProvider.getMessage("IWNG2000I", new String[]{address.getHostName()}));
            }
            // Reports the new client's state right after construction, so false means the attempt
            // did not establish a connection.
            connected = (client != null) ? client.isConnEstablished() : false;
        }
        return connected;
    }
    
    /**
     * Shuts down the client, if any.
     * 
     * @return always true.
     * @throws ConnectionException 
     */
    @Override
    public boolean performDisconnect() throws ConnectionException {
        synchronized (lock) {
            if (client != null) {
                client.shutdown();
                client = null;
            }
        }
        // Returns true even when there was no client to shut down.
        return true;
    }

    @Override
    public boolean checkConnection() {
        boolean connected = false;
        synchronized(lock) {
            connected = (client != null) ? client.isConnEstablished() : false;
        }
        return connected;
    }

    public InternalClient getCSMClient() {
        FakeClient client;
        synchronized (lock) {
            // Only the reference is read under the lock; a later disconnect may shut down the
            // client already handed out.
            client = this.client;
        }
        return client;
    }
    
    private class ReconnectListener extends CSMClientReconnectListener {
        public void reconnectEvent() {
            final String METHOD = "reconnectEvent";
            logs.entry(METHOD);
            // Reads the status through the lock-protected check, so a reconnect event after a
            // disconnect triggers no restart.
            if (checkConnection()) {
                //Invoke a restart only when we have an active connection.
                CSMSystem.getInstance().restart();
            }
            logs.exit(METHOD);
        }
    }

}
