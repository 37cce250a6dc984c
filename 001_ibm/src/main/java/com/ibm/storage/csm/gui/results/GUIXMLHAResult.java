package com.ibm.storage.csm.gui.results;

import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.storage.csm.gui.util.XMLUtils;

/**
 * The high availability status of the management servers, as the health overview and the
 * management servers page show it.
 */
public class GUIXMLHAResult extends GUIXMLResult {
	private static final long serialVersionUID = 1L;

	/** the status text of each HA state number, as the server's HA events name them */
	private static final String[] HA_STATUS = { "Disconnected", "Synchronized", "Disconnected Consistent",
			"Synchronization Pending", "Synchronization Pending", "Synchronization Pending", "Disconnected",
			"Unknown", "Connected" };

	private final boolean localActive;
	private final String haStatus;
	private final String basicXMLData;

	public GUIXMLHAResult(HAStatusResult result) {
		super(result);
		localActive = result.isLocalActive();
		HAServerInfo[] servers = result.getServerInfo();
		haStatus = servers.length == 0 ? "No Standby" : statusOf(servers[0]);
		StringBuilder xml = new StringBuilder();
		for (HAServerInfo server : servers) {
			xml.append(XMLUtils.createOpenTag("server", new String[] { "name", server.getServerHostName(),
					"ipAddress", server.getServerIpAddress(), "role", server.getServerRole(),
					"port", String.valueOf(server.getServerPort()), "status", statusOf(server) }))
					.append(XMLUtils.createCloseTag("server"));
		}
		basicXMLData = xml.toString();
		setXMLData(XMLUtils.createOpenTag("managementservers", new String[] { "localActive",
				String.valueOf(localActive), "status", haStatus }) + basicXMLData
				+ XMLUtils.createCloseTag("managementservers"));
	}

	private static String statusOf(HAServerInfo server) {
		int state = server.getHaState();
		return state >= 0 && state < HA_STATUS.length ? HA_STATUS[state] : "Unknown";
	}

	/**
	 * @return true when the local server is the active one
	 */
	public boolean isLocalActive() {
		return localActive;
	}

	/**
	 * @return the status of the other server ("Synchronized", "Disconnected"...), or "No Standby"
	 *         when there is none
	 */
	public String getHAStatus() {
		return haStatus;
	}

	/**
	 * @return one server element for each other server
	 */
	public String getBasicXMLData() {
		return basicXMLData;
	}
}
