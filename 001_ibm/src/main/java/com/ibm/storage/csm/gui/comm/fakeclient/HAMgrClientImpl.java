/*
 * Implements the HA manager interface by forwarding each operation to the server's own HA manager
 * inside a command handed to the shared FakeClient. Every command method builds an anonymous
 * SMAction. Its call() looks up the manager through CSM.getHaManager(), invokes the same-named
 * method with the captured arguments, and the method returns whatever client.cmd yields. The only
 * state is the FakeClient given at construction. Listener registration skips the command path and
 * goes straight to that client's listener registry, keyed by HaOverviewEvent.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.communication.HAOverviewListener;
import com.ibm.csm.common.events.HaOverviewEvent;
import com.ibm.csm.common.iface.HAMgrInterface;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.csm.server.CSM;

/**
 * This class is used as a fake client for connecting to CSM Server.
 */
final class HAMgrClientImpl implements HAMgrInterface {
	/**
	 * Shared connection through which every command and listener change is routed; set once in the
	 * constructor and never replaced.
	 */
	private final FakeClient client;

    /**
     * Resolved each time call() runs rather than cached, so a command reaches whatever HA manager
     * CSM returns at that moment; getService() returns the same interface this class implements.
     */
    protected HAMgrInterface getService() {
        return CSM.getHaManager();
    }

	public HAMgrClientImpl(FakeClient rmconn) {
		super();

		client = rmconn;
	}

	@Override
	public CmdResult setServerAsStandby(final String activeServer,
			final String haPort) throws CSMClientException {

		// Delegates to the three-argument overload with calledFromActive false, so
		// setServerAsStandby("hostA", "9561") becomes one client.cmd call whose action runs
		// getService().setServerAsStandby("hostA", "9561", false).
		return setServerAsStandby(activeServer, haPort, false);
	}

	@Override
	public CmdResult setServerAsStandby(final String activeServer, final String haPort, final boolean calledFromActive) throws CSMClientException {
		// The parameters are final because the anonymous action captures them; nothing touches the
		// manager here, since the work sits in call() and its result comes back through
		// client.cmd.
		return client.cmd(new SMAction<CmdResult> () {
			@Override
            public CmdResult call() throws CSMException {
				return getService().setServerAsStandby(activeServer, haPort, calledFromActive);
		}});
	}

	@Override
	public CmdResult setServerAsStandby(final String targetStandby)
			throws CSMClientException {
		return client.cmd(new SMAction<CmdResult> () {
			@Override
            public CmdResult call() throws CSMException {
				return getService().setServerAsStandby(targetStandby);
		}});

	}

	@Override
	public CmdResult setStandbyServer(final String standbyServer,
			final String standbyUsername, final String standbyPassword)
			throws CSMClientException {
		return client.cmd(new SMAction<CmdResult> () {
			@Override
            public CmdResult call() throws CSMException {
				return getService().setStandbyServer(standbyServer,
						standbyUsername, standbyPassword);
		}});
	}

	@Override
	public CmdResult setStandbyServer(final String standbyServer,
			final String standbyUsername, final String standbyPassword,
			final String standbyPort) throws CSMClientException {
		return client.cmd(new SMAction<CmdResult> () {
			@Override
            public CmdResult call() throws CSMException {
				return getService().setStandbyServer(standbyServer,
						standbyUsername, standbyPassword,
						standbyPort);
		}});
	}

	@Override
	public CmdResult removeHaServer(final HAServerInfo haServer)
			throws CSMClientException {
		return client.cmd(new SMAction<CmdResult> () {
			@Override
            public CmdResult call() throws CSMException {
				return getService().removeHaServer(haServer);
		}});
	}

	@Override
	public RMCmdResult reconnect() throws CSMClientException {
		return client.cmd(new SMAction<RMCmdResult> () {
			@Override
            public RMCmdResult call() throws CSMException {
				return getService().reconnect();
		}});
	}

	@Override
	public CmdResult haTakeover() throws CSMClientException {
		return client.cmd(new SMAction<CmdResult> () {
			@Override
            public CmdResult call() throws CSMException {
				return getService().haTakeover();
		}});
	}

	@Override
	public HAStatusResult getHAStatus() throws CSMClientException {
		return client.cmd(new SMAction<HAStatusResult>() {
			@Override
            public HAStatusResult call() throws CSMException {
				return getService().getHAStatus();
			}
		});
	   }

    @Override
    public CheckCmdResult checkCommand(final String haCommand) throws CSMClientException {
        return client.cmd(new SMAction<CheckCmdResult>() {
            @Override
            public CheckCmdResult call() throws CSMException {
                return getService().checkCommand(haCommand);
            }
        });
    }

    @Override
    public void addHaOverviewListener(HAOverviewListener listener) throws CSMClientException {
        // Registers directly with the client instead of through a command; the removal method
        // below passes the same event class and the same null middle argument.
        client.addListener(HaOverviewEvent.class, null, listener);
    }

    public void removeHaOverviewListener(HAOverviewListener listener) throws CSMClientException {
        client.removeListener(HaOverviewEvent.class, null, listener);
    }

}
