package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.ess.api.client.zos.ip.ConnectionErrorReason;

import java.util.EnumSet;
import java.util.Set;

/**
 * A connection to a z/OS host (over IP, natively or over FICON) through which the storage
 * systems that the host sees are reached.
 */
public abstract class ZOSConnection extends Connection {

	/** The reasons whose message was already logged since the connection was last established. */
	private final Set<ConnectionErrorReason> postedReasons = EnumSet.noneOf(ConnectionErrorReason.class);

	public ZOSConnection(ConnectionDescriptor descriptor) {
		super(descriptor);
	}

	/**
	 * @return the exception that tells why the connection changed for the given reason, or null
	 *         when the reason is no failure
	 */
	protected abstract ConnectionException buildConnectionException(ConnectionErrorReason reason);

	/**
	 * Logs the message of a failure reason for the user, once for each reason until the connection
	 * is established again.
	 */
	public void logConnectionStatusChanged(ConnectionErrorReason reason) {
		ConnectionException exception = buildConnectionException(reason);
		if (exception == null) {
			return;
		}
		boolean first;
		synchronized (postedReasons) {
			first = postedReasons.add(reason);
		}
		if (first) {
			Log.message(this, "logConnectionStatusChanged", exception.getCmdResult());
		}
	}

	/**
	 * Lets the failure messages be logged again; called when the connection is established.
	 */
	protected void resetMsgPosts() {
		synchronized (postedReasons) {
			postedReasons.clear();
		}
	}

	/**
	 * Translates the status of a connection into the connection state that the server reports for
	 * the storage systems behind it (see ServerConfig).
	 */
	public static int translateServerConnectionStatus(ConnectionStatus status) {
		if (status == null) {
			return -1;
		}
		switch (status) {
			case Connected:
				return 0;
			case Connecting:
			case Uninitialized:
				return 2;
			case Pending:
				return 20;
			case Degraded:
				return 14;
			case Inactive:
				return 13;
			case Unknown:
				return -1;
			default:
				return 1;
		}
	}
}
