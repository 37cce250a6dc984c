package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.client.CommandInformation;
import com.ibm.ess.api.client.ZOSCCWResult;
import com.ibm.ess.api.client.ZOSResultsProcessor;
import com.ibm.ess.api.client.ZOSSocketCommunicationHandler;
import com.ibm.ess.api.client.ZOSStatusMonitor;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.util.PropertyReaderUtils;
import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSDiscoveryHelper;
import com.ibm.ess.api.client.zos.events.ZOSEventManager;
import com.ibm.ess.api.tools.Logger;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple class to monitor the socket connection, handling reconnections and
 * other issues.
 *
 */
public class ZOSSocketConnectionMonitor extends Thread implements IZOSConnectionMonitor
{
	private static final AtomicInteger threadCount = new AtomicInteger(0);

	private boolean USE_ENCRYPTION = true;

	private ZOSSocketConnection connection = null;

	// A lock that can be used to control access to the connectionInfo.
	private final Object connectionInfoLock = new Object();

	// Information about the connection.
	private volatile ConnectionInfo connectionInfo;

	private AtomicBoolean isShutdown = new AtomicBoolean(false);

	private long RECONNECT_WAIT_TIME = 2 * 60 * 1000L; // 2 Minutes

	private long MAX_STANDBY_RECONNECT_WAIT_TIME = 20 * 60 * 1000L; // 20 Minutes

	private long ERROR_WAIT_TIME = 2 * 60 * 1000L; // 2 Minutes

	private long POLL_TIME = 1000L; // 1 Second

	private long MAX_WAIT_TIME = 20 * 60 * 1000L; // 20 Minutes

	private long SUS_MAX_WAIT_TIME = 60 * 1000L; // 1 Minute

	private long INITIALIZE_WAIT_TIME = 30 * 1000L; // 30 Seconds

	private long STANDBY_DELAY_WAIT_TIME = 5 * 1000L; // 5 Seconds

	private volatile ZOSDiscoveryHelper zosDiscoveryHelper = null;

	private final IZOSCCWPipeWrapper ccwPipeWrapper;

	private final List<ZOSSocketCommunicationHandler> zosSocketCommunicationHandlers = new LinkedList<ZOSSocketCommunicationHandler>();

	/**
	 * Hashtable, so single get and put calls are synchronized, but compound actions and iteration
	 * need outside locking.
	 */
	private final Map<Integer, CommandInformation> zosOutstandingCommandIds = new Hashtable<Integer, CommandInformation>();

	private final ConnectionStatusListener listener; // Status connection listener for this instance.

	private boolean pathConnected = true; // Flag for path connection state

	private final ZOSResultsProcessor zosResultsProcessor;

	private final ZOSStatusMonitor zosStatusMonitor;

	private final ZOSID zosid;

	private final Map<Integer, ZOSCCWResult> commandResultsMap = new Hashtable<Integer, ZOSCCWResult>();

	private final ZOSEventManager zosEventManager;

	private final IStandbyHelper standbyHelper;

	private long standbyWaitTime = 0;

	private boolean wasStandby = false;

	private final String NON_SYSPLEX_NAME;

	private IZOSHyperswapManager hyperswapManager;

