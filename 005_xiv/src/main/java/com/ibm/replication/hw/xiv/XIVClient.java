/*
 * Ties one device address to a ConnectionPool holding a single XIVNodeConnection, and builds every
 * service over that same pool, so all of them send commands through this one node. The constructor
 * creates the node with this client and the pool, adds it to the pool, and then creates and
 * registers the event service, so the node's state changes have somewhere to go. Credentials sit
 * in volatile fields and can be replaced with setNewCredentials and reverted one step. The product
 * id and serial number come from the configuration the node reads when it connects.
 */
package com.ibm.replication.hw.xiv;

import com.ibm.replication.hw.xiv.cg.ConsistencyGroupService;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroupServiceImpl;
import com.ibm.replication.hw.xiv.connectivity.TargetConnectivityService;
import com.ibm.replication.hw.xiv.connectivity.TargetConnectivityServiceImpl;
import com.ibm.replication.hw.xiv.event.EventService;
import com.ibm.replication.hw.xiv.event.EventServiceImpl;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringServiceImpl;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupServiceImpl;
import com.ibm.replication.hw.xiv.snapshot.SnapshotService;
import com.ibm.replication.hw.xiv.snapshot.SnapshotServiceImpl;
import com.ibm.replication.hw.xiv.system.Configuration;
import com.ibm.replication.hw.xiv.system.SystemManagementService;
import com.ibm.replication.hw.xiv.system.SystemManagementServiceImpl;
import com.ibm.replication.hw.xiv.volume.VolumeService;
import com.ibm.replication.hw.xiv.volume.VolumeServiceImpl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.concurrent.TimeoutException;

/**
 * Client of one device: its connection, the credentials sent with each command, and the services.
 */
public class XIVClient implements XIV {

    /**
     * Volatile, so a swap made on one thread is seen by threads that send commands.
     */
    private volatile PasswordCredentials credentials;

    /**
     * Holds one step of history only, and is null after a revert.
     */
    private volatile PasswordCredentials previousCredentials;

    private final XIVNodeConnection node;

    private final ConnectionPool pool = new ConnectionPool();

    /**
     * Field initializers run before the constructor body, so the services are built over the pool
     * before any node has been added to it.
     */
    private final RemoteMirroringService remoteMirroringService = new RemoteMirroringServiceImpl(pool);
    private final ConsistencyGroupService consistencyGroupService = new ConsistencyGroupServiceImpl(pool);
    private final SnapGroupService snapGroupService = new SnapGroupServiceImpl(pool);
    private final SnapshotService snapshotService = new SnapshotServiceImpl(pool);
    private final VolumeService volumeService = new VolumeServiceImpl(pool);
    private final TargetConnectivityService targetConnectivityService = new TargetConnectivityServiceImpl(pool);
    private final SystemManagementService systemManagementService = new SystemManagementServiceImpl(pool);
    private final EventServiceImpl eventService;

    public XIVClient(PasswordCredentials credentials, InetSocketAddress address) {
        // Only the credentials are checked here; the address goes to the node unchecked.
        if (credentials == null) {
            throw new IllegalArgumentException("credentials must not be null");
        }
        this.credentials = credentials;
        // The pool is needed by the node, and addConnection then sets the node's back link to the
        // pool.
        this.node = new XIVNodeConnection(this, address, pool);
        pool.addConnection(node);
        // Registered after the node is added, so state changes from the first connect reach the
        // event service.
        eventService = new EventServiceImpl(pool, this);
        pool.setEventService(eventService);
    }

    @Override
    public void connect() throws IOException, TimeoutException, AuthenticationException, XIVException {
        pool.connect();
    }

    public void disconnect() {
        pool.disconnect();
    }

    public boolean isConnected() {
        return pool.isConnected();
    }

    public PasswordCredentials getPasswordCredentials() {
        return credentials;
    }

    /**
     * Sends the new credentials from now on; {@link #revertCredentials()} goes back to the old ones.
     */
    public void setNewCredentials(PasswordCredentials newCredentials) {
        // Setting B while A is current gives current B and previous A, and a revert goes back to
        // A. Setting B and then C, and reverting, gives B; A is lost.
        this.previousCredentials = this.credentials;
        this.credentials = newCredentials;
    }

    public void revertCredentials() {
        // Once a revert has run, previous is null, so a second revert changes nothing.
        if (previousCredentials != null) {
            this.credentials = previousCredentials;
            this.previousCredentials = null;
        }
    }

    public Collection<NodeConnectionInfo> getNodeConnectionInfo() {
        return pool.getNodeConnectionInfo();
    }

    /**
     * @return the product id the device reported when it was connected
     * @throws XIVIOException when the device has never been connected
     */
    public String getProductID() throws XIVException {
        // The configuration stays null until a connect has read it from the device.
        Configuration configuration = node.getConfiguration();
        if (configuration == null) {
            // Unlike getBoxSerialNumber, which gives null, this throws when no configuration is
            // known.
            throw new XIVIOException("Configuration of " + node.getAddress() + " not read yet");
        }
        return configuration.getProductID();
    }

    /**
     * @return the serial number the device reported when it was connected, or null
     */
    public String getBoxSerialNumber() {
        Configuration configuration = node.getConfiguration();
        return configuration == null ? null : configuration.getSerialNumber();
    }

    public RemoteMirroringService getRemoteMirroringService() {
        return remoteMirroringService;
    }

    public ConsistencyGroupService getConsistencyGroupService() {
        return consistencyGroupService;
    }

    public SnapGroupService getSnapGroupService() {
        return snapGroupService;
    }

    public SnapshotService getSnapshotService() {
        return snapshotService;
    }

    public VolumeService getVolumeService() {
        return volumeService;
    }

    public TargetConnectivityService getTargetConnectivityService() {
        return targetConnectivityService;
    }

    public SystemManagementService getSystemManagementService() {
        return systemManagementService;
    }

    public EventService getEventService() {
        return eventService;
    }

    @Override
    public String toString() {
        // Shows the address of the single node.
        return "XIVClient " + node.getAddress();
    }
}
