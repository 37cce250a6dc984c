package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.connections.ConnectionEventListener;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.zos.ZOSConnectionAliasManager;
import com.ibm.csm.server.session.zos.ZOSHostIdentifier;
import com.ibm.ess.api.client.zos.ip.ConnectionErrorReason;
import com.ibm.ess.api.client.zos.ip.ConnectionStatusListener;
import com.ibm.ess.api.client.zos.ip.IStandbyHelper;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.client.zos.ip.ZOSSocketConnectionMonitor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connection object for z/OS using IP
 *
 */
public class ZOSIPConnection extends ZOSConnection implements ConnectionStatusListener, IStandbyHelper {

	/**
	 * Upper bound passed to waitUntilConnected in connect(); configurable under this key, default
	 * 15000.
	 */
	private static final long MAX_WAIT_TIME = CSMConfiguration.get(
			"com.ibm.csm.server.hw.ess.ZOSIPConnection.MAX_WAIT_TIME", 15000L);

	/**
	 * Mutex to synchronized on
	 */
	private final Object connectionMutex = new Object();

	/**
	 * monitor to use.
	 */
	private ZOSSocketConnectionMonitor connectionMonitor;

	private AtomicBoolean isConnectionMonitorActive = new AtomicBoolean(false);

	/**
	 * Creates a ZOS Connection object
	 * 
	 * @param connectionDescriptor
	 */
	public ZOSIPConnection(ConnectionDescriptor connectionDescriptor) {
		super(connectionDescriptor);
	}

	@Override
	public void addEventListener(ConnectionEventListener listener) {
		/*
		 * Required by {@link Connection} but not used.
		 */
	}

	/**
	 * Attempts to connect to a ZOS system through a SocketMonitor. If there's an
	 * existing connection, the method waits until it is connected to.
	 * 
	 * @throws ConnectionException
	 */
	@Override
	public void connect() throws ConnectionException {
		String METHOD = "connect";
		synchronized (connectionMutex) {
			ConnectionDescriptor descriptor = getDescriptor();
			// Need to make a new connectionMonitor with new password, address and user name
			if (connectionMonitor == null) {
				// The monitor captures address, port, user and password only when it is created.
				// Later descriptor changes reach it through setDescriptor.
				String password = new String(descriptor.getAuthentication().getPassword());
				String address = descriptor.getSocketAddress().getHostName();
				connectionMonitor = new ZOSSocketConnectionMonitor(address, descriptor.getSocketAddress().getPort(),
						descriptor.getAuthentication().getUserName(), password, Integer.toString(descriptor.getID()),
						this, this, ZOSHostIdentifier.NON_SYSPLEX_NAME, ZOSHyperswapManager.getInstance());
			}

			// Only a Disconnected or Degraded connection is (re)started. Connected, Connecting and
			// Inactive return without doing anything, so an Inactive connection is not revived
			// here.
			if (getDescriptor().getConnectionStatus() == ConnectionStatus.Disconnected
					|| getDescriptor().getConnectionStatus() == ConnectionStatus.Degraded) {
				ConnectionException ce = null;

				/*
				 * Set our status as connecting
				 */
				setStatus(ConnectionStatus.Connecting, null);

				// Guards against calling start() twice on the same monitor. disconnect() clears
				// the flag along with the monitor, so the next connect() starts the fresh monitor.
				if (isConnectionMonitorActive.compareAndSet(false, true))
					connectionMonitor.start();

				try {
					Log.info(this, METHOD, "ZOS IP Connection, status " + getDescriptor().getConnectionStatus()
							+ " start....." + getHardwareLocation());
					// Blocks while holding connectionMutex, so disconnect() and setDescriptor() on
					// another thread wait up to MAX_WAIT_TIME.
					connectionMonitor.waitUntilConnected(MAX_WAIT_TIME);
					if (!connectionMonitor.isConnected()) {
						// waited but did not become connected
						Log.warning(this, METHOD,
								"ZOS IP Connection waited but did not connect....." + getHardwareLocation());
						ConnectionErrorReason reason = connectionMonitor.getReason();
						ce = buildConnectionException(reason);
						ConnectionStatus status = convertConnectionErrorReason(reason);
						setStatus(status, ce);
						// Reasons such as CONNECTING, CLOSED or PATH_NOT_ACCESSIBLE build no
						// exception. connect() then returns normally with the mapped status, e.g.
						// Degraded, already set.
						if (ce != null)
							throw ce;
					} else {
						/*
						 * Update the descriptor with the sysplex and system
						 */
						if (descriptor instanceof ZOSIPConnectionDescriptor) {
							ZOSIPConnectionDescriptor zosDescriptor = (ZOSIPConnectionDescriptor) descriptor;

							/*
							 * If we have information in the properties file, use it instead of what the
							 * target server returns to us.
							 */
							// Check to see if we can find the sysplex and system name in properties file.
							ZOSHostIdentifier identifier = ZOSConnectionAliasManager
									.getZOSHostIdentifierFromSystemNameAndSysplexName(descriptor.getSocketAddress());

							// A property-file identifier overrides the names the monitor reports
							// from the target.
							if (identifier == null) {
								// Did not contain info in property file.
								zosDescriptor.setSysplexName(connectionMonitor.getSysplexName());
								zosDescriptor.setSystemName(connectionMonitor.getSystemName());
								Log.debug(this, METHOD, "sysplexName = " + connectionMonitor.getSysplexName() + ", systemName = " + connectionMonitor.getSystemName());
							} else {
								// Contained info in property file. Use that instead.
								Log.debug(this, METHOD, "Using property file.  sysplexName = " + identifier.getSysplexName() + ", systemName = " + identifier.getSystemName());
								zosDescriptor.setSysplexName(identifier.getSysplexName());
								zosDescriptor.setSystemName(identifier.getSystemName());
							}

							setStatus(ConnectionStatus.Connected, null);
						}
					}
				} catch (InterruptedException ie) {
					Log.exception(this, METHOD, ie);
					// The interrupt is turned into a ConnectionException, and the status falls
					// back to Disconnected.
					ce = new ConnectionException(getDescriptor(), "IWNR7006E", ie);
					setStatus(ConnectionStatus.Disconnected, ce);
					throw ce;
				}
			}
		}
	}

