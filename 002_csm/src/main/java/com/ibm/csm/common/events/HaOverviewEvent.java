package com.ibm.csm.common.events;

import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.communication.CSMEvent;

import java.util.Map;

/**
 * The HA state of the other management server changed, or the link to it had an error.
 */
public class HaOverviewEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;

	/**
	 * The status text of each HA state number (HAServerInfo.getHaState()), as the alerts and the
	 * GUI name them. States 3 to 5 are the steps of a synchronization.
	 */
	private static final String[] HA_STATUS = {"Disconnected", "Synchronized", "Disconnected Consistent",
		"Synchronization Pending", "Synchronization Pending", "Synchronization Pending", "Disconnected",
		"Unknown", "Connected"};

	private final String localServerHostName;
	private final String localIpAddress;
	private final boolean active;
	private final boolean connError;
	private final HAServerInfo remoteServer;
	private final HAServerInfo oldRemoteServer;

	/**
	 * @param active whether the local server is the active one
	 * @param connError whether the link to the other server had an error
	 * @param remoteServer the other server as it is now
	 * @param oldRemoteServer the other server before the change, or null
	 */
	public HaOverviewEvent(String localServerHostName, String localIpAddress, boolean active, boolean connError,
		HAServerInfo remoteServer, HAServerInfo oldRemoteServer) {
		this.localServerHostName = localServerHostName;
		this.localIpAddress = localIpAddress;
		this.active = active;
		this.connError = connError;
		this.remoteServer = remoteServer;
		this.oldRemoteServer = oldRemoteServer;
	}

	public String getLocalServerHostName() {
		return localServerHostName;
	}

	public String getLocalIpAddress() {
		return localIpAddress;
	}

	public String getRemoteServerHostName() {
		return remoteServer == null ? null : remoteServer.getServerHostName();
	}

	public HAServerInfo getRemoteServer() {
		return remoteServer;
	}

	public boolean isActive() {
		return active;
	}

	public boolean didConnError() {
		return connError;
	}

	/** True when the other server's HA state is not what it was before. */
	public boolean didStatusChange() {
		return remoteServer != null && oldRemoteServer != null
			&& remoteServer.getHaState() != oldRemoteServer.getHaState();
	}

	/** The other server's HA status, e.g. "Synchronized" or "Disconnected". */
	public String getHaStatus() {
		int state = remoteServer == null ? -1 : remoteServer.getHaState();
		return state >= 0 && state < HA_STATUS.length ? HA_STATUS[state] : "Unknown";
	}

	@Override
	public Map<String, Object> buildJSONMap() {
		Map<String, Object> map = super.buildJSONMap();
		map.put("localServerHostName", localServerHostName);
		map.put("remoteServerHostName", getRemoteServerHostName());
		map.put("isActive", active);
		map.put("haStatus", getHaStatus());
		return map;
	}

	@Override
	public String toString() {
		return "HaOverviewEvent[" + localServerHostName + (active ? " active, " : " standby, ")
			+ getRemoteServerHostName() + " " + getHaStatus() + (connError ? ", connection error" : "") + "]";
	}
}
