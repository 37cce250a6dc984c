/*
 * Checks how a StorageSystem in the GUI hardware model turns its connections into state and status
 * strings. A direct ESS connection alone gives NORMAL, adding an HMC connection whose entry for
 * the box carries cluster state 1 lowers this to WARNING, and no connections give UNKNOWN. For an
 * XIV system the remote state comes from the partner-server status of each module connection and
 * is read again on every call.
 */
package com.ibm.storage.csm.gui.hw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.hw.base.ess.ESSServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcEssServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.base.xiv.XIVServerConfig;
import com.ibm.replication.hw.conn.Connection;

import java.net.PasswordAuthentication;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class StorageSystemConnectionsTest {
	/**
	 * Every config in the file shares this box identifier, so the HMC entry and the direct config
	 * point at the same system.
	 */
	private static final String BOX = "DS8000:BOX:2107.75ABCD1";

	/**
	 * Builds an HMC connection, attached to system, that lists the box with the given state for
	 * both of its clusters.
	 */
	private static HMCConnection hmcReaching(StorageSystem system, int clusterState) {
		HmcEssServerConfig behind = new HmcEssServerConfig("hmc1", "2107.75ABCD1", BOX, clusterState, clusterState, null, false,
				false, false, false);
		HmcServerConfig hmc = new HmcServerConfig("hmc1", "10.0.0.9", null, "admin", 0, 0, null, new HmcEssServerConfig[] { behind });
		return new HMCConnection(hmc, Collections.singletonList(system));
	}

	@Test
	void aSystemReachedDirectlyAndBehindAnHmcFoldsTheHmcStateOfThatSystem() {
		// The type argument comes from BOX through getStorageSystemType, and getType confirms it
		// resolves to DS8000.
		ESSStorageSystem ds8k = new ESSStorageSystem(BOX, null, ESSStorageSystem.getStorageSystemType(BOX), "IBM");
		ESSServerConfig direct = new ESSServerConfig("2107.75ABCD1", BOX, "10.0.0.1", 2433, "admin", 0, "10.0.0.2", 2433, "admin",
				0, null);
		ds8k.addConnection(new ESSDirectConnection(direct, Collections.<StorageSystem> singletonList(ds8k)));
		assertEquals("DS8000", ds8k.getType());
		// With only the direct connection, whose config states are 0, the system is NORMAL.
		assertEquals(StorageSystem.NORMAL, ds8k.getStateString());

		// the HMC itself is connected, but it does not reach this system
		ds8k.addConnection(hmcReaching(ds8k, 1));
		// The HMC entry reports cluster state 1 for this box, and folding it in with the direct
		// connection makes the state WARNING and the status DEGRADED_STATUS.
		assertEquals(StorageSystem.WARNING, ds8k.getStateString());
		assertEquals(StorageSystem.DEGRADED_STATUS, ds8k.getStatusString());
		// The direct connection stays first and is named by the direct config's two addresses
		// joined with a slash.
		assertEquals("10.0.0.1/10.0.0.2", ds8k.getConnections()[0].getName());
	}

	@Test
	void aSystemWithoutConnectionsIsNeitherNormalNorConnected() {
		StorageSystem xiv = new StorageSystem("XIV:BOX:7820002", null, "XIV", "IBM");
		// With no connections, both the state and the status take their UNKNOWN values.
		assertEquals(StorageSystem.UNKNOWN, xiv.getStateString());
		assertEquals(StorageSystem.UNKNOWN_STATUS, xiv.getStatusString());
	}

	@Test
	void theRemoteStateOfAnXivSystemComesFromThePartnersModuleConnections() {
		com.ibm.replication.hw.conn.XIVDirectConnection up = new com.ibm.replication.hw.conn.XIVDirectConnection("10.0.0.3",
				new PasswordAuthentication("admin", "x".toCharArray()));
		com.ibm.replication.hw.conn.XIVDirectConnection down = new com.ibm.replication.hw.conn.XIVDirectConnection("10.0.0.4",
				new PasswordAuthentication("admin", "x".toCharArray()));
		StorageSystem xiv = new StorageSystem("XIV:BOX:7820001", null, "XIV", "IBM");
		// The config holds the two module connections up and down, and the test changes their
		// fields afterwards to drive getRemoteState.
		XIVDirectConnection connection = new XIVDirectConnection(new XIVServerConfig("7820001", "xiv1", null, new Connection[] { up,
				down }), Collections.singletonList(xiv));
		xiv.addConnection(connection);
		// no partner server: nothing known
		assertEquals(StorageSystem.UNKNOWN, xiv.getRemoteState());

		up.setIsServerInHA(true);
		down.setIsServerInHA(true);
		up.setRemoteConnectionStatus(ConnectionStatus.Connected);
		down.setRemoteConnectionStatus(ConnectionStatus.Disconnected);
		// With both modules in HA, one Connected and one Disconnected partner status give WARNING,
		// and both Connected give NORMAL.
		assertEquals(StorageSystem.WARNING, xiv.getRemoteState());
		down.setRemoteConnectionStatus(ConnectionStatus.Connected);
		assertEquals(StorageSystem.NORMAL, xiv.getRemoteState());
		// The connection takes its name from the config's first argument, 7820001, not from the
		// second, xiv1.
		assertEquals("7820001", connection.getName());
	}
}
