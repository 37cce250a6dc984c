package com.ibm.storage.csm.system;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.results.GUIXMLHAResult;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;

/**
 * The high availability status of the management servers, asked of the server's HA manager over
 * the GUI's default connection.
 */
public final class HAStatusHandler {
	/** the HA manager's answer when HA is not licensed */
	static final String HA_NOT_LICENSED = "IWNR3070E";

	private static final Logger log = LoggerFactory.getLogger("ServletLogger", HAStatusHandler.class);
	private static volatile boolean haLicenseEnabled = false;

	private HAStatusHandler() {
	}

	/**
	 * Asks the server whether HA is licensed; isHALicsenseEnabled then tells.
	 */
	public static void checkForHALicense() {
		HAStatusResult result = queryHAStatus();
		haLicenseEnabled = result != null && !HA_NOT_LICENSED.equals(result.getMsgKey());
	}

	public static boolean isHALicsenseEnabled() {
		return haLicenseEnabled;
	}

	/**
	 * @return the current HA status; when the server cannot be asked, an error result naming the
	 *         local server active with no standby
	 */
	public static GUIXMLHAResult getHAStatus() {
		HAStatusResult result = queryHAStatus();
		if (result == null) {
			result = new HAStatusResult("IWNG9998E", new String[0], true, null, 0);
		}
		return new GUIXMLHAResult(result);
	}

	public static boolean isLocalServerStandby() {
		return !getHAStatus().isLocalActive();
	}

	/**
	 * @return the host name of the other server of the HA pair, or "" when there is none
	 */
	public static String getRemoteServerName() {
		HAStatusResult result = queryHAStatus();
		if (result == null || result.getServerInfo().length == 0) {
			return "";
		}
		HAServerInfo server = result.getServerInfo()[0];
		return server.getServerHostName();
	}

	/**
	 * Asks the server whether an HA command may run now.
	 */
	public static GUIXMLResult haCheckCommand(String commandName, ClientProcessor client) {
		try {
			CheckCmdResult result = client.cmd().getHAMgr().checkCommand(commandName);
			return new GUIXMLResult(result);
		}
		catch (Exception e) {
			log.error("haCheckCommand", e.getMessage(), e);
			return new GUIXMLResult("IWNG9998E", null);
		}
	}

	private static HAStatusResult queryHAStatus() {
		try {
			InternalClient client = ConnectionFactory.getClient(null);
			return client == null ? null : client.getHAMgr().getHAStatus();
		}
		catch (Exception e) {
			log.error("queryHAStatus", e.getMessage(), e);
			return null;
		}
	}
}
