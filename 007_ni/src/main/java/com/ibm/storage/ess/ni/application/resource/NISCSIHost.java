package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NIHostClusterID;

/**
 * A SCSI host and the host cluster it belongs to, if any.
 */
public interface NISCSIHost extends NIResource {
    NIHostClusterID getCluster();
}
