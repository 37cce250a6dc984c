package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.connections.ConnectionEventListener;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.zos.ZOSConnectionAliasManager;
import com.ibm.csm.server.session.zos.ZOSHostIdentifier;
import com.ibm.ess.api.client.zos.ZOSInitRoutine;
import com.ibm.ess.api.client.zos.ip.ConnectionErrorReason;
import com.ibm.ess.api.client.zos.ip.ConnectionStatusListener;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.client.zos.ip.ZOSNativeConnectionMonitor;

import java.util.Collections;
import java.util.List;

/**
 * Connection object for z/OS using native connections
 * 
 */
public class ZOSNativeConnection extends ZOSConnection implements ConnectionStatusListener {

	/**
	 * Mutex to synchronized on
	 */
	private final Object connectionMutex = new Object();

	/**
	 * monitor to use.
	 */
	private volatile ZOSNativeConnectionMonitor connectionMonitor = null;

	/**
	 * Creates a ZOS Connection object
	 * 
	 * @param connectionDescriptor
	 */
	public ZOSNativeConnection(ConnectionDescriptor connectionDescriptor) {
		super(connectionDescriptor);
		// The monitor exists from construction, so the first connect() takes the restart path. It
		// is null only after disconnect().
		connectionMonitor = new ZOSNativeConnectionMonitor(this, ZOSHostIdentifier.NON_SYSPLEX_NAME,
				ZOSHyperswapManager.getInstance());
	}

	@Override
	public void addEventListener(ConnectionEventListener listener) {
		/*
		 * Required by {@link Connection} but not used.
		 */
	}

	/**
	 * Attempts to connect to a ZOS system through a native connection monitor. If
	 * there's an existing connection that is not connected, it will reconnect.
	 * 
	 * @throws ConnectionException
	 */
	@Override
	public void connect() throws ConnectionException {
		String METHOD = "connect";
		synchronized (connectionMutex) {
			// Reached only after disconnect(); a fresh monitor is built and connected.
			if (connectionMonitor == null) {
				connectionMonitor = new ZOSNativeConnectionMonitor(this, ZOSHostIdentifier.NON_SYSPLEX_NAME,
						ZOSHyperswapManager.getInstance());
				connectionMonitor.connect();
			} else {
				// An already connected monitor only reasserts Connected status. The sysplex and
				// system names are not refreshed on this path.
				if (connectionMonitor.isConnected()) {
					/*
					 * Already connected.
					 */
					RMLog.log.warning(this, METHOD, "Called connect when already connected");
					setStatus(ConnectionStatus.Connected, null);
					return;
				}
				RMLog.log.debug(this, METHOD,
						"Restarting Connection.  Previous connection code was: " + ZOSInitRoutine.getReturnCode());
				// The same monitor object is shut down and reconnected rather than replaced.
				connectionMonitor.shutdown();
				connectionMonitor.connect();
			}
			// If the monitor still is not connected, connect() returns without throwing and
			// without setting a status.
			if (connectionMonitor.isConnected()) {
				/*
				 * Update the descriptor with the sysplex and system
				 */

				ConnectionDescriptor descriptor = getDescriptor();
				if (descriptor instanceof ZOSNativeConnectionDescriptor) {
					ZOSNativeConnectionDescriptor zosDescriptor = (ZOSNativeConnectionDescriptor) descriptor;

					/*
					 * If we have information in the properties file, use it instead of what the
					 * target server returns to us.
					 */
					// Check to see if we can find the sysplex and system name in properties file.
					ZOSHostIdentifier identifier = ZOSConnectionAliasManager
							.getZOSHostIdentifierFromSystemNameAndSysplexName(descriptor.getSocketAddress());

					if (identifier == null) {
						// Did not contain info in property file.
						if (connectionMonitor != null) {
							zosDescriptor.setSysplexName(connectionMonitor.getSysplexName());
							zosDescriptor.setSystemName(connectionMonitor.getSystemName());
							RMLog.log.debug(this, METHOD,
									"sysplexName = " + connectionMonitor.getSysplexName() + ", systemName = "
											+ connectionMonitor.getSystemName());
						}
					} else {
						// Contained info in property file. Use that instead.
						RMLog.log.debug(this, METHOD,
								"Using property file.  sysplexName = " + identifier.getSysplexName()
										+ ", systemName = " + identifier.getSystemName());
						zosDescriptor.setSysplexName(identifier.getSysplexName());
						zosDescriptor.setSystemName(identifier.getSystemName());
					}
				}
			}
		}
	}

