package com.ibm.csm.server.hw.svc.cli;

import com.ibm.csm.common.hw.base.svc.SVCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.events.ConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.util.thread.Work;
import com.ibm.svc.cli.api.config.RemoteCopyConsistencyGroup;
import com.ibm.svc.cli.api.query.RCConsistencyGroupQuery;
import com.ibm.svc.cli.api.query.result.RCConsistencyGroupQueryResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the remote copy consistency groups of a client's cluster on each run. For each group
 * whose state changed since the run before, or that a command was sent to, an event is posted
 * for the consistency group of every driver that names that group (the first run only learns the
 * states).
 */
public class SVCCLIConsistencyGroupPoller implements Work {

	private final SVCCLIHardwareClient client;

	/** State of each group by name, as last read; null before the first successful run. */
	private Map<String, Integer> states = null;

	public SVCCLIConsistencyGroupPoller(SVCCLIHardwareClient client) {
		this.client = client;
	}

	/**
	 * Forgets the group's state, so that the next run posts its state as a change. Called when a
	 * command is sent to the group.
	 */
	public synchronized void removeConsistencyGroupFromMap(SVCConsistencyGroup group) {
		if (states != null && group != null) {
			states.remove(group.getConsistencyGroupName());
		}
	}

	public synchronized void work() {
		if (!client.isRunning()) {
			return;
		}
		RCConsistencyGroupQueryResult result = (RCConsistencyGroupQueryResult) client.executeCommand(new RCConsistencyGroupQuery(),
				RCConsistencyGroupQueryResult.class);
		if (!result.isSuccess() || result.getConsistencyGroups() == null) {
			HWLog.log.trace(this, "work", "(" + client.getHardwareLocation() + ") consistency group query failed: " + result.getMessage());
			return;
		}
		Map<String, Integer> newStates = new HashMap<String, Integer>();
		List<ConsistencyGroupEvent> events = new ArrayList<ConsistencyGroupEvent>();
		for (RemoteCopyConsistencyGroup group : result.getConsistencyGroups()) {
			newStates.put(group.getName(), Integer.valueOf(group.getState()));
			Integer old = states == null ? null : states.get(group.getName());
			if (states != null && (old == null || old.intValue() != group.getState())) {
				for (SVCRemoteCopyConsistencyGroup cg : findDriverGroups(group)) {
					cg.setNativeState(group.getState());
					events.add(new ConsistencyGroupEvent(cg));
				}
			}
		}
		states = newStates;
		if (!events.isEmpty()) {
			EventService.postEvent(new ConsistencyGroupBulkEvent(events.toArray(new ConsistencyGroupEvent[events.size()])));
		}
	}

	/**
	 * The consistency groups, as the drivers name them, with the group's name on its master or
	 * auxiliary cluster.
	 */
	private static List<SVCRemoteCopyConsistencyGroup> findDriverGroups(RemoteCopyConsistencyGroup group) {
		List<SVCRemoteCopyConsistencyGroup> found = new ArrayList<SVCRemoteCopyConsistencyGroup>();
		List<String> names = new ArrayList<String>();
		for (DriverLocal driver : Repository.driver.findEveryDriverOnServer()) {
			String name = driver.getHwConsistencyGroupName();
			if (name == null || names.contains(name)) {
				continue;
			}
			SVCRemoteCopyConsistencyGroup cg = SVCRemoteCopyConsistencyGroup.parseConsistencyGroup(name, 0);
			if (group.getName().equals(cg.getConsistencyGroupName())
					&& (clusterMatches(cg.getSystemName(), group) || clusterMatches(cg.getRemoteClusterName(), group))) {
				names.add(name);
				found.add(cg);
			}
		}
		return found;
	}

	private static boolean clusterMatches(String cluster, RemoteCopyConsistencyGroup group) {
		return cluster != null && (cluster.equals(group.getMasterClusterName()) || cluster.equals(group.getMasterClusterId())
				|| cluster.equals(group.getAuxClusterName()) || cluster.equals(group.getAuxClusterId()));
	}
}
