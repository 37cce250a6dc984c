package com.ibm.csm.server.hw.svc.cli;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.svc.SVCCluster;
import com.ibm.csm.common.hw.base.svc.SVCIOGroup;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.PopulationException;
import com.ibm.csm.server.hw.svc.SVCMemoryMap;
import com.ibm.csm.server.hw.svc.db.ClusterServerMapping;
import com.ibm.csm.server.hw.svc.db.ServerMappingHelper;
import com.ibm.svc.cli.api.config.Cluster;
import com.ibm.svc.cli.api.config.IOGroup;
import com.ibm.svc.cli.api.config.VDisk;
import com.ibm.svc.cli.api.query.ClusterQuery;
import com.ibm.svc.cli.api.query.IOGroupQuery;
import com.ibm.svc.cli.api.query.VDiskQuery;
import com.ibm.svc.cli.api.query.result.ClusterQueryResult;
import com.ibm.svc.cli.api.query.result.IOGroupQueryResult;
import com.ibm.svc.cli.api.query.result.VDiskQueryResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads one SVC cluster into the element catalog: the cluster, its IO groups and its volumes
 * (vdisks). The clusters seen and the volume sizes go into the SVC memory map, and the cluster is
 * recorded as reached through the client's location.
 */
public class SVCCLIElementCatalogPopulator extends ElementCatalogPopulator {

	/** Whether the connected events of the first population went out. */
	private boolean connectedEventsSent;

	public SVCCLIElementCatalogPopulator(BoxManager boxManager) {
		super(boxManager);
	}

	@Override
	protected int getSchedulingIntervalSecs() {
		return CSMConfiguration.get("config.svc.refresh", 3600);
	}

	@Override
	protected List<Element> retrieveElements() throws PopulationException {
		SVCCLIHardwareClient client = null;
		for (HardwareClient c : getBoxManager().getHardwareClients()) {
			if (c instanceof SVCCLIHardwareClient && c.isRunning()) {
				client = (SVCCLIHardwareClient) c;
				break;
			}
		}
		if (client == null) {
			throw new PopulationException("No connected hardware client for " + getBoxName());
		}
		SVCCluster cluster;
		try {
			cluster = client.getLocalCluster();
		} catch (CLICommandFailedException e) {
			throw new PopulationException(e.getMessage());
		}
		Element clusterElement = cluster.getAsElement();
		clusterElement.setSuperParentID(clusterElement.getElementID());
		clusterElement.setIsAlive(true);

		ClusterQueryResult clusters = (ClusterQueryResult) client.executeCommand(new ClusterQuery(), ClusterQueryResult.class);
		if (!clusters.isSuccess() || clusters.getLocalCluster() == null) {
			throw new PopulationException("Cluster query failed: " + clusters.getMessage());
		}
		Cluster local = clusters.getLocalCluster();
		SVCMemoryMap.putCluster(local.getName(), local.getId(), local.getAlias(), clusterElement);
		if (clusters.getRemoteClusters() != null) {
			for (Cluster remote : clusters.getRemoteClusters()) {
				SVCMemoryMap.putCluster(remote.getName(), remote.getId(), remote.getAlias(), null);
			}
		}
		recordLocation(local.getName(), client.getHardwareLocation());
		if (!connectedEventsSent) {
			// the client connected before the box had a state monitor, so its connected events go now
			client._sendDeviceEvents(true, false);
			connectedEventsSent = true;
		}

		List<Element> elements = new ArrayList<Element>();
		elements.add(clusterElement);
		Map<String, SVCIOGroup> ioGroups = new java.util.HashMap<String, SVCIOGroup>();
		elements.addAll(retrieveIOGroupElements(client, client.getMemoryMap(), cluster, ioGroups));
		elements.addAll(retrieveVolumeElements(client, client.getMemoryMap(), cluster, ioGroups));
		return elements;
	}

