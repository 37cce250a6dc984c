/*
 * Implements the element catalog interface by running each server ECMgr call as an SMAction
 * through client.cmd. The manager is looked up at the time of the call, and every argument passes
 * through untouched. A CSMException from the server comes back unwrapped through SMAction.run.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;

import java.util.Hashtable;

/**
 * The server's element catalog, called in-process as the client's user.
 */
final class ECMgrClientImpl implements ECMgrInterface {
	private final FakeClient client;

	ECMgrClientImpl(FakeClient client) {
		this.client = client;
	}

	@Override
	public ElementCatalogResult getElement(final Hashtable<String, ?> attributes) throws CSMException {
		return client.cmd(new SMAction<ElementCatalogResult>() {
			@Override
			public ElementCatalogResult call() throws CSMException {
				return CSM.getECMgr().getElement(attributes);
			}
		});
	}

	@Override
	public CopySetMatches getCopySetMatches(final String sessionName, final String[] volumes) throws CSMException {
		return client.cmd(new SMAction<CopySetMatches>() {
			@Override
			public CopySetMatches call() throws CSMException {
				return CSM.getECMgr().getCopySetMatches(sessionName, volumes);
			}
		});
	}

	/**
	 * Both arrays go to the server as given; this method does not check that they have the same
	 * length.
	 */
	public ElementCatalogResult setElementProtection(final String[] elementIDs, final boolean[] isProtected) throws CSMException {
		return client.cmd(new SMAction<ElementCatalogResult>() {
			@Override
			public ElementCatalogResult call() throws CSMException {
				return CSM.getECMgr().setElementProtection(elementIDs, isProtected);
			}
		});
	}
}
