package com.ibm.csm.server.hw.ess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.ess.api.client.ESSAPIClient;

import org.junit.jupiter.api.Test;

class ESSHardwareLayerTest {

	@Test
	void clientConnectionCodesBecomeTheStatesTheStorageSystemsPanelShows() {
		assertEquals("CONNECTED", ServerConfig.getStatus(
				ESSHardwareLayer.convertAPIConnectionCode(ESSAPIClient.CONNECTION_CODE_ESTABLISHED)));
		assertEquals("CONNECTING", ServerConfig.getStatus(
				ESSHardwareLayer.convertAPIConnectionCode(ESSAPIClient.CONNECTION_CODE_ESTABLISHING)));
		assertEquals("CONNECTION_FAILURE", ServerConfig.getStatus(
				ESSHardwareLayer.convertAPIConnectionCode(ESSAPIClient.CONNECTION_CODE_CONNECTION_FAILURE)));
		assertEquals("AUTHENTICATION_FAILURE", ServerConfig.getStatus(ESSHardwareLayer
				.convertAPIConnectionCode(ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_WRONG_PW)));
		assertEquals("CONNECTION_NOT_USED", ServerConfig.getStatus(
				ESSHardwareLayer.convertAPIConnectionCode(ESSAPIClient.CONNECTION_CODE_CONNECTION_NOT_USED)));
		assertEquals("UNKNOWN", ServerConfig.getStatus(
				ESSHardwareLayer.convertAPIConnectionCode(ESSAPIClient.CONNECTION_CODE_UNKNOWN)));
		assertEquals("DISCONNECTED", ServerConfig.getStatus(ESSHardwareLayer.convertAPIConnectionCode(99)));
	}

	@Test
	void zosConnectionStatusesBecomeTheStatesOfTheirStorageSystems() {
		assertEquals("NORMAL", ServerConfig.getState(ZOSConnection.translateServerConnectionStatus(ConnectionStatus.Connected)));
		assertEquals("ERROR", ServerConfig.getState(ZOSConnection.translateServerConnectionStatus(ConnectionStatus.Disconnected)));
		assertEquals("INACTIVE", ServerConfig.getState(ZOSConnection.translateServerConnectionStatus(ConnectionStatus.Inactive)));
		assertEquals("WARNING", ServerConfig.getState(ZOSConnection.translateServerConnectionStatus(ConnectionStatus.Degraded)));
		assertEquals("PENDING", ServerConfig.getState(ZOSConnection.translateServerConnectionStatus(ConnectionStatus.Connecting)));
	}
}
