package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.XIVMgrInterface;
import com.ibm.csm.server.CSM;
import com.ibm.replication.hw.StorageSystem;

import java.util.Collection;

/**
 * The server's XIV hardware manager, called in-process as the client's user.
 */
final class XIVClientMgrImpl implements XIVMgrInterface {
	private final FakeClient client;

	XIVClientMgrImpl(FakeClient client) {
		this.client = client;
	}

	@Override
	public Collection<StorageSystem> getStorageSystemsWithRemoteInfo() throws CSMException {
		return client.cmd(new SMAction<Collection<StorageSystem>>() {
			@Override
			public Collection<StorageSystem> call() throws CSMException {
				return CSM.getXivHwMgr().getStorageSystemsWithRemoteInfo();
			}
		});
	}
}
