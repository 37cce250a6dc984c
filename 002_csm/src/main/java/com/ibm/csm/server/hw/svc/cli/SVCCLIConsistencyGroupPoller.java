package com.ibm.csm.server.hw.svc.cli;

import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.SVCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.events.ConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.PairStateChangeBulkEvent;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.util.thread.Work;
import com.ibm.svc.cli.api.config.FlashCopyConsistencyGroup;
import com.ibm.svc.cli.api.config.RemoteCopyConsistencyGroup;
import com.ibm.svc.cli.api.config.RemoteCopyRelationship;
import com.ibm.svc.cli.api.query.FCConsistencyGroupQuery;
import com.ibm.svc.cli.api.query.RCConsistencyGroupQuery;
import com.ibm.svc.cli.api.query.RemoteCopyQuery;
import com.ibm.svc.cli.api.query.result.FCConsistencyGroupQueryResult;
import com.ibm.svc.cli.api.query.result.RCConsistencyGroupQueryResult;
import com.ibm.svc.cli.api.query.result.RemoteCopyQueryResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the remote copy and the FlashCopy consistency groups of a client's cluster on each run.
 * For each group whose state changed since the run before, or that a command was sent to, an
 * event is posted for the consistency group of every driver that names that group (the first run
 * only learns the states of the others); for each remote copy relationship outside a group whose
 * state changed, and for each on the first run, a pair state event.
 */
public class SVCCLIConsistencyGroupPoller implements Work {

	private final SVCCLIHardwareClient client;

	/** State of each group by name, as last read; null before the first successful run. */
	private Map<String, Integer> states = null;

	/** State of each remote copy relationship by name, as last read; null before the first successful run. */
	private Map<String, Integer> rcStates = null;

	/** State of each FlashCopy group by name, as last read; null before the first successful run. */
	private Map<String, Integer> fcStates = null;

	/** The groups a command was sent to since the last run. */
	private final Set<String> commanded = new HashSet<String>();

	public SVCCLIConsistencyGroupPoller(SVCCLIHardwareClient client) {
		this.client = client;
	}

	/**
	 * Forgets the group's state, so that the next run posts its state as a change. Called when a
	 * command is sent to the group.
	 */
	public synchronized void removeConsistencyGroupFromMap(SVCConsistencyGroup group) {
		if (group != null) {
			commanded.add(group.getConsistencyGroupName());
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
			if (changed(states, group.getName(), group.getState())) {
				for (SVCRemoteCopyConsistencyGroup cg : findDriverGroups(group)) {
					cg.setNativeState(group.getState());
					events.add(new ConsistencyGroupEvent(cg));
				}
			}
		}
		FCConsistencyGroupQueryResult fcResult = (FCConsistencyGroupQueryResult) client.executeCommand(new FCConsistencyGroupQuery(),
				FCConsistencyGroupQueryResult.class);
		if (fcResult.isSuccess() && fcResult.getConsistencyGroups() != null) {
			Map<String, Integer> newFcStates = new HashMap<String, Integer>();
			for (FlashCopyConsistencyGroup group : fcResult.getConsistencyGroups()) {
				newFcStates.put(group.getName(), Integer.valueOf(group.getStatus()));
				if (changed(fcStates, group.getName(), group.getStatus())) {
					for (SVCFCConsistencyGroup cg : findDriverGroups(group)) {
						cg.setGroupState(group.getStatus());
						events.add(new ConsistencyGroupEvent(cg));
					}
				}
			}
			fcStates = newFcStates;
		}
		RemoteCopyQueryResult rcResult = (RemoteCopyQueryResult) client.executeCommand(new RemoteCopyQuery(), RemoteCopyQueryResult.class);
		if (rcResult.isSuccess() && rcResult.getRemoteCopyRelationships() != null) {
			Map<String, Integer> newRcStates = new HashMap<String, Integer>();
			for (RemoteCopyRelationship rel : rcResult.getRemoteCopyRelationships()) {
				newRcStates.put(rel.getName(), Integer.valueOf(rel.getState()));
				// a relationship outside a group is copied on its own until its pair joins the group; the first run posts each
				if (rel.getCgId() < 0 && (rcStates == null || changed(rcStates, rel.getName(), rel.getState()))) {
					postPairEvent(rel);
				}
			}
			rcStates = newRcStates;
		}
		states = newStates;
		commanded.clear();
		if (!events.isEmpty()) {
			EventService.postEvent(new ConsistencyGroupBulkEvent(events.toArray(new ConsistencyGroupEvent[events.size()])));
		}
	}

	/** Posts the relationship, as the client reads it, in a pair state event, the form the sessions' pairs take. */
	private void postPairEvent(RemoteCopyRelationship rel) {
		String volume = SVCECConstants.deviceTypeConstantDefault() + StorageIdentification.SEPARATOR + ECConstants.volumeConstant()
				+ StorageIdentification.SEPARATOR;
		try {
			RelationshipResult result = client.queryRemoteCopyRelationships(
					new SVCVolumeIdentification[] { new SVCVolumeIdentification(volume + rel.getMasterClusterName() + StorageIdentification.SEPARATOR + rel.getMasterVDiskId()) },
					new SVCVolumeIdentification[] { new SVCVolumeIdentification(volume + rel.getAuxClusterName() + StorageIdentification.SEPARATOR + rel.getAuxVDiskId()) }, -1);
			if (result.isSuccessful()) {
				EventService.postEvent(new PairStateChangeBulkEvent(new PairStateChangeEvent[] { new PairStateChangeEvent(1, result.getTheRelationships()[0]) }));
			}
		} catch (VolumeBuildException e) {
			HWLog.log.exception(this, "postPairEvent", e);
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

	/** Whether the group's state is to be posted: it changed since the last run, or a command was sent to it. */
	private boolean changed(Map<String, Integer> before, String name, int state) {
		Integer old = before == null ? null : before.get(name);
		return commanded.contains(name) || before != null && (old == null || old.intValue() != state);
	}

	/** The FlashCopy consistency groups, as the drivers name them, of the group on this client's cluster. */
	private List<SVCFCConsistencyGroup> findDriverGroups(FlashCopyConsistencyGroup group) {
		List<SVCFCConsistencyGroup> found = new ArrayList<SVCFCConsistencyGroup>();
		List<String> names = new ArrayList<String>();
		// the client names its FlashCopy groups' system by its location's address
		String systemName = client.getHardwareLocation().split(":")[0];
		for (DriverLocal driver : Repository.driver.findEveryDriverOnServer()) {
			String name = driver.getHwConsistencyGroupName();
			if (name == null || names.contains(name)) {
				continue;
			}
			SVCFCConsistencyGroup cg = SVCFCConsistencyGroup.parseConsistencyGroup(name);
			if (group.getName().equals(cg.getConsistencyGroupName()) && systemName.equals(cg.getSystemName())) {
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