	@Override
	public void disconnect(boolean wasDisabled) {
		ZOSID zosid = null;
		synchronized (connectionMutex) {

			// Uses the descriptor ID even though the hardware location of this connection is the
			// fixed "ZOS:NATIVE".
			zosid = new ZOSID(Integer.toString(getDescriptor().getID()));
			if (connectionMonitor != null) {
				connectionMonitor.shutdown();
				connectionMonitor = null;
			}

			if (wasDisabled) {
				setStatus(ConnectionStatus.Inactive, null);
			} else {
				setStatus(ConnectionStatus.Disconnected, null);
			}
		}
		// Runs after connectionMutex is released, with the ID captured above.
		ZOSHyperswapManager.getInstance().shutdownHyperSwapHandler(zosid);
	}

	@Override
	public ConnectionResult getConnectionInfo() {
		String METHOD = "getConnectionInfo";
		ConnectionDescriptor descriptor = getDescriptor();
		ConnectionResult result = new ConnectionResult(descriptor);
		if (descriptor instanceof ZOSNativeConnectionDescriptor) {
			ZOSNativeConnectionDescriptor zosDescriptor = (ZOSNativeConnectionDescriptor) descriptor;

			/*
			 * If we have information in the properties file, use it instead of what the
			 * target server returns to us.
			 */
			// Check to see if we can find the sysplex and system name in properties file.
			ZOSHostIdentifier identifier = ZOSConnectionAliasManager
					.getZOSHostIdentifierFromSystemNameAndSysplexName(descriptor.getSocketAddress());

			if (identifier == null) {
				// Did not contain info in property file.
				ZOSNativeConnectionMonitor monitor = connectionMonitor;
				if (monitor != null) {
					zosDescriptor.setSysplexName(monitor.getSysplexName());
					zosDescriptor.setSystemName(monitor.getSystemName());
					RMLog.log.debug(this, METHOD, "sysplexName = " + monitor.getSysplexName()
							+ ", systemName = " + monitor.getSystemName());
				}
			} else {
				// Contained info in property file. Use that instead.
				RMLog.log.debug(this, METHOD, "Using property file.  sysplexName = " + identifier.getSysplexName()
						+ ", systemName = " + identifier.getSystemName());
				zosDescriptor.setSysplexName(identifier.getSysplexName());
				zosDescriptor.setSystemName(identifier.getSystemName());
			}
		}
		result.setAssociatedSessions(Collections.<String>emptyList());
		return result;
	}

	@Override
	public List<String> getSessions() throws ConnectionException {
		/*
		 * not possible.
		 */
		return Collections.<String>emptyList();
	}

	@Override
	public boolean heartbeat() throws ConnectionException {
		/*
		 * doesn't do a heartbeat.
		 */
		return false;
	}

	@Override
	public void removeEventListener(ConnectionEventListener listener) {
		/*
		 * not used.
		 */
	}

	/**
	 * Silently ignored, whereas send and sendAndForget throw UnsupportedOperationException.
	 */
	@Override
	public void removeSession(String sessionName) throws ConnectionException {
		/*
		 * not possible.
		 */
	}

	@Override
	public Packet send(Packet packet) throws ConnectionException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void sendAndForget(Packet packet) throws ConnectionException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDescriptor(ConnectionDescriptor newDescriptor) {
		if (newDescriptor == null) {
			throw new IllegalArgumentException("connectionDescriptor cannot be null");
		}
		synchronized (connectionMutex) {
			if ((getStatus() != ConnectionStatus.Disconnected) && (getStatus() != ConnectionStatus.Inactive)) {
				throw new IllegalStateException("Must be in the disconnected state to change the descriptor");
			}
			// A descriptor that is not a ZOSNativeConnectionDescriptor fails this cast. No monitor
			// update follows, because the native monitor takes no address or credentials.
			super.setDescriptor((ZOSNativeConnectionDescriptor) newDescriptor);
		}
	}

