/*
 * Identifies a partnership by its local and remote cluster names, fixed at construction, and
 * builds its element id from them; the bandwidth is its only mutable value.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.PathIdentification;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;

/**
 * The partnership between a local and a remote SVC cluster.
 */
public class SVCPathIdentification extends PathIdentification {

    private static final long serialVersionUID = 1L;

    private final String sourceLocalCluster;

    private final String targetRemoteCluster;

    /**
     * Stays 0 until setBandwidth runs, and it plays no part in the element id.
     */
    private int bandwidth;

    public SVCPathIdentification(String sourceLocalCluster, String targetRemoteCluster) {
        this.sourceLocalCluster = sourceLocalCluster;
        this.targetRemoteCluster = targetRemoteCluster;
    }

    public String getSourceLocalCluster() {
        return sourceLocalCluster;
    }

    public String getTargetRemoteCluster() {
        return targetRemoteCluster;
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    @Override
    public String getElementID() {
        // Always uses the default device type constant, not the clusters' own types. For example,
        // clusters c1 and c2 give the default type, "PATH", c1 and c2, joined by the inherited
        // SEPARATOR.
        return SVCECConstants.deviceTypeConstantDefault() + SEPARATOR + "PATH" + SEPARATOR + sourceLocalCluster
                + SEPARATOR + targetRemoteCluster;
    }
}
