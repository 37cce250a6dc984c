/*
 * The SVC hardware manager. The calls shared by all hardware managers come from HardwareMgrImpl,
 * which asks getHwMgr for the server manager; this class answers with CSM.getSvcHwMgr(). It adds
 * the SVC mapping and path calls, each wrapped in an SMAction and run through client.cmd.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCServerConfigResults;
import com.ibm.csm.common.iface.SVCMgrInterface;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.csm.server.CSM;

/**
 * The server's SVC hardware manager, called in-process as the client's user.
 */
final class SVCClientMgrImpl extends HardwareMgrImpl implements SVCMgrInterface {
	/**
	 * A separate reference to the client, because HardwareMgrImpl keeps its own field private.
	 */
	private final FakeClient client;

	SVCClientMgrImpl(FakeClient client) {
		super(client);
		this.client = client;
	}

	/**
	 * HardwareMgrImpl calls this on each inherited call, so the server's SVC manager is fetched
	 * anew each time.
	 */
	@Override
	protected IHwMgr getHwMgr() {
		return CSM.getSvcHwMgr();
	}

	/**
	 * The action's call() declares no CSMException here, so this method declares none either.
	 */
	public ServerMappingResult addHardwareMapping(final String[] deviceParms) {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() {
				return CSM.getSvcHwMgr().addHardwareMapping(deviceParms);
			}
		});
	}

	public ServerMappingResult updateHardwareMapping(final String[] deviceParms) {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() {
				return CSM.getSvcHwMgr().updateHardwareMapping(deviceParms);
			}
		});
	}

	public ServerMappingResult removeHardwareMapping(final String serverLocation) {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() {
				return CSM.getSvcHwMgr().removeHardwareMapping(serverLocation);
			}
		});
	}

	/**
	 * Unlike the mapping calls, this one declares CSMException, which reaches the caller unwrapped
	 * through SMAction.run.
	 */
	public ServerMappingResult removeStorageSystem(final String boxName) throws CSMException {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return CSM.getSvcHwMgr().removeStorageSystem(boxName);
			}
		});
	}

	@Override
	public SVCPathQueryResult queryPaths(final SVCPathIdentification[] thePaths) {
		return client.cmd(new SMAction<SVCPathQueryResult>() {
			@Override
			public SVCPathQueryResult call() {
				return CSM.getSvcHwMgr().queryPaths(thePaths);
			}
		});
	}

	/**
	 * Calls the server's own no-argument form; it does not delegate to the boolean overload below.
	 */
	@Override
	public SVCServerConfigResults queryHardwareMapping() {
		return client.cmd(new SMAction<SVCServerConfigResults>() {
			@Override
			public SVCServerConfigResults call() {
				return CSM.getSvcHwMgr().queryHardwareMapping();
			}
		});
	}

	/**
	 * The queryHaInfo flag is passed on unchanged.
	 */
	@Override
	public SVCServerConfigResults queryHardwareMapping(final boolean queryHaInfo) {
		return client.cmd(new SMAction<SVCServerConfigResults>() {
			@Override
			public SVCServerConfigResults call() {
				return CSM.getSvcHwMgr().queryHardwareMapping(queryHaInfo);
			}
		});
	}
}