	@Override
	public void disconnect(boolean wasDisabled) {
		ZOSID zosid = null;
		synchronized (connectionMutex) {
			// Built inside the lock so the ID matches the descriptor current at disconnect time.
			zosid = new ZOSID(Integer.toString(getDescriptor().getID()));
			if (connectionMonitor != null) {
				connectionMonitor.shutdown();
				connectionMonitor = null;
				isConnectionMonitorActive.set(false);
			}

			// wasDisabled picks Inactive over Disconnected. setDescriptor accepts either, but
			// connect() only acts on Disconnected or Degraded.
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
		ConnectionResult cr = new ConnectionResult(descriptor);
		if (descriptor instanceof ZOSIPConnectionDescriptor) {
			ZOSIPConnectionDescriptor zosDescriptor = (ZOSIPConnectionDescriptor) descriptor;

			/*
			 * If we have information in the properties file, use it instead of what the
			 * target server returns to us.
			 */
			// Check to see if we can find the sysplex and system name in properties file.
			ZOSHostIdentifier identifier = ZOSConnectionAliasManager
					.getZOSHostIdentifierFromSystemNameAndSysplexName(descriptor.getSocketAddress());

			if (identifier == null) {
				// Did not contain info in property file.
				ZOSSocketConnectionMonitor monitor = connectionMonitor;
				if (monitor != null) {
					zosDescriptor.setSysplexName(monitor.getSysplexName());
					zosDescriptor.setSystemName(monitor.getSystemName());
					RMLog.log.debug(this, METHOD, "sysplexName = " + monitor.getSysplexName() + ", systemName = " + monitor.getSystemName());
				}
			} else {
				// Contained info in property file. Use that instead.
				RMLog.log.debug(this, METHOD, "Using property file.  sysplexName = " + identifier.getSysplexName() + ", systemName = " + identifier.getSystemName());
				zosDescriptor.setSysplexName(identifier.getSysplexName());
				zosDescriptor.setSystemName(identifier.getSystemName());
			}
		}
		cr.setAssociatedSessions(Collections.<String>emptyList());
		return cr;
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
	 * This connection carries no packets; both send variants always throw.
	 */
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
		if (newDescriptor == null)
			throw new IllegalArgumentException("connectionDescriptor cannot be null");

		synchronized (connectionMutex) {
			// The descriptor may be replaced only while the connection is Disconnected or
			// Inactive.
			if ((getStatus() != ConnectionStatus.Disconnected) && (getStatus() != ConnectionStatus.Inactive))
				throw new IllegalStateException("Must be in the disconnected state to change the descriptor");

			// A descriptor that is not a ZOSIPConnectionDescriptor fails this cast with
			// ClassCastException.
			super.setDescriptor((ZOSIPConnectionDescriptor) newDescriptor);

			String password = new String(getDescriptor().getAuthentication().getPassword());
			String address = getDescriptor().getSocketAddress().getHostName();
			// A surviving monitor is updated in place rather than recreated, so its started state
			// is kept.
			if (connectionMonitor != null) {
				connectionMonitor.updateConnectionInfo(address, getDescriptor().getSocketAddress().getPort(),
						getDescriptor().getAuthentication().getUserName(), password);
			}
		}

	}

	@Override
	public List<String> getSessions() throws ConnectionException {
		/*
		 * not possible.
		 */
		return Collections.<String>emptyList();
	}

	@Override
	public void removeSession(String sessionName) throws ConnectionException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Create an appropriate exception based on the error reason.
	 * 
	 * @param reason
	 * @return The exception to be thrown.
	 */
	@Override
	protected ConnectionException buildConnectionException(ConnectionErrorReason reason) {
		String hostnameAndPort;
		// The same mutex is already held when connect() calls this; Java monitors are reentrant,
		// so this does not deadlock.
		synchronized (connectionMutex) {
			hostnameAndPort = getDescriptor().getConnectionHostnameRepresentation();
		}
		// A null reason throws NullPointerException from the switch. Reasons that are in progress,
		// closed, or path-related return null, so the caller throws nothing.
		switch (reason) {
		case CONNECTED:
			return null;
		case UPDATING:
		case CONNECTING:
		case RECONNECTING:
			return null;
		case UNKNOWN_HOST:
			return new ConnectionException("IWNR7021E", hostnameAndPort);
		case CONNECTION_FAILED:
			return new ConnectionException("IWNR7043E", hostnameAndPort);
		case IO_WRITE_EXCEPTION:
			return new ConnectionException("IWNR7011E", hostnameAndPort);
		case IO_READ_EXCEPTION:
			return new ConnectionException("IWNR7008E", hostnameAndPort);
		case SDM_RACF_ERROR:
			return new ConnectionException("IWNR7036E");
		case SDM_DUPLICATE_INSTANCE:
			return new ConnectionException("IWNR7037E");
		case AUTHENTICATION_ERROR:
		case PASSPHRASE_UNSUPPORTED:
			return new ConnectionException("IWNR7038E", hostnameAndPort);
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

	/**
	 * Must stay consistent with buildConnectionException. For example, UNKNOWN_HOST gives
	 * Disconnected plus an exception, while CLOSED gives Disconnected with no exception.
	 */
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
		synchronized (connectionMutex) {
			Log.info(this, METHOD, getDescriptor().getConnectionHostnameRepresentation() + " " + reason.toString());
		}
		// Names are refreshed only on CONNECTED here; the path-state reasons only change the
		// status.
		if (reason == ConnectionErrorReason.CONNECTED) {
			resetMsgPosts();

			/*
			 * Update the descriptor with the sysplex and system
			 */
			ConnectionDescriptor descriptor = getDescriptor();
			if (descriptor instanceof ZOSIPConnectionDescriptor) {
				ZOSIPConnectionDescriptor zosDescriptor = (ZOSIPConnectionDescriptor) descriptor;

				/*
				 * If we have information in the properties file, use it instead of what the
				 * target server returns to us.
				 */
				// Check to see if we can find the sysplex and system name in properties file.
				ZOSHostIdentifier identifier = ZOSConnectionAliasManager
						.getZOSHostIdentifierFromSystemNameAndSysplexName(descriptor.getSocketAddress());

				if (identifier == null) {
					// Did not contain info in property file.
					ZOSSocketConnectionMonitor monitor = connectionMonitor;
					if (monitor != null) {
						zosDescriptor.setSysplexName(monitor.getSysplexName());
						zosDescriptor.setSystemName(monitor.getSystemName());
						RMLog.log.debug(this, METHOD, "sysplexName = " + monitor.getSysplexName() + ", systemName = " + monitor.getSystemName());
					}
				} else {
					// Contained info in property file. Use that instead.
					RMLog.log.debug(this, METHOD, "Using property file.  sysplexName = " + identifier.getSysplexName() + ", systemName = " + identifier.getSystemName());
					zosDescriptor.setSysplexName(identifier.getSysplexName());
					zosDescriptor.setSystemName(identifier.getSystemName());
				}
			}
		}
		// Status and exception both come from the same reason. PATH_NOT_ACCESSIBLE, for example,
		// yields Degraded with a null exception.
		super.setStatus(convertConnectionErrorReason(reason), buildConnectionException(reason));
	}

	@Override
	public ServerMappingResult removeStorageFromConnection() {
		// Without a monitor, i.e. before connect() or after disconnect(), no removal is requested
		// and an empty result is returned.
		ZOSSocketConnectionMonitor monitor = connectionMonitor;
		if (monitor != null) {
			ServerMappingResult res = CSM.getEssHwMgr()
					.removeZOSConnection("ZOS:" + monitor.getID().getRepresentation());
			// Any result except one keyed IWNH1204E is passed through; that key is replaced by an
			// empty result.
			if (!"IWNH1204E".equals(res.getMsgKey())) {
				return res;
			}
		}
		return new ServerMappingResult();
	}

	@Override
	public String getHardwareLocation() {
		// Header, colon, descriptor ID; for example, ID 7 gives the header followed by ":7".
		return ZOSID.ZOS_IP_HEADER + ":" + getDescriptor().getID();
	}

	@Override
	public boolean isServerStandby() {
		// This server is treated as standby whenever the HA manager is not active.
		return !CSM.getHaManager().isActive();
	}
}