	private static void recordLocation(String clusterName, String location) {
		for (ClusterServerMapping mapping : ServerMappingHelper.getClustersFromServerLocation(location)) {
			if (clusterName.equals(mapping.getClusterName())) {
				return;
			}
		}
		ServerMappingHelper.addClusterToLocation(clusterName, location);
	}

	/** {@code <device type>:<kind>:<cluster>} of the cluster's element. */
	private static String elementIDPrefix(Element clusterElement, String kind) {
		String id = clusterElement.getElementID();
		String sep = StorageIdentification.SEPARATOR;
		String deviceType = id.substring(0, id.indexOf(sep));
		return deviceType + sep + kind + sep + clusterElement.getNickname();
	}

	/**
	 * The IO group elements of the cluster; each group is put in the map by its name.
	 */
	public List<Element> retrieveIOGroupElements(SVCCLIHardwareClient client, SVCMemoryMap memoryMap, SVCCluster cluster,
			Map<String, SVCIOGroup> ioGroupMap) throws PopulationException {
		IOGroupQueryResult result = (IOGroupQueryResult) client.executeCommand(new IOGroupQuery(), IOGroupQueryResult.class);
		if (!result.isSuccess()) {
			throw new PopulationException("IO group query failed: " + result.getMessage());
		}
		Element clusterElement = cluster.getAsElement();
		List<Element> elements = new ArrayList<Element>();
		for (IOGroup ioGroup : result.getIOGroups()) {
			Element element = new Element(elementIDPrefix(clusterElement, SVCECConstants.ioGroupConstant())
					+ StorageIdentification.SEPARATOR + ioGroup.getID());
			element.setParentID(clusterElement.getElementID());
			element.setSuperParentID(clusterElement.getElementID());
			element.setNickname(ioGroup.getName());
			element.setInternalName(ioGroup.getName());
			element.setBaseType(SVCECConstants.ioGroupConstant());
			element.setSpecificType(SVCECConstants.deviceSpecificTypeConstant());
			element.setIsAlive(true);
			elements.add(element);
			ioGroupMap.put(ioGroup.getName(), new SVCIOGroup());
		}
		return elements;
	}

	/**
	 * The volume elements of the cluster (id {@code <device type>:VOLUME:<cluster>:<vdisk id>}),
	 * each under its IO group; their sizes go into the memory map.
	 */
	public List<Element> retrieveVolumeElements(SVCCLIHardwareClient client, SVCMemoryMap memoryMap, SVCCluster cluster,
			Map<String, SVCIOGroup> ioGroupMap) throws PopulationException {
		VDiskQueryResult result = (VDiskQueryResult) client.executeCommand(new VDiskQuery(), VDiskQueryResult.class);
		if (!result.isSuccess()) {
			throw new PopulationException("Volume query failed: " + result.getMessage());
		}
		Element clusterElement = cluster.getAsElement();
		String ioGroupPrefix = elementIDPrefix(clusterElement, SVCECConstants.ioGroupConstant());
		List<Element> elements = new ArrayList<Element>();
		for (VDisk vdisk : result.getVDisks()) {
			Element element = new Element(elementIDPrefix(clusterElement, ECConstants.volumeConstant())
					+ StorageIdentification.SEPARATOR + vdisk.getId());
			element.setParentID(ioGroupMap.containsKey(vdisk.getIoGroupName())
					? ioGroupPrefix + StorageIdentification.SEPARATOR + vdisk.getIoGroupId() : clusterElement.getElementID());
			element.setSuperParentID(clusterElement.getElementID());
			element.setNickname(vdisk.getName());
			// the copy set's volume identification is built from the internal name (its element id)
			element.setInternalName(element.getElementID());
			element.setBaseType(ECConstants.volumeConstant());
			element.setSpecificType(SVCECConstants.deviceSpecificTypeConstant());
			element.setIsAlive(true);
			element.setCapacity(vdisk.getCapacity());
			// the copy set checks read the volume's maker; svc clusters are IBM's
			element.setManufacturer("IBM");
			elements.add(element);
			SVCMemoryMap.putVolumeSize(element.getElementID(), vdisk.getCapacity());
		}
		return elements;
	}
}
