/*
 * Implements the connection service by wrapping each call to the server's own service in an
 * anonymous SMAction and passing it to client.cmd. The server service is looked up inside call(),
 * so it is fetched only when cmd runs the action. A CSMException thrown by the server reaches the
 * caller unwrapped, because SMAction.run rethrows it as is. The two listener methods do not go
 * through cmd: they register and unregister the listener with the client under the
 * ConnectionStatusEvent class.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionService;
import com.ibm.csm.common.connections.ConnectionStatusEvent;
import com.ibm.csm.common.connections.ConnectionStatusListener;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;

import java.util.Collection;

/**
 * The server's host system connections, called in-process as the client's user; status listeners
 * get the server's connection status events through the client.
 */
final class ClientConnectionService implements ConnectionService {
	/**
	 * Runs every wrapped call and holds the listener registrations; it is set once in the
	 * package-private constructor.
	 */
	private final FakeClient client;

	ClientConnectionService(FakeClient client) {
		this.client = client;
	}

	@Override
	public ConnectionResult add(final ConnectionDescriptor descriptor) throws CSMException {
		// The descriptor is final so the anonymous action can capture it; it is passed to the
		// server unchanged.
		return client.cmd(new SMAction<ConnectionResult>() {
			@Override
			public ConnectionResult call() throws CSMException {
				return CSM.getConnectionService().add(descriptor);
			}
		});
	}

	@Override
	public ConnectionResult get(final ConnectionDescriptor descriptor) throws CSMException {
		return client.cmd(new SMAction<ConnectionResult>() {
			@Override
			public ConnectionResult call() throws CSMException {
				return CSM.getConnectionService().get(descriptor);
			}
		});
	}

	@Override
	public Collection<ConnectionResult> getAll() throws CSMException {
		return client.cmd(new SMAction<Collection<ConnectionResult>>() {
			@Override
			public Collection<ConnectionResult> call() throws CSMException {
				return CSM.getConnectionService().getAll();
			}
		});
	}

	@Override
	public ConnectionResult update(final ConnectionDescriptor descriptor) throws CSMException {
		return client.cmd(new SMAction<ConnectionResult>() {
			@Override
			public ConnectionResult call() throws CSMException {
				return CSM.getConnectionService().update(descriptor);
			}
		});
	}

	@Override
	public ConnectionResult remove(final ConnectionDescriptor descriptor) throws CSMException {
		return client.cmd(new SMAction<ConnectionResult>() {
			@Override
			public ConnectionResult call() throws CSMException {
				return CSM.getConnectionService().remove(descriptor);
			}
		});
	}

	@Override
	public ConnectionResult removeSession(final ConnectionDescriptor descriptor, final String sessionName) throws CSMException {
		// The descriptor and the session name are both passed through unchanged.
		return client.cmd(new SMAction<ConnectionResult>() {
			@Override
			public ConnectionResult call() throws CSMException {
				return CSM.getConnectionService().removeSession(descriptor, sessionName);
			}
		});
	}

	/**
	 * Returns a CheckCmdResult rather than a ConnectionResult; like the other calls, it only
	 * passes on the server's answer.
	 */
	@Override
	public CheckCmdResult checkRemoveSession(final ConnectionDescriptor descriptor, final String sessionName) throws CSMException {
		return client.cmd(new SMAction<CheckCmdResult>() {
			@Override
			public CheckCmdResult call() throws CSMException {
				return CSM.getConnectionService().checkRemoveSession(descriptor, sessionName);
			}
		});
	}

	@Override
	public ConnectionResult getAllZosIdentifiers() throws CSMException {
		return client.cmd(new SMAction<ConnectionResult>() {
			@Override
			public ConnectionResult call() throws CSMException {
				return CSM.getConnectionService().getAllZosIdentifiers();
			}
		});
	}

	@Override
	public void addConnectionStatusListener(ConnectionStatusListener listener) throws CSMException {
		// Registers the listener under the ConnectionStatusEvent class with a null second
		// argument. The removal method passes the same class and null, so the two calls match.
		client.addListener(ConnectionStatusEvent.class, null, listener);
	}

	@Override
	public void removeConnectionStatusListener(ConnectionStatusListener listener) throws CSMException {
		client.removeListener(ConnectionStatusEvent.class, null, listener);
	}
}