	/**
	 * Default constructor to create the new ZOSSocketConnectionMonitor class.
	 * <p>
	 * This monitor class is used to ensure that connections are not lost to the
	 * zos server. In the case the connection is lost, the monitor will try to
	 * reconnect.
	 * <p>
	 * Thsi class requires a callback listener to supply certain functionality
	 * for the listener. This listener will be called when the following occurs
	 * <li>A connection is made to the port and the listener is notified that the
	 * listener can read.</li> <li>A connection to the variable disconnects,
	 * which will cause the connection to try and reconnect.</li>
	 * 
	 * @param hostname
	 *            The host name of the server to connect.
	 * @param port
	 *            The port of the server that the clienf wants to connect.
	 * @param username
	 *            The user name associated with the host/port session
	 * @param password
	 *            The password associated with the host/port session.
	 * @param listener
	 *            The Status connection listener for this instance.
	 */
	public ZOSSocketConnectionMonitor(String hostname, int port, String username, String password, String uniqueName, final ConnectionStatusListener listener, final IStandbyHelper standbyHelper,
			final String NON_SYSPLEX_NAME, IZOSHyperswapManager hyperswapManager)
	{
		// The shared counter gives each monitor thread a distinct name, starting at 0.
		super("ZOSSocketConnectionMonitor-" + threadCount.getAndIncrement());
		this.hyperswapManager = hyperswapManager;
		this.NON_SYSPLEX_NAME = NON_SYSPLEX_NAME;
		synchronized (connectionInfoLock)
		{
			connectionInfo = new ConnectionInfo(hostname, port, username, password);
		}

		this.standbyHelper = standbyHelper;
		Properties props = PropertyReaderUtils.getProperty("zosclient.properties");

		RECONNECT_WAIT_TIME = PropertyReaderUtils.getProp(props, "com.ibm.ess.api.client.zos.ip.ZOSSocketConnectionMonitor.RECONNECT_WAIT_TIME", RECONNECT_WAIT_TIME);

		MAX_STANDBY_RECONNECT_WAIT_TIME = PropertyReaderUtils.getProp(props,
				"com.ibm.ess.api.client.zos.ip.ZOSSocketConnectionMonitor.MAX_STANDBY_RECONNECT_WAIT_TIME",
				MAX_STANDBY_RECONNECT_WAIT_TIME);
		// Seeded after RECONNECT_WAIT_TIME has been read from the properties, so the first standby
		// wait uses the configured value.
		standbyWaitTime = RECONNECT_WAIT_TIME;

		ERROR_WAIT_TIME = PropertyReaderUtils.getProp(props, "com.ibm.ess.api.client.zos.ip.ZOSSocketConnectionMonitor.ERROR_WAIT_TIME", ERROR_WAIT_TIME);
		POLL_TIME = PropertyReaderUtils.getProp(props, "com.ibm.ess.api.client.zos.ip.ZOSSocketConnectionMonitor.POLL_TIME", POLL_TIME);
		USE_ENCRYPTION = PropertyReaderUtils.getProp(props, "com.ibm.ess.api.client.zos.ip.ZOSSocketConnectionMonitor.ENCRYPTION", USE_ENCRYPTION);

		// Clamped to at least 1 ms, so a zero or negative configured value is never passed on to
		// the connection.
		MAX_WAIT_TIME = Math.max(1,
				PropertyReaderUtils.getProp(props, "com.ibm.ess.api.client.zos.ip.ZOSSocketConnectionMonitor.MAX_WAIT_TIME", MAX_WAIT_TIME));

		SUS_MAX_WAIT_TIME = Math.max(1,
				PropertyReaderUtils.getProp(props, "com.ibm.ess.api.client.zos.ip.ZOSSocketConnectionMonitor.SUS_MAX_WAIT_TIME", SUS_MAX_WAIT_TIME));

		INITIALIZE_WAIT_TIME = Math.max(1,
				PropertyReaderUtils.getProp(props, "com.ibm.ess.api.client.zos.ip.ZOSSocketConnectionMonitor.INITIALIZE_WAIT_TIME", INITIALIZE_WAIT_TIME));

		STANDBY_DELAY_WAIT_TIME = PropertyReaderUtils.getProp(props, "com.ibm.ess.api.client.zos.ip.ZOSSocketConnectionMonitor.STANDBY_DELAY_WAIT_TIME",
				STANDBY_DELAY_WAIT_TIME);

		this.listener = listener;

		ccwPipeWrapper = new ZOSIPCCWPipeWrapper(this);
		zosid = new ZOSID(uniqueName);

		// Registers this instance under uniqueName during construction. shutdown removes it again
		// using the same name through zosid.
		ZOSConnectionManager.addUniqueNameConnection(uniqueName, this);

		zosResultsProcessor = new ZOSResultsProcessor(zosid);

		zosStatusMonitor = new ZOSStatusMonitor(zosResultsProcessor, zosid);

		// The status monitor thread starts here, in the constructor, before run() is ever called.
		startStatusMonitor();

		zosEventManager = new ZOSEventManager(ccwPipeWrapper, false);
	}

