/*
 * The GUI's handle on the server. It has two ways to log on, by user name and password or by a
 * token, and each returns an AuthenticationResult. Its other methods are getters that hand back
 * the connection service and the interfaces of the server's managers.
 */
package com.ibm.csm.client;

import com.ibm.csm.common.connections.ConnectionService;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.iface.HAMgrInterface;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.iface.PSTCopierMgrInterface;
import com.ibm.csm.common.iface.SVCMgrInterface;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.iface.SnmpAgentMgrInterface;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.iface.TopologyManagerInterface;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.iface.XIVMgrInterface;
import com.ibm.csm.common.results.AuthenticationResult;

/**
 * The GUI's client of the server: the server's managers, called as the client's user.
 */
public interface InternalClient {
	/**
	 * Logs on with a user name and password; can end in a CSMClientException instead of a result.
	 */
	AuthenticationResult authenticateUser(String username, String password) throws CSMClientException;

	/**
	 * Logs on with a token alone, with no user name or password.
	 */
	AuthenticationResult authenticateUser(String token) throws CSMClientException;

	SessionMgrInterface getSessionMgr();

	ConnectionService getConnectionService();

	ECMgrInterface getECMgr();

	ESSMgrInterface getESSMgr();

	PSTCopierMgrInterface getPSTCopierMgr();

	SVCMgrInterface getSVCMgr();

	SnmpAgentMgrInterface getSnmpMgr();

	UserMgrInterface getUserMgr();

	XIVMgrInterface getXIVMgr();

	EmailManagerInterface getEmailMgr();

	HAMgrInterface getHAMgr();

	SystemMgrInterface getSystemMgr();

	TopologyManagerInterface getTopologyMgr();
}
