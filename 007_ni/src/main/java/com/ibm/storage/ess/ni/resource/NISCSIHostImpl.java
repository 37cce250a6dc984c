/*
 * Holds a host ID and the ID of its host cluster, both fixed by the constructor; with no setters,
 * nothing is ever added to the inherited changed-method list.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NISCSIHost;
import com.ibm.storage.ess.ni.identifiers.NIHostClusterID;
import com.ibm.storage.ess.ni.identifiers.NIHostID;

/**
 * A SCSI host and the host cluster it belongs to (null for none).
 */
public class NISCSIHostImpl extends NIResourceImpl implements NISCSIHost {
    private static final long serialVersionUID = 1L;

    private final NIHostID id;
    private final NIHostClusterID cluster;

    public NISCSIHostImpl(NIHostID id, NIHostClusterID cluster) {
        this.id = id;
        this.cluster = cluster;
    }

    public NIHostID getID() {
        return id;
    }

    /**
     * Returns the cluster ID exactly as the constructor got it, null included.
     */
    public NIHostClusterID getCluster() {
        return cluster;
    }
}