	protected void startStatusMonitor()
	{
		zosStatusMonitor.start();
	}

	/**
	 * Method that will be invoked to start up a thread to monitor the
	 * connection goings on.
	 * <p>
	 * The loop will be
	 * <li>Establish a connection to the backing host
	 * <li>Notify the change handler to begin reading on the connection
	 * <li>Once the remote host disconnects, wait and then reconnect
	 * <p>
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run()
	{
		final String METHOD = "run";

		if (standbyHelper.isServerStandby())
		{
			Logger.debug(this, METHOD, "Delaying startup since standby");
			try
			{
				// When the server is standby, the first connect is delayed by
				// STANDBY_DELAY_WAIT_TIME. An interrupt only cuts the delay short.
				Thread.sleep(STANDBY_DELAY_WAIT_TIME);
			}
			catch (InterruptedException ie)
			{
				Logger.exception(this, METHOD, ie);
			}
		}

		boolean hasTriedOnce;

		synchronized (connectionInfoLock)
		{
			Logger.info(this, METHOD, "Starting connection to: " + connectionInfo.hostname + " on port: " + connectionInfo.port);
			// The initial value is false and will be set to true the first time through the loop.
			hasTriedOnce = false;
		}

		while (!isShutdown.get())
		{
			boolean connected = false;
			try
			{
				ConnectionInfo localInfo = null;
				synchronized (connectionInfoLock)
				{
					Logger.info(this, METHOD, "Connecting to: " + connectionInfo.hostname + " on port: " + connectionInfo.port + ", encryption:" + USE_ENCRYPTION);

					connection = new ZOSSocketConnection(connectionInfo.hostname, connectionInfo.port, connectionInfo.username, connectionInfo.password, listener, USE_ENCRYPTION,
							MAX_WAIT_TIME, SUS_MAX_WAIT_TIME, INITIALIZE_WAIT_TIME, this);

					// Keeps the info this attempt used, so the disconnect log names the host
					// actually connected even if updateConnectionInfo swaps connectionInfo
					// meanwhile.
					localInfo = connectionInfo;
				}

				/* Retry unless property is set to false and this is not the first time. */
				if (!isRetryConnect() && hasTriedOnce)
				{
					synchronized (connectionInfoLock)
					{
						Logger.warn(this, METHOD, "Not retrying connection: + " + connectionInfo.hostname + ":" + connectionInfo.port);
					}
				}
				else
				{
					/* Attempt the connection. */
					connected = connection.connect();
				}

				// Wakes threads blocked in waitUntilConnected. The notify must happen while
				// holding this object's monitor, the same one they wait on.
				synchronized (this)
				{
					if (connected)
					{
						notifyAll();
					}
				}

				/* Once connected, register the handlers for events. */
				if (connected)
				{
					// Copies the handlers into a set so registerForEvents runs without holding the
					// list lock, and each handler registers once even if added twice.
					Set<ZOSSocketCommunicationHandler> handlers = new HashSet<ZOSSocketCommunicationHandler>();
					synchronized (zosSocketCommunicationHandlers)
					{
						for (ZOSSocketCommunicationHandler handler : zosSocketCommunicationHandlers)
						{
							handlers.add(handler);
						}
					}

					for (ZOSSocketCommunicationHandler handler : handlers)
					{
						handler.registerForEvents();
					}

					/* Now after everything is started up, ping the sessions
					 * for their states.
					 */
					hyperswapManager.pingAllSessions();
				}

				// Now that we have connected, we need to just wait until this connection drops before
				// we attempt to reconnect.
				while (!isShutdown.get() && connection.isConnected())
				{
					try
					{
						Thread.sleep(POLL_TIME);
					}
					catch (InterruptedException ie)
					{
						Logger.exception(this, METHOD, ie);
						// The interrupt is logged and the flag stays cleared, so later sleeps
						// still wait their full time.
					}
				}

				if (isShutdown.get())
				{
					// If we are shutting down, don't do anything.
					break;
				}

