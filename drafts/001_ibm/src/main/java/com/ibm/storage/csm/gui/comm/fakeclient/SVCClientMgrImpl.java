package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCServerConfigResults;
import com.ibm.csm.common.iface.SVCMgrInterface;
import com.ibm.csm.server.CSM;

/**
 * The server's SVC hardware manager, called in-process as the client's user.
 */
final class SVCClientMgrImpl implements SVCMgrInterface {
	private final FakeClient client;

	SVCClientMgrImpl(FakeClient client) {
		this.client = client;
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

	@Override
	public SVCServerConfigResults queryHardwareMapping() {
		return client.cmd(new SMAction<SVCServerConfigResults>() {
			@Override
			public SVCServerConfigResults call() {
				return CSM.getSvcHwMgr().queryHardwareMapping();
			}
		});
	}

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
