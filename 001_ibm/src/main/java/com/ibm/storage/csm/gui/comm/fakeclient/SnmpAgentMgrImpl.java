/*
 * Implements the SNMP manager interface by running each server call, looked up through
 * CSM.getSnmpAgent() when it runs, as an SMAction through client.cmd. Arguments pass through
 * unchanged, and a CSMException comes back unwrapped through SMAction.run.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SnmpAgentMgrInterface;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SNMPManagersResult;
import com.ibm.csm.server.CSM;

/**
 * The server's SNMP alert settings, called in-process as the client's user.
 */
final class SnmpAgentMgrImpl implements SnmpAgentMgrInterface {
	private final FakeClient client;

	SnmpAgentMgrImpl(FakeClient client) {
		this.client = client;
	}

	@Override
	public SNMPManagersResult getSNMPManagers() throws CSMException {
		return client.cmd(new SMAction<SNMPManagersResult>() {
			@Override
			public SNMPManagersResult call() throws CSMException {
				return CSM.getSnmpAgent().getSNMPManagers();
			}
		});
	}

	/**
	 * The hostname and port go to the server as given; no range check of the port happens here.
	 */
	public RMCmdResult addSNMPManager(final String hostname, final int port) throws CSMException {
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return CSM.getSnmpAgent().addSNMPManager(hostname, port);
			}
		});
	}

	/**
	 * Removes by hostname alone; no port is passed.
	 */
	public RMCmdResult deleteSNMPManager(final String hostname) throws CSMException {
		return client.cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return CSM.getSnmpAgent().deleteSNMPManager(hostname);
			}
		});
	}
}
