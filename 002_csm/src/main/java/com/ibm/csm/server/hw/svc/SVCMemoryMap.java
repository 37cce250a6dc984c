package com.ibm.csm.server.hw.svc;

import com.ibm.csm.common.Element;
import com.ibm.csm.server.hw.DeviceMemoryMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The clusters an SVC hardware client manages (by cluster name). Shared by all clients: the
 * clusters seen by any client, with their ids, aliases and elements, and the sizes of the volumes
 * read from them, so that a cluster named by id or alias can be resolved without a device call.
 */
public class SVCMemoryMap extends DeviceMemoryMap {

	/** A cluster as last seen. */
	private static final class ClusterEntry {
		final String name;
		final String id;
		final String alias;
		final Element element;

		ClusterEntry(String name, String id, String alias, Element element) {
			this.name = name;
			this.id = id;
			this.alias = alias;
			this.element = element;
		}
	}

	private static final Map<String, ClusterEntry> clusters = new LinkedHashMap<String, ClusterEntry>();

	private static final Map<String, Long> volumeSizes = new HashMap<String, Long>();

	/**
	 * Records a cluster; a null element keeps the element already known.
	 */
	public static synchronized void putCluster(String name, String id, String alias, Element element) {
		ClusterEntry old = clusters.get(name);
		if (element == null && old != null) {
			element = old.element;
		}
		clusters.put(name, new ClusterEntry(name, id, alias, element));
	}

	public static synchronized void putVolumeSize(String volumeElementID, long size) {
		volumeSizes.put(volumeElementID, Long.valueOf(size));
	}

	/** @return the size of the volume, or null if it was never read */
	public static synchronized Long getVolumeSize(String volumeElementID) {
		return volumeSizes.get(volumeElementID);
	}

	private static ClusterEntry find(String nameIDOrAlias) throws ClusterNotFoundException {
		if (nameIDOrAlias != null) {
			ClusterEntry entry = clusters.get(nameIDOrAlias);
			if (entry != null) {
				return entry;
			}
			for (ClusterEntry e : clusters.values()) {
				if (nameIDOrAlias.equalsIgnoreCase(e.id) || nameIDOrAlias.equalsIgnoreCase(e.alias)) {
					return e;
				}
			}
		}
		throw new ClusterNotFoundException(nameIDOrAlias);
	}

	/** @return the name of the cluster with that id, alias or name */
	public static synchronized String getClusterNameByIDAlias(String idOrAlias) throws ClusterNotFoundException {
		return find(idOrAlias).name;
	}

	/** @return the element of the cluster with that id, alias or name */
	public static synchronized Element getClusterElementByID(String id) throws ClusterNotFoundException {
		return getClusterElementByNameOrID(id);
	}

	/** @return the element of the cluster with that name, id or alias */
	public static synchronized Element getClusterElementByNameOrID(String nameOrID) throws ClusterNotFoundException {
		ClusterEntry entry = find(nameOrID);
		if (entry.element == null) {
			throw new ClusterNotFoundException(nameOrID);
		}
		return entry.element;
	}
}