	/**
	 * Create an appropriate exception based on the error reason.
	 * 
	 * @param reason
	 * @return The exception to be thrown.
	 */
	@Override
	protected ConnectionException buildConnectionException(ConnectionErrorReason reason) {
		// Every connection of this type reports the same identifier in its messages, matching
		// getHardwareLocation.
		String hostIdentifier = "ZOS:NATIVE";
		switch (reason) {
		case CONNECTED:
			return null;
		case UPDATING:
		case CONNECTING:
		case RECONNECTING:
			return null;
		case UNKNOWN_HOST:
			return new ConnectionException("IWNR7021E", hostIdentifier);
		case CONNECTION_FAILED:
			return new ConnectionException("IWNR7043E", hostIdentifier);
		case IO_WRITE_EXCEPTION:
			return new ConnectionException("IWNR7011E", hostIdentifier);
		case IO_READ_EXCEPTION:
			return new ConnectionException("IWNR7008E", hostIdentifier);
		case SDM_RACF_ERROR:
			return new ConnectionException("IWNR7036E");
		case SDM_DUPLICATE_INSTANCE:
			return new ConnectionException("IWNR7037E");
		case AUTHENTICATION_ERROR:
		case PASSPHRASE_UNSUPPORTED:
			return new ConnectionException("IWNR7038E", hostIdentifier);
		case CLOSED:
			return null;
		case PATH_NOW_ACCESSIBLE:
			// We still may be OK.
			return null;
		case PATH_NOT_ACCESSIBLE:
			// We haven't had an error, but it's set to a different state.
			return null;
		default:
			/*
			 * This case is not acceptable.
			 */
			return new ConnectionException("IWNR7099E");
		}
	}

	private ConnectionStatus convertConnectionErrorReason(ConnectionErrorReason reason) {
		switch (reason) {
		case CONNECTED:
		case PATH_NOW_ACCESSIBLE:
			return ConnectionStatus.Connected;
		case UPDATING:
		case CONNECTING:
		case RECONNECTING:
			return ConnectionStatus.Connecting;
		case PATH_NOT_ACCESSIBLE:
			return ConnectionStatus.Degraded;
		default:
			// All other statuses are considered disconnected.
			return ConnectionStatus.Disconnected;
		}
	}

	@Override
	public void connectionStatusChanged(ConnectionErrorReason reason) {
		String METHOD = "connectionStatusChanged";
		Log.info(this, METHOD, reason.toString());
		// Names are refreshed on CONNECTED and on both path-state reasons, which map to Connected
		// and Degraded respectively.
		if ((reason == ConnectionErrorReason.CONNECTED) || (reason == ConnectionErrorReason.PATH_NOW_ACCESSIBLE)
				|| (reason == ConnectionErrorReason.PATH_NOT_ACCESSIBLE)) {
			resetMsgPosts();

			/*
			 * Update the descriptor with the sysplex and system
			 */
			ConnectionDescriptor descriptor = getDescriptor();
			if (descriptor instanceof ZOSNativeConnectionDescriptor) {
				ZOSNativeConnectionDescriptor zosDescriptor = (ZOSNativeConnectionDescriptor) descriptor;

				/*
				 * If we have information in the properties file, use it instead of what the
				 * target server returns to us.
				 */
				// Check to see if we can find the sysplex and system name in properties file.
				ZOSHostIdentifier identifier = ZOSConnectionAliasManager
						.getZOSHostIdentifierFromSystemNameAndSysplexName(descriptor.getSocketAddress());

				if (identifier == null) {
					// Did not contain info in property file.
					ZOSNativeConnectionMonitor monitor = connectionMonitor;
					if (monitor != null) {
						zosDescriptor.setSysplexName(monitor.getSysplexName());
						zosDescriptor.setSystemName(monitor.getSystemName());
						RMLog.log.debug(this, METHOD, "sysplexName = " + monitor.getSysplexName()
								+ ", systemName = " + monitor.getSystemName());
					}
				} else {
					// Contained info in property file. Use that instead.
					RMLog.log.debug(this, METHOD, "Using property file.  sysplexName = " + identifier.getSysplexName()
							+ ", systemName = " + identifier.getSystemName());
					zosDescriptor.setSysplexName(identifier.getSysplexName());
					zosDescriptor.setSystemName(identifier.getSystemName());
				}
			}
		}
		// Status and exception come from the same reason. For example, IO_READ_EXCEPTION gives
		// Disconnected plus an exception.
		super.setStatus(convertConnectionErrorReason(reason), buildConnectionException(reason));
	}

	@Override
	public ServerMappingResult removeStorageFromConnection() {
		// Called even when no monitor exists; the key is the fixed native location. An IWNH1204E
		// result is replaced by an empty one.
		ServerMappingResult res = CSM.getEssHwMgr().removeZOSConnection("ZOS:NATIVE");
		if (!"IWNH1204E".equals(res.getMsgKey())) {
			return res;
		}
		return new ServerMappingResult();
	}

	@Override
	public String getHardwareLocation() {
		return "ZOS:NATIVE";
	}

}
