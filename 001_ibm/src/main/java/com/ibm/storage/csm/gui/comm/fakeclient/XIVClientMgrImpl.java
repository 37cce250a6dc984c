/*
 * The XIV hardware manager. The calls shared by all hardware managers are inherited from
 * HardwareMgrImpl, which is fed CSM.getXivHwMgr() through getHwMgr. The XIV-specific calls below
 * each wrap the same lookup in an SMAction run by client.cmd, so a CSMException comes back
 * unwrapped.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.iface.XIVMgrInterface;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.csm.server.CSM;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.conn.Connection;

import java.util.Collection;

/**
 * The server's XIV hardware manager, called in-process as the client's user.
 */
final class XIVClientMgrImpl extends HardwareMgrImpl implements XIVMgrInterface {
	/**
	 * Kept separately, because the superclass field holding the same client is private.
	 */
	private final FakeClient client;

	XIVClientMgrImpl(FakeClient client) {
		super(client);
		this.client = client;
	}

	/**
	 * Used by every inherited call, so the server's XIV manager is looked up on each call.
	 */
	@Override
	protected IHwMgr getHwMgr() {
		return CSM.getXivHwMgr();
	}

	@Override
	public ServerMappingResult addHardwareMapping(final Connection connection) throws CSMException {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return CSM.getXivHwMgr().addHardwareMapping(connection);
			}
		});
	}

	@Override
	public ServerMappingResult updateHardwareMapping(final Connection connection) throws CSMException {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return CSM.getXivHwMgr().updateHardwareMapping(connection);
			}
		});
	}

	@Override
	public ServerMappingResult removeStorageSystem(final String boxName) throws CSMException {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return CSM.getXivHwMgr().removeStorageSystem(boxName);
			}
		});
	}

	/**
	 * Returns whatever collection the server's manager gives back; nothing is copied or filtered
	 * in this method.
	 */
	@Override
	public Collection<StorageSystem> getStorageSystems() throws CSMException {
		return client.cmd(new SMAction<Collection<StorageSystem>>() {
			@Override
			public Collection<StorageSystem> call() throws CSMException {
				return CSM.getXivHwMgr().getStorageSystems();
			}
		});
	}

	/**
	 * The same query as getStorageSystems, but it asks the server for the variant that includes
	 * remote information.
	 */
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
