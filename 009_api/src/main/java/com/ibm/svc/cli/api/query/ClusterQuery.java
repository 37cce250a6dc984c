/*
 * Runs svcinfo lscluster -bytes and turns its table into a ClusterQueryResult. parseResults
 * converts stdOut into one map per row through the inherited parseTable, then wraps the first row
 * as the local cluster and every later row as a remote cluster. Parsing failures are logged and
 * returned in the result as an error code and message instead of being thrown.
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.config.Cluster;
import com.ibm.svc.cli.api.internal.CommandFailedException;
import com.ibm.svc.cli.api.query.result.ClusterQueryResult;
import com.ibm.svc.cli.api.util.Logger;
import com.ibm.svc.cli.api.util.QueryGenerator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClusterQuery extends AbstractQuery {
	private static final String CLUSTER_QUERY_COMMAND = "svcinfo lscluster -bytes";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.svc.cli.api.CliCommand#getCommandStrings(com.ibm.svc.cli.api.CLIEnvironment)
	 */
	@Override
	public String[] getCommandStrings(CLIEnvironment env) {
		QueryGenerator generator = new QueryGenerator(env, CLUSTER_QUERY_COMMAND);
		return generator.compile();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.svc.cli.api.CliCommand#parseResults(int, java.lang.StringBuffer,
	 *      java.lang.StringBuffer)
	 */
	@Override
	public ClusterQueryResult parseResults(int returnCode, StringBuffer stdOut,
			StringBuffer stdErr) {
		ClusterQueryResult result = new ClusterQueryResult();
		List<Map<String, String>> clusterMaps = null;
		try {
			clusterMaps = parseTable(stdOut.toString(), stdErr.toString());
		} catch (CommandFailedException cfe) {
			Logger.exception(this, "parseResults(int,StringBuffer,StringBuffer)", cfe);
			// The error code is the message's first word, as cut by getMessageIdentifier.
			result.setErrorCode(cfe.getMessageIdentifier());
			result.setMessage(cfe.getMessage());
			return result;
		}
		Iterator<Map<String, String>> clusterInfoIterator = clusterMaps.iterator();
		// Needs at least one row: with an empty list, next() throws NoSuchElementException.
		Cluster localCluster = new Cluster(clusterInfoIterator.next());
		result.setLocalCluster(localCluster);
		ArrayList<Cluster> remoteClusters = new ArrayList<Cluster>();
		while (clusterInfoIterator.hasNext()) {
			remoteClusters.add(new Cluster(clusterInfoIterator.next()));
		}
		// Set even when no remote rows exist, as an empty list.
		result.setRemoteClusters(remoteClusters);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.svc.cli.api.CliCommand#getCommandName()
	 */
	@Override
	public String getCommandName() {
		return "lscluster";
	}

}
