package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.iface.hw.IHwMgr;

/**
 * The calls every storage hardware manager of the server offers, run through the client as its
 * user. A subclass names the manager.
 */
abstract class HardwareMgrImpl implements IHwMgr {
	private final FakeClient client;

	protected HardwareMgrImpl(FakeClient client) {
		this.client = client;
	}

	/**
	 * @return the server's manager, looked up on each call
	 */
	protected abstract IHwMgr getHwMgr();

	@Override
	public ServerMappingResult updateSiteLocationForStorageSystem(final String boxName, final String siteLocationName)
			throws CSMException {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getHwMgr().updateSiteLocationForStorageSystem(boxName, siteLocationName);
			}
		});
	}

	@Override
	public ServerMappingResult refreshStorageSystemConfigSynchronous(final String boxName) throws CSMException {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getHwMgr().refreshStorageSystemConfigSynchronous(boxName);
			}
		});
	}

	@Override
	public GenericPathStateResult queryAllGenericPaths() throws CSMException {
		return client.cmd(new SMAction<GenericPathStateResult>() {
			@Override
			public GenericPathStateResult call() throws CSMException {
				return getHwMgr().queryAllGenericPaths();
			}
		});
	}

	/**
	 * The listener gets the server's device status events through the client.
	 */
	public void addDeviceStatusListener(DeviceStatusListener listener) throws CSMException {
		client.addListener(DeviceBoxBulkEvent.class, null, listener);
	}

	public void removeDeviceStatusListener(DeviceStatusListener listener) throws CSMException {
		client.removeListener(DeviceBoxBulkEvent.class, null, listener);
	}
}
