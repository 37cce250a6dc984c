/*
 * Holds the local cluster and a list of remote clusters for a cluster query.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.Cluster;

import java.util.ArrayList;
import java.util.Collection;

public class ClusterQueryResult extends CliResult 
{
	private Cluster localCluster = null;
	private Collection<Cluster> remoteClusters = new ArrayList<Cluster>();

	public Cluster getLocalCluster() {
		return localCluster;
	}
	
	public void setLocalCluster(Cluster localCluster) {
		this.localCluster = localCluster;
	}
	public Collection<Cluster> getRemoteClusters() {
		return remoteClusters;
	}
	
	/**
	 * Appends to the existing list instead of replacing it, so two calls accumulate both sets. A
	 * null argument is ignored.
	 */
	public void setRemoteClusters(Collection<Cluster> remoteClusters) {
		if(remoteClusters == null) {
			return;
		}
		this.remoteClusters.addAll(remoteClusters);
	}
}
