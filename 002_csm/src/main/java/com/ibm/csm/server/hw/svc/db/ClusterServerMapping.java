package com.ibm.csm.server.hw.svc.db;

import java.io.Serializable;

/**
 * A row of SVCHWL.CLUSTERSERVERMAPPING: a cluster and the server location it is reached through.
 */
public class ClusterServerMapping implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String clusterName;
	private final String serverLocation;

	public ClusterServerMapping(String clusterName, String serverLocation) {
		this.clusterName = clusterName;
		this.serverLocation = serverLocation;
	}

	public String getClusterName() { return clusterName; }
	public String getServerLocation() { return serverLocation; }

	@Override
	public String toString() {
		return serverLocation + ":" + clusterName;
	}
}
