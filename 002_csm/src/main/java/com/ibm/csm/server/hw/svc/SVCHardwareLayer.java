/*
 * Routes SVC copy-service commands and queries to the SVC CLI hardware clients held by the
 * inherited client manager, choosing each client from a DeviceServerMapping. Single-mapping calls
 * look up one client and either delegate to it or return an IWNH1031E result naming the mapping.
 * Multi-volume calls take mappings index-aligned with their volume arrays, split the indexes by
 * client with groupByClient, send each client its slice through pick, and merge the replies with
 * join or the shared relationship loop. The nested manager creates one client per stored server
 * location, decrypting its stored password and naming the cluster from the stored cluster
 * mappings.
 */
package com.ibm.csm.server.hw.svc;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.GenericPathIdentification;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.svc.CGFlags;
import com.ibm.csm.common.hw.base.svc.FCCGFlags;
import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.PathFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCPITRelationship;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.svc.SVCClockResult;
import com.ibm.csm.common.hw.results.svc.SVCDetailsResult;
import com.ibm.csm.common.hw.results.svc.SVCEventLogResult;
import com.ibm.csm.common.hw.results.svc.SVCFlashCopyGroupResult;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCRemoteCopyGroupResult;
import com.ibm.csm.common.hw.results.svc.SVCSingleVolumeQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCVolumeQueryResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.RBPK;
import com.ibm.csm.server.hw.ClientStartupException;
import com.ibm.csm.server.hw.DeviceParameters;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.HardwareClientManager;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.hw.svc.cli.SVCCLIHardwareClient;
import com.ibm.csm.server.hw.svc.db.ClusterServerMapping;
import com.ibm.csm.server.hw.svc.db.ServerLocationMapping;
import com.ibm.csm.server.hw.svc.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The hardware layer of the SVC clusters: one SVC CLI hardware client per server location (a
 * cluster's address), started from the SVCHWL tables. Each command goes to the client of the
 * location that the SVC manager found for the cluster; a cluster whose client is missing or not
 * connected gets IWNH1031E, on which the manager tries the cluster's other locations.
 */
public class SVCHardwareLayer extends HardwareLayer implements ISVCHardwareLayer {

	private static final String DEVICE_TYPE = "SVC";

	/**
	 * The layer owns one SVCHardwareClientManager, created together with it.
	 */
	public SVCHardwareLayer() {
		super(new SVCHardwareClientManager());
	}

	/**
	 * Starts and keeps the SVC CLI hardware clients.
	 */
	static class SVCHardwareClientManager extends HardwareClientManager {

		/** A location of an SVC cluster does not change. */
		@Override
		protected String checkForNewServerLocation(String[] deviceParms) {
			return null;
		}

		@Override
		protected HardwareClient[] startHardwareClient(DeviceParameters deviceParms) throws ClientStartupException {
			// Each location yields exactly one client. The parameters must be SVCDeviceParameters,
			// or the cast throws ClassCastException before any client is made.
			return new HardwareClient[] { new SVCCLIHardwareClient(getHardwareLayer(), this, (SVCDeviceParameters) deviceParms) };
		}

		/**
		 * Builds the client of a location kept in the database; its box is the first cluster
		 * recorded for the location.
		 */
		@Override
		protected HardwareClient[] buildHardwareClientFromDBHelper(String serverLocation) {
			// Null means no stored row for the location, and then no client is built.
			ServerLocationMapping serverLoc = ServerMappingHelper.getServerLocation(serverLocation);
			if (serverLoc == null) {
				return null;
			}
			String password;
			try {
				// The stored password is decrypted with a Schryption built on RBPK.rbpkStr; a
				// decryption failure is logged and gives null, so the location gets no client.
				password = new Schryption(RBPK.rbpkStr).decrypt(serverLoc.getPassword());
			} catch (SchryptionException e) {
				HWLog.log.exception(this, "buildHardwareClientFromDBHelper", e);
				return null;
			}
			// A null decrypted password gives a null char array rather than an exception.
			SVCDeviceParameters info = new SVCDeviceParameters(serverLoc.getServerLocation(), serverLoc.getUsername(),
					password == null ? null : password.toCharArray());
			info.setAuthType(serverLoc.getAuthType());
			info.setCLIUserName(serverLoc.getCLIUsername());
			info.setUniqueName(serverLoc.getUniqueName());
			info.setSiteLocationID(serverLoc.getSiteLocationID());
			List<ClusterServerMapping> clusters = ServerMappingHelper.getClustersFromServerLocation(serverLoc.getServerLocation());
			// With no cluster recorded, the location string stands as the cluster name: location X
			// with no clusters gives cluster name X; with clusters C1 and C2 recorded, C1.
			String clusterName = clusters == null || clusters.isEmpty() ? serverLoc.getServerLocation() : clusters.get(0).getClusterName();
			info.setClusterName(clusterName);
			// Resolved through the memory map, then the element catalog, then a default-type id,
			// so a client built before its cluster is read still gets an element id.
			info.setClusterElementID(SVCElementCreator.createDeviceElementID(clusterName));
			try {
				// A failed start is logged and reported as null, not thrown to the caller.
				return startHardwareClient(info);
			} catch (ClientStartupException e) {
				HWLog.log.exception(this, "buildHardwareClientFromDBHelper", e);
				return null;
			}
		}

		/** Starts the clients of every location in the database. */
		void startAllFromDB() {
			// A location that already has a client is skipped, so a second call does not start
			// another client for it.
			for (ServerLocationMapping serverLoc : ServerMappingHelper.getAllServerLocations()) {
				if (getHardwareClient(serverLoc.getServerLocation()) == null) {
					buildHardwareClientFromDB(serverLoc.getServerLocation());
				}
			}
		}
	}

	@Override
	public String getHardwareLayerDeviceType() {
		return DEVICE_TYPE;
	}

	/**
	 * The cluster-to-location mappings are kept over a restart: they name the clients before
	 * their clusters are read again.
	 */
	@Override
	protected void resetDeviceBoxMappingDB() {
	}

	/**
	 * Starts the clients of the stored locations. No location lock is held: a starting client
	 * takes the writer lock itself to record its cluster type.
	 */
	@Override
	protected void startHardwareLayerImpl() {
		((SVCHardwareClientManager) getHardwareClientManager()).startAllFromDB();
	}

	@Override
	protected void specificShutdown() {
	}

	/**
	 * Whether no client other than the one at the location manages the cluster.
	 */
	@Override
	public boolean isSoleBoxOwner(String hwLocation, String deviceName) {
		// Walks every client of the layer; a client at the same location, compared ignoring case,
		// does not count. When no other client manages the device, including when there are no
		// clients at all, the answer is true.
		Iterator<?> clients = getHardwareClientIterator();
		while (clients.hasNext()) {
			HardwareClient client = (HardwareClient) clients.next();
			if (!client.getHardwareLocation().equalsIgnoreCase(hwLocation) && client.isManagingDevice(deviceName)) {
				return false;
			}
		}
		return true;
	}

	/** The connected client of the mapping, or null. */
	private SVCCLIHardwareClient getClient(DeviceServerMapping mapping) {
		// A null mapping or null location gives null, which each caller turns into an IWNH1031E
		// result.
		if (mapping == null || mapping.getServerLocation() == null) {
			return null;
		}
		HardwareClient client = getHardwareClient(mapping);
		// A registered client of another class also gives null.
		return client instanceof SVCCLIHardwareClient ? (SVCCLIHardwareClient) client : null;
	}

	/**
	 * The single insert: null for a null mapping, the device name when there is no location, else
	 * the location array as text, for example [a, b] for locations a and b.
	 */
	private static String[] notConnected(DeviceServerMapping mapping) {
		return new String[] { mapping == null ? null
				: mapping.getServerLocation() == null ? mapping.getDeviceName() : Arrays.toString(mapping.getServerLocation()) };
	}

	/**
	 * The indexes of the volumes by the client of their mapping, in the order met; a mapping
	 * without a client is under null.
	 */
	private Map<SVCCLIHardwareClient, List<Integer>> groupByClient(DeviceServerMapping[] mappings) {
		// LinkedHashMap keeps clients in the order their first volume appears, so commands go out
		// in that order. Example: mappings A, B, A with A on client c1 and B on c2 give c1 to [0,
		// 2] and c2 to [1]; mappings with no client gather under the null key.
		Map<SVCCLIHardwareClient, List<Integer>> groups = new LinkedHashMap<SVCCLIHardwareClient, List<Integer>>();
		Map<DeviceServerMapping, SVCCLIHardwareClient> clients = new HashMap<DeviceServerMapping, SVCCLIHardwareClient>();
		for (int i = 0; i < mappings.length; i++) {
			// Each distinct mapping is looked up once; containsKey rather than a null check lets a
			// null lookup be reused as well.
			SVCCLIHardwareClient client = clients.containsKey(mappings[i]) ? clients.get(mappings[i]) : getClient(mappings[i]);
			clients.put(mappings[i], client);
			List<Integer> indexes = groups.get(client);
			if (indexes == null) {
				indexes = new ArrayList<Integer>();
				groups.put(client, indexes);
			}
			indexes.add(Integer.valueOf(i));
		}
		return groups;
	}

	private static SVCVolumeIdentification[] pick(SVCVolumeIdentification[] volumes, List<Integer> indexes) {
		// A null source or target array stays null for the client.
		if (volumes == null) {
			return null;
		}
		SVCVolumeIdentification[] picked = new SVCVolumeIdentification[indexes.size()];
		for (int i = 0; i < picked.length; i++) {
			// The indexes come from the mappings, so the volume array must be at least as long as
			// the mappings array: pick([v0, v1, v2], [0, 2]) gives [v0, v2].
			picked[i] = volumes[indexes.get(i).intValue()];
		}
		return picked;
	}

	private static int firstIndex(List<Integer> indexes) {
		// Each list from groupByClient has at least one entry, since a list is only made when an
		// index is added to it.
		return indexes.get(0).intValue();
	}

	/** The results of the clients as one: the first failure, or a success holding all sub results. */
	private static CommandResult join(List<CommandResult> results) {
		if (results.size() == 1) {
			// With one client its result is returned unchanged, sub results and all.
			return results.get(0);
		}
		List<CommandResult> subResults = new ArrayList<CommandResult>();
		for (CommandResult result : results) {
			// A non-INFO result with no sub results counts as a failure and is returned alone; a
			// non-INFO result that has sub results is merged like the others.
			if (result.getResultType() != CmdResult.INFO && (result.getTheResults() == null || result.getTheResults().length == 0)) {
				return result;
			}
			if (result.getTheResults() != null) {
				subResults.addAll(Arrays.asList(result.getTheResults()));
			}
		}
		// All clients' sub results, flattened into one list in group order.
		CommandResult joined = new CommandResult(subResults.toArray(new CommandResult[subResults.size()]));
		for (CommandResult result : results) {
			if (result.getResultType() != CmdResult.INFO) {
				// The first non-INFO result sets the message key and inserts, while the joined
				// result still carries every sub result.
				joined.setMsgKey(result.getMsgKey());
				joined.setInserts(result.getInserts());
				return joined;
			}
		}
		// All INFO: the first client's key and inserts. The list is empty only for an empty
		// mappings array, which gives IWNH1000I with no inserts.
		joined.setMsgKey(results.isEmpty() ? "IWNH1000I" : results.get(0).getMsgKey());
		joined.setInserts(results.isEmpty() ? new String[0] : results.get(0).getInserts());
		return joined;
	}

	/**
	 * mappings, sourceVolumes and targetVolumes are index-aligned; each client gets one fcCommand
	 * with its own slice of both arrays.
	 */
	public CommandResult fcCommand(DeviceServerMapping[] mappings, FCFlags flags, SVCVolumeIdentification[] sourceVolumes,
			SVCVolumeIdentification[] targetVolumes) {
		List<CommandResult> results = new ArrayList<CommandResult>();
		for (Map.Entry<SVCCLIHardwareClient, List<Integer>> group : groupByClient(mappings).entrySet()) {
			if (group.getKey() == null) {
				// A group without a client ends the call at once with IWNH1031E for that group's
				// first mapping; clients earlier in the order have already run their commands, and
				// their results are dropped.
				return new CommandResult("IWNH1031E", notConnected(mappings[firstIndex(group.getValue())]));
			}
			results.add(group.getKey().fcCommand(flags, pick(sourceVolumes, group.getValue()), pick(targetVolumes, group.getValue())));
		}
		return join(results);
	}

	public CommandResult remoteCopyCommand(DeviceServerMapping[] mappings, RemoteCopyFlags flags,
			SVCVolumeIdentification[] sourceVolumes, SVCVolumeIdentification[] targetVolumes) {
		List<CommandResult> results = new ArrayList<CommandResult>();
		for (Map.Entry<SVCCLIHardwareClient, List<Integer>> group : groupByClient(mappings).entrySet()) {
			if (group.getKey() == null) {
				// Same split, early stop and join as fcCommand, with remote copy flags.
				return new CommandResult("IWNH1031E", notConnected(mappings[firstIndex(group.getValue())]));
			}
			results.add(group.getKey().remoteCopyCommand(flags, pick(sourceVolumes, group.getValue()),
					pick(targetVolumes, group.getValue())));
		}
		return join(results);
	}

	public SVCFlashCopyGroupResult fcCGroupCommand(DeviceServerMapping mapping, FCCGFlags flags, SVCFCConsistencyGroup cGroup,
			SVCPITRelationship relationship) {
		SVCCLIHardwareClient client = getClient(mapping);
		if (client == null) {
			// In the single-mapping calls no grouping happens: no client gives an IWNH1031E result
			// of the call's own result type, otherwise the client's result is returned as is.
			return new SVCFlashCopyGroupResult("IWNH1031E", notConnected(mapping));
		}
		return client.fcCGroupCommand(flags, cGroup, relationship);
	}

	public SVCRemoteCopyGroupResult remoteCopyConsistencyGroupCommand(DeviceServerMapping mapping, RemoteCopyCGFlags flags,
			SVCRemoteCopyConsistencyGroup cGroup, SVCContinuousRelationship relationship) throws CSMException {
		SVCCLIHardwareClient client = getClient(mapping);
		if (client == null) {
			return new SVCRemoteCopyGroupResult("IWNH1031E", notConnected(mapping));
		}
		// The only delegation here whose signature lets CSMException pass out of the layer.
		return client.remoteCopyConsistencyGroupCommand(flags, cGroup, relationship);
	}

	/** The query of each client's volumes, with the relationships of all in one result. */
	private interface RelationshipQuery {
		/**
		 * Lets the three relationship queries share one split-and-merge loop; each public method
		 * supplies an anonymous class that picks the client call.
		 */
		RelationshipResult query(SVCCLIHardwareClient client, SVCVolumeIdentification[] sources, SVCVolumeIdentification[] targets);
	}

	private RelationshipResult queryRelationships(DeviceServerMapping[] mappings, SVCVolumeIdentification[] sourceVolumes,
			SVCVolumeIdentification[] targetVolumes, RelationshipQuery query) {
		Map<SVCCLIHardwareClient, List<Integer>> groups = groupByClient(mappings);
		List<Relationship> relationships = new ArrayList<Relationship>();
		RelationshipResult last = null;
		for (Map.Entry<SVCCLIHardwareClient, List<Integer>> group : groups.entrySet()) {
			if (group.getKey() == null) {
				return new RelationshipResult("IWNH1031E", notConnected(mappings[firstIndex(group.getValue())]));
			}
			// Each group is queried with its own slice of sources and targets.
			last = query.query(group.getKey(), pick(sourceVolumes, group.getValue()), pick(targetVolumes, group.getValue()));
			// With one group the client's result, of any type, is returned directly; an ERROR from
			// any group is returned alone, dropping relationships gathered so far, while non-ERROR
			// results are merged.
			if (groups.size() == 1 || last.getResultType() == CmdResult.ERROR) {
				return last;
			}
			if (last.getTheRelationships() != null) {
				relationships.addAll(Arrays.asList(last.getTheRelationships()));
			}
		}
		// Key and inserts come from the last group's result, or IWNH1000I with no inserts when
		// there were no groups. Example: clients c1 and c2 returning two and three relationships
		// give one result holding five, with c2's message key.
		RelationshipResult result = new RelationshipResult(last == null ? "IWNH1000I" : last.getMsgKey(),
				last == null ? new String[0] : last.getInserts());
		result.setTheRelationships(relationships.toArray(new Relationship[relationships.size()]));
		return result;
	}

	public RelationshipResult queryRelationships(DeviceServerMapping[] mappings, SVCVolumeIdentification[] sourceVolumes,
			SVCVolumeIdentification[] targetVolumes) {
		return queryRelationships(mappings, sourceVolumes, targetVolumes, new RelationshipQuery() {
			public RelationshipResult query(SVCCLIHardwareClient client, SVCVolumeIdentification[] sources, SVCVolumeIdentification[] targets) {
				return client.queryRelationships(sources, targets);
			}
		});
	}

	public RelationshipResult queryFCRelationships(DeviceServerMapping[] mappings, SVCVolumeIdentification[] sourceVolumes,
			SVCVolumeIdentification[] targetVolumes) {
		return queryRelationships(mappings, sourceVolumes, targetVolumes, new RelationshipQuery() {
			public RelationshipResult query(SVCCLIHardwareClient client, SVCVolumeIdentification[] sources, SVCVolumeIdentification[] targets) {
				return client.queryFlashCopyRelationships(sources, targets);
			}
		});
	}

	public RelationshipResult queryRemoteCopyRelationships(DeviceServerMapping[] mappings, SVCVolumeIdentification[] sourceVolumes,
			SVCVolumeIdentification[] targetVolumes, final int copyType) {
		return queryRelationships(mappings, sourceVolumes, targetVolumes, new RelationshipQuery() {
			public RelationshipResult query(SVCCLIHardwareClient client, SVCVolumeIdentification[] sources, SVCVolumeIdentification[] targets) {
				// copyType is final so the anonymous class can capture it; it is passed on
				// unchanged.
				return client.queryRemoteCopyRelationships(sources, targets, copyType);
			}
		});
	}

	public QueryConsistencyGroupResult queryConsistencyGroup(DeviceServerMapping mapping, CGFlags flags, ConsistencyGroup consistencyGroup) {
		SVCCLIHardwareClient client = getClient(mapping);
		if (client == null) {
			return new QueryConsistencyGroupResult("IWNH1031E", notConnected(mapping));
		}
		return client.queryConsistencyGroup(flags, consistencyGroup);
	}

	public SVCEventLogResult queryEventLog(DeviceServerMapping mapping, HashMap<String, String[]> filters) {
		SVCCLIHardwareClient client = getClient(mapping);
		if (client == null) {
			return new SVCEventLogResult("IWNH1031E", notConnected(mapping));
		}
		return client.queryEventLog(filters);
	}

	public SVCSingleVolumeQueryResult queryVDisk(DeviceServerMapping mapping, String name) {
		SVCCLIHardwareClient client = getClient(mapping);
		if (client == null) {
			return new SVCSingleVolumeQueryResult("IWNH1031E", notConnected(mapping));
		}
		return client.queryVDisk(name);
	}

	public SVCDetailsResult querySystemDetails(DeviceServerMapping mapping) {
		SVCCLIHardwareClient client = getClient(mapping);
		if (client == null) {
			return new SVCDetailsResult("IWNH1031E", notConnected(mapping));
		}
		return client.querySystemDetails();
	}

	public SVCClockResult querySystemClock(DeviceServerMapping mapping) {
		SVCCLIHardwareClient client = getClient(mapping);
		if (client == null) {
			return new SVCClockResult("IWNH1031E", notConnected(mapping));
		}
		return client.querySystemClock();
	}

	/** @return the NTP address of the cluster, or null if it has no connected client */
	public String getNtpIP(DeviceServerMapping mapping) {
		SVCCLIHardwareClient client = getClient(mapping);
		// No client gives null here instead of an error result, unlike the other single-mapping
		// calls.
		return client == null ? null : client.getNtpIP();
	}

	public CommandResult pathCommand(DeviceServerMapping mapping, PathFlags flags, SVCPathIdentification thePath) {
		SVCCLIHardwareClient client = getClient(mapping);
		if (client == null) {
			return new CommandResult("IWNH1031E", notConnected(mapping));
		}
		return client.pathCommand(flags, thePath);
	}

	/** Queries each path through the client of its mapping; the first failure ends the query. */
	public SVCPathQueryResult queryPaths(DeviceServerMapping[] mappings, SVCPathIdentification[] thePaths) {
		List<SVCPathIdentification> paths = new ArrayList<SVCPathIdentification>();
		SVCPathQueryResult last = null;
		for (int i = 0; i < thePaths.length; i++) {
			// mappings[i] belongs to thePaths[i], so mappings must be at least as long as
			// thePaths. Paths are queried one call each, even when several share a client.
			SVCCLIHardwareClient client = getClient(mappings[i]);
			if (client == null) {
				return new SVCPathQueryResult("IWNH1031E", notConnected(mappings[i]));
			}
			last = client.queryPath(thePaths[i]);
			if (last.getResultType() == CmdResult.ERROR) {
				// The first ERROR is returned alone; paths already gathered are dropped.
				return last;
			}
			if (last.getThePaths() != null) {
				paths.addAll(Arrays.asList(last.getThePaths()));
			}
		}
		// A single path returns its client's result unchanged; an empty array reaches the merge
		// with last null and gives IWNH1000I with no paths.
		if (thePaths.length == 1) {
			return last;
		}
		// The merged key and inserts come from the last path's result.
		SVCPathQueryResult result = new SVCPathQueryResult(last == null ? "IWNH1000I" : last.getMsgKey(),
				last == null ? new String[0] : last.getInserts());
		result.setThePaths(paths.toArray(new SVCPathIdentification[paths.size()]));
		return result;
	}

	/** The paths of every cluster with a client; the failures of the others are in the failure report. */
	@Override
	public GenericPathStateResult queryAllGenericPaths() {
		List<GenericPathIdentification> paths = new ArrayList<GenericPathIdentification>();
		List<GenericPathStateResult> failures = new ArrayList<GenericPathStateResult>();
		Iterator<?> clients = getHardwareClientIterator();
		while (clients.hasNext()) {
			HardwareClient client = (HardwareClient) clients.next();
			// Clients of any other class are skipped.
			if (!(client instanceof SVCCLIHardwareClient)) {
				continue;
			}
			GenericPathStateResult result = ((SVCCLIHardwareClient) client).queryAllGenericPaths();
			// ERROR results go to the failure report and add no paths.
			if (result.getResultType() == CmdResult.ERROR) {
				failures.add(result);
			} else if (result.getThePaths() != null) {
				paths.addAll(Arrays.asList(result.getThePaths()));
			}
		}
		// Always IWNH1000I, even when every client failed, so callers must read the failure report
		// to see failures.
		GenericPathStateResult result = new GenericPathStateResult(paths.toArray(new GenericPathIdentification[paths.size()]),
				"IWNH1000I", new String[0]);
		result.setFailureReport(failures.toArray(new GenericPathStateResult[failures.size()]));
		return result;
	}

	/**
	 * Reads the volumes through the client of each one's mapping, which also writes them to the
	 * element catalog; the first failure ends the query.
	 */
	public CmdResult queryVolumes(DeviceServerMapping[] mappings, List<SVCVolumeIdentification> volumes) {
		// volumes is index-aligned with mappings, as the volume arrays are in fcCommand.
		SVCVolumeIdentification[] all = volumes.toArray(new SVCVolumeIdentification[volumes.size()]);
		// Starts as IWNH1000I so an empty mappings array still returns a result.
		SVCVolumeQueryResult last = new SVCVolumeQueryResult("IWNH1000I");
		for (Map.Entry<SVCCLIHardwareClient, List<Integer>> group : groupByClient(mappings).entrySet()) {
			if (group.getKey() == null) {
				return new SVCVolumeQueryResult("IWNH1031E", notConnected(mappings[firstIndex(group.getValue())]));
			}
			// Only the latest group's result is kept: the call returns the last client's result,
			// or the first ERROR.
			last = group.getKey().queryVolumes(Arrays.asList(pick(all, group.getValue())));
			if (last.getResultType() == CmdResult.ERROR) {
				return last;
			}
		}
		return last;
	}
}