				// After a drop the loop sleeps getWaitTime() here and then ERROR_WAIT_TIME below.
				// With the defaults a reconnect starts about 4 minutes after the disconnect is
				// seen.
				try
				{
					long waitTime = getWaitTime();
					Thread.sleep(waitTime);
				}
				catch (InterruptedException ie)
				{
					Logger.exception(this, METHOD, ie);
					Thread.currentThread().interrupt();
				}

				Logger.info(this, METHOD, "No longer connected to: " + localInfo.hostname + " on port: " + localInfo.port);

				if (isShutdown.get())
				{
					// If we are shutting down, don't do anything.
					break;
				}

				// RECONNECTING is passed only when this pass had connected. A failed attempt
				// closes with no reason.
				if (connected)
				{
					// If this is a reconnect, pass in the reason for the disconnect
					connection.close(ConnectionErrorReason.RECONNECTING);
				}
				else
				{
					connection.close(null);
				}

				/* Notify the hyperswap manager of the disconnect. */
				hyperswapManager.iosDisconnect(zosid);

				/* When we are reconnecting, we need to clean out the zosEventManager reqistrations. */
				zosEventManager.reset();
			}
			catch (Throwable t)
			{
				// There was an error with the socket connection to this host. We will try and reconnect after a short time.
				Logger.exception(this, METHOD, t);
				try
				{
					if (connected)
					{
						// If this is a reconnect, pass in the reason for the disconnect
						connection.close(ConnectionErrorReason.RECONNECTING);
					}
					else
					{
						connection.close(null);
					}
				}
				catch (Exception e)
				{
					// If we have an exception closing, we simply want to log and move on.
					Logger.exception(this, METHOD, e);
				}
			}

			if (!isShutdown.get())
			{
				try
				{
					// Also applies after a failed or skipped attempt, so a host that refuses
					// connections is retried at most every ERROR_WAIT_TIME plus the reconnect
					// wait.
					Thread.sleep(ERROR_WAIT_TIME);
				}
				catch (InterruptedException ie)
				{
					Logger.exception(this, METHOD, ie);
					Thread.currentThread().interrupt();
				}
			}

			hasTriedOnce = true;
		}

		// Releases the last connection created by the loop once shutdown has been requested.
		if (isShutdown.get() && connection != null)
		{
			connection.shutdown();
		}

		synchronized (connectionInfoLock)
		{
			Logger.debug(this, METHOD, "Shutdown connection to: " + connectionInfo.hostname + " on port: " + connectionInfo.port);
		}
	}

	private long getWaitTime()
	{
		// Not standby: the fixed RECONNECT_WAIT_TIME is used and standbyWaitTime is left as is.
		if (standbyHelper.isServerStandby())
		{
			if (wasStandby)
			{
				// Each further standby disconnect doubles the wait, capped at
				// MAX_STANDBY_RECONNECT_WAIT_TIME. With the defaults this gives 2, 4, 8, 16, 20,
				// 20 minutes.
				standbyWaitTime = Math.min(MAX_STANDBY_RECONNECT_WAIT_TIME, standbyWaitTime * 2);
			}
			else
			{
				wasStandby = true;
				// On the first standby disconnect the wait starts from RECONNECT_WAIT_TIME, still
				// capped by the standby maximum.
				standbyWaitTime = Math.min(MAX_STANDBY_RECONNECT_WAIT_TIME, RECONNECT_WAIT_TIME);
			}
			return standbyWaitTime;
		}
		else
		{
			return RECONNECT_WAIT_TIME;
		}
	}

	public void stopThreads()
	{
		final String METHOD = "stopThreads";
		synchronized (connectionInfoLock)
		{
			Logger.debug(this, METHOD, "Shutting down connection to: " + connectionInfo.hostname + " on port: " + connectionInfo.port);
		}

		zosResultsProcessor.stopThread();
		zosStatusMonitor.stopThread();
		zosEventManager.shutdown();

		// Each join is bounded, so shutdown blocks for at most about 6 seconds even if a helper
		// thread doesn't stop.
		final long MAX_SHUTDOWN_TIME = 2000L;
		try
		{
			zosResultsProcessor.join(MAX_SHUTDOWN_TIME);
		}
		catch (InterruptedException e)
		{
			Logger.exception(this, METHOD, e);
		}

		try
		{
			zosStatusMonitor.join(MAX_SHUTDOWN_TIME);
		}
		catch (InterruptedException e)
		{
			Logger.exception(this, METHOD, e);
		}
		
		try
		{
			zosEventManager.join(MAX_SHUTDOWN_TIME);
		}
		catch (InterruptedException e)
		{
			Logger.exception(this, METHOD, e);
		}
	}

	/**
	 * Allows the ccw client to shutdown all threads for this connection
	 */
	@Override
	public void shutdown()
	{
		// Helper threads are stopped before the flag is set. The run loop then exits within one
		// POLL_TIME or at the end of its current sleep, and waiters in waitUntilConnected are
		// released by the notifyAll.
		stopThreads();
		ZOSConnectionManager.removeHostnameConnection(zosid.getUniqueName());

		synchronized (this)
		{
			// Set while holding this object's monitor so a waiter cannot miss the notification
			// between its check and its wait.
			isShutdown.set(true);
			notifyAll();
		}
	}

	/**
	 * Method to get the current connection of this thread.
	 * 
	 * @return The current IP Connection being monitored
	 */
	public ZOSSocketConnection getConnection()
	{
		synchronized (connectionInfoLock)
		{
			return connection;
		}
	}

	/**
	 * Method that will cause the invoking thread to wait until the connection
	 * to the zos host is ready to bne consumed. Basically, this method will
	 * cause the invoking thread to go into a wait state until the connection
	 * is established, the monitor is shut down or the maximum wait time has
	 * elapsed.
	 * 
	 * @param maxWaitTime
	 *            The time in milliseconds that was allowed to wait for the
	 *            connection to be established.
	 * @throws InterruptedException
	 *             An interrupt occurred from an external system during the wait
	 *             period.
	 */
	public void waitUntilConnected(long maxWaitTime) throws InterruptedException
	{
		long endTime = System.currentTimeMillis() + maxWaitTime;
		synchronized (this)
		{
			// Waits on this object's monitor until the connection is up, the monitor is shut down,
			// or the deadline passes. The remaining time is recomputed after every wake-up, so
			// spurious or unrelated notifyAll calls don't extend the total wait. A maxWaitTime of
			// zero or less returns at once without waiting.
			for (long waitTime = endTime - System.currentTimeMillis(); (!isShutdown.get() && (null == connection || !connection.isConnected())) && waitTime > 0; waitTime = endTime
					- System.currentTimeMillis())
			{
				wait(waitTime);
			}
		}
	}

	/**
	 * Synchronized getter method to ensure that the same zos discovery helper
	 * is returned to all consumers of this class.
	 * 
	 * @return The zos discovery helper that is supplied for this connection.
	 */
	@Override
	public synchronized ZOSDiscoveryHelper getZOSDiscoveryHelper()
	{
		// Created lazily under this object's monitor, so all callers get the same helper instance.
		if (zosDiscoveryHelper == null)
		{
			zosDiscoveryHelper = new ZOSDiscoveryHelper(ccwPipeWrapper, zosid);
		}

		return zosDiscoveryHelper;
	}

	/**
	 * Method that will return the IZOSCCWPipeWrapper that can be used for
	 * communicating with the zos host using this IP class.
	 * 
	 * @return The CCW Pipe wrapper that can be used to send and receive CCW
	 *         messages to the connected zos host.
	 */
	@Override
	public IZOSCCWPipeWrapper getCCWPipeWrapper()
	{
		// The wrapper instance is created in the constructor.
		return ccwPipeWrapper;
	}

	/**
	 * Update the connection information for this instance. If a connection is
	 * currently active then the existing connection will be closed and the
	 * connection monitor will start up a new connection with the updated
	 * credentials.
	 * 
	 * @param hostname
	 *            The host name to connect to.
	 * @param port
	 *            The port to connect to on the remote host.
	 * @param userName
	 *            The user name to authenticate to the server.
	 * @param password
	 *            The password to authenticate to the server.
	 */
	public void updateConnectionInfo(String hostname, int port, String userName, String password)
	{

		synchronized (connectionInfoLock)
		{
			// Replaced as a whole object, so host, port and credentials always change together for
			// readers.
			connectionInfo = new ConnectionInfo(hostname, port, userName, password);
		}

		// Close the connection. This will cause the connection monitor to retry
		// the connection.
		boolean closed = false;
		// Closing with UPDATING makes the run loop see the drop and reconnect with the new info.
		// That happens only after its usual reconnect and error waits, not at once.
		if (connection != null)
		{
			connection.close(ConnectionErrorReason.UPDATING);
			closed = true;
		}

		synchronized (this)
		{
			if (closed)
			{
				notifyAll();
			}
		}
	}

	/**
	 * Immutable holder. Changes are made by building a new instance, never by editing fields.
	 */
	private static class ConnectionInfo
	{

		private final String hostname;
		private final int port;
		private final String username;
		private final String password;

		private ConnectionInfo(String hostname, int port, String username, String password)
		{
			this.hostname = hostname;
			this.port = port;
			this.username = username;
			this.password = password;
		}
	}

	@Override
	public void addCluster(ZOSSocketCommunicationHandler zosSocketCommunicationHandler)
	{
		synchronized (zosSocketCommunicationHandlers)
		{
			zosSocketCommunicationHandlers.add(zosSocketCommunicationHandler);
			Logger.info(this, "addCluster", "New Size = " + zosSocketCommunicationHandlers.size());
		}
	}

	@Override
	public void removeCluster(ZOSSocketCommunicationHandler zosSocketCommunicationHandler)
	{
		synchronized (zosSocketCommunicationHandlers)
		{
			zosSocketCommunicationHandlers.remove(zosSocketCommunicationHandler);
		}
	}

	/**
	 * Returns true if the list of ZOSSocketCommunicationHandlers is empty.
	 * 
	 * @return True if no handlers have been added.
	 */
	@Override
	public boolean isClusterListEmpty()
	{
		synchronized (zosSocketCommunicationHandlers)
		{
			return zosSocketCommunicationHandlers.isEmpty();
		}
	}

	/**
	 * Returns the zosSocketCommunicationHandlers that have been added to this
	 * connection monitor.
	 * 
	 * @return The list of socket communication handlers.
	 */
	@Override
	public Collection<ZOSSocketCommunicationHandler> getClusters()
	{
		// Returns the live list, not a copy. The lock covers only the return, so callers iterating
		// it must synchronize on the list themselves.
		synchronized (zosSocketCommunicationHandlers)
		{
			return zosSocketCommunicationHandlers;
		}
	}

	/**
	 * Method used to purge all the map of iscdk CKD command sent to this
	 * server.
	 */
	@Override
	public void purgeIsCkdMaps()
	{
		Logger.entry("ZOSSocketCommunicationHandler", "purgeIsCkdMaps", "entry");
		synchronized (zosSocketCommunicationHandlers)
		{
			Iterator<ZOSSocketCommunicationHandler> itr = zosSocketCommunicationHandlers.iterator();
			while (itr.hasNext())
			{
				ZOSSocketCommunicationHandler handler = itr.next();
				handler.clearIsCkdMap();
			}
		}
	}

	/**
	 * Returns the map of command results.
	 * 
	 * @return The command results map.
	 */
	@Override
	public Map<Integer, ZOSCCWResult> getCommandResultsMap()
	{
		return commandResultsMap;
	}

	@Override
	public Map<Integer, CommandInformation> getZOSOutstandingCommandIds()
	{
		return zosOutstandingCommandIds;
	}

	/**
	 * Returns true if this instance is connected to a ZOS host.
	 * 
	 * @return True if connected to a ZOS host.
	 */
	@Override
	public boolean isConnected()
	{
		synchronized (connectionInfoLock)
		{
			if (connection != null)
			{
				return connection.isConnected();
			}
			else
			{
				return false; // not even "connecting", there is nothing there yet
			}
		}
	}

	/**
	 * Returns the ID associated with this instance
	 * 
	 * @return ZOSID
	 */
	@Override
	public ZOSID getID()
	{
		return zosid;
	}

	/**
	 * Returns the event manager associated with a given connection monitor.
	 * 
	 * @return The event manager.
	 */
	@Override
	public ZOSEventManager getEventManager()
	{
		return zosEventManager;
	}

	/**
	 * Return the reason described from the current connection.
	 * 
	 * @return The reason, or CONNECTING if there is no connection yet.
	 */
	public ConnectionErrorReason getReason()
	{
		synchronized (connectionInfoLock)
		{
			if (connection != null)
			{
				return connection.getReason();
			}
		}
		// Reached only when no connection has been created yet.
		return ConnectionErrorReason.CONNECTING;
	}

	/**
	 * Obtain a boolean value to determine whether we should retry a connection.
	 * <p>
	 * This property is read every single time it is checked.
	 * </p>
	 * 
	 * @return True if the connection should be retried.
	 */
	public boolean isRetryConnect()
	{
		// Re-read on every call, so changing the property takes effect on the next reconnect pass
		// without a restart.
		Properties props = PropertyReaderUtils.getProperty("zosclient.properties");
		return PropertyReaderUtils.getProp(props, "com.ibm.ess.api.client.zos.ip.ZOSSocketConnectionMonitor.retryConnection", true);
	}

	/**
	 * Get the system name for this instance.
	 * 
	 * @return The system name.
	 */
	@Override
	public String getSystemName()
	{
		synchronized (connectionInfoLock)
		{
			if (connection != null)
			{
				return connection.getSystemName();
			}
			return null;
		}
	}

	/**
	 * Get the name of the Sysplex this connection exists on.
	 * 
	 * @return The sysplex name.
	 */
	@Override
	public String getSysplexName()
	{
		synchronized (connectionInfoLock)
		{
			if (connection != null)
			{
				String sysplexName = connection.getSysplexName();
				// The configured non-sysplex name is reported as an empty string. A null name from
				// the connection passes through as null.
				if (NON_SYSPLEX_NAME.equals(sysplexName))
					return "";
				else
					return sysplexName;
			}
			// Null here means no connection object exists yet, as distinct from the empty string
			// above.
			return null;
		}
	}

	/**
	 * Gets whether the connection is to a Sysplex.
	 * 
	 * @return True if it is. Else false.
	 */
	@Override
	public boolean isSysplex()
	{
		synchronized (connectionInfoLock)
		{
			if (connection != null)
			{
				return connection.isSysplex();
			}
			return false;
		}
	}

	/**
	 * This method creates a printable string.
	 */
	@Override
	public String toString()
	{
		synchronized (connectionInfoLock)
		{
			if (connectionInfo != null)
			{
				return connectionInfo.hostname + ":" + connectionInfo.port + ":" + zosid + ":" + isConnected();
			}
			else
			{
				return zosid + ":" + isConnected();
			}
		}
	}

	public String getHostname()
	{
		synchronized (connectionInfoLock)
		{
			if (connectionInfo != null)
			{
				return connectionInfo.hostname;
			}
			return null;
		}
	}

	public int getPort()
	{
		synchronized (connectionInfoLock)
		{
			if (connectionInfo != null)
			{
				return connectionInfo.port;
			}
			// -1 marks "no info". getAddress relies on it to return null.
			return -1;
		}
	}

	/**
	 * Obtain the address of this connection.
	 * 
	 * @return The address.
	 */
	@Override
	public InetSocketAddress getAddress()
	{
		String hostname = getHostname();
		int port = getPort();
		if (hostname != null && port >= 0)
		{
			// Builds an unresolved address, so no name lookup is done here.
			return InetSocketAddress.createUnresolved(hostname, port);
		}
		return null;
	}

	@Override
	public boolean isPathConnected()
	{
		return pathConnected;
	}

	@Override
	public void setPathConnected(boolean newPathConnectedState)
	{
		this.pathConnected = newPathConnectedState;
	}
}
