package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.HAStorageSystemConnInfo;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A connection of the server to storage systems (directly, through an HMC or through a z/OS host)
 * as the hardware discovery found it: the server's configuration of the connection and the storage
 * systems it reaches.
 */
public abstract class HWConnection {
	public static final String CONNECTION_TAG = "HWConnection";
	protected final Logger log = LoggerFactory.getLogger("ServletLogger", getClass());
	private static final String newline = System.getProperty("line.separator");

	protected ServerConfig config;
	protected final List<StorageSystem> storageSystems;

	protected HWConnection(ServerConfig config, List<StorageSystem> storageSystems) {
		this.config = config;
		this.storageSystems = new ArrayList<StorageSystem>(storageSystems);
	}

	/**
	 * @return the kind of connection the page shows: ESS, HMC, SVC, XIV or ZOS
	 */
	public abstract String getType();

	/**
	 * @return the key the hardware manager keeps the connection under
	 */
	public String getName() {
		return HWManager.getConnectionNameFromConfig(config);
	}

	/**
	 * @return the location the server keeps the connection's mapping under
	 */
	public String getServerLocation() {
		return config.getServerConfigName();
	}

	public ServerConfig getServerConfig() {
		return config;
	}

	public void replaceServerConfig(ServerConfig newConfig) {
		config = newConfig;
	}

	/**
	 * @return NORMAL, WARNING, ERROR, INACTIVE, PENDING or UNKNOWN
	 */
	public String getState() {
		return ServerConfig.getState(config.getServerState());
	}

	/**
	 * @return CONNECTED, DISCONNECTED, ... as the server reports it
	 */
	public String getStatus() {
		return ServerConfig.getStatus(config.getServerState());
	}

	/**
	 * @return the connections the high availability partner has to the storage systems
	 */
	public HAStorageSystemConnInfo[] getRemoteStorageSystemConnections() {
		return config.getHAInformation();
	}

	public StorageSystem[] getStorageSystems() {
		synchronized (storageSystems) {
			return storageSystems.toArray(new StorageSystem[storageSystems.size()]);
		}
	}

	public void removeStorageSystem(StorageSystem storageSystem) {
		synchronized (storageSystems) {
			storageSystems.remove(storageSystem);
		}
	}

	/**
	 * @return the state of the connection to the named storage system; a direct connection has
	 *         one state for all
	 */
	public String getStorageSystemState(String storageSystemName) {
		return getState();
	}

	protected String[] getAttributes() {
		return new String[] { "name", getName(), "type", getType(), "state", getState(), "status", getStatus(),
				"deviceName", config.getDeviceName() };
	}

	public String getOverviewAsXML() {
		StringBuilder xml = new StringBuilder();
		xml.append(XMLUtils.createOpenTag(CONNECTION_TAG, getAttributes()));
		for (StorageSystem storageSystem : getStorageSystems()) {
			xml.append(storageSystem.getSummaryAsXML());
		}
		xml.append(XMLUtils.createCloseTag(CONNECTION_TAG));
		return xml.toString();
	}

	/**
	 * The overview with the partner server's connections.
	 */
	public String getDetailsAsXML(Locale locale) {
		StringBuilder xml = new StringBuilder();
		xml.append(XMLUtils.createOpenTag(CONNECTION_TAG, getAttributes()));
		for (HAStorageSystemConnInfo info : getRemoteStorageSystemConnections()) {
			xml.append(XMLUtils.createOpenTag("RemoteConnection", new String[] { "state", ServerConfig.getState(info.getState()),
					"status", ServerConfig.getStatus(info.getState()) }));
			xml.append(XMLUtils.createCloseTag("RemoteConnection"));
		}
		for (StorageSystem storageSystem : getStorageSystems()) {
			xml.append(storageSystem.getSummaryAsXML());
		}
		xml.append(XMLUtils.createCloseTag(CONNECTION_TAG));
		return xml.toString();
	}

	/**
	 * @return the connection as the details of the named storage system show it
	 */
	public String getStorageSystemConnectionXML(String storageSystemName) {
		return XMLUtils.createOpenTag("Connection", new String[] { "name", getName(), "type", getType(), "state",
				getStorageSystemState(storageSystemName), "status", getStatus() }) + XMLUtils.createCloseTag("Connection");
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		text.append("Connection: ").append(getName()).append(" (").append(getType()).append(") ").append(getState()).append(newline);
		for (StorageSystem storageSystem : getStorageSystems()) {
			text.append("\t").append(storageSystem.getName()).append(newline);
		}
		return text.toString();
	}
}
