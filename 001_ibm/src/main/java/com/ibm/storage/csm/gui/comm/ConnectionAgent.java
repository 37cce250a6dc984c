package com.ibm.storage.csm.gui.comm;

import com.ibm.storage.csm.gui.exception.ConnectionException;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

import java.net.InetSocketAddress;

/**
 * Keeps a connection to a server: once started, its thread checks the connection every 30
 * seconds and connects again when it is lost, until disconnect.
 */
public abstract class ConnectionAgent extends Thread {
	private static final long CHECK_PERIOD = 30 * 1000L;

	protected final Logger logs = LoggerFactory.getLogger("ServletLogger", getClass());
	private final InetSocketAddress serverAddress;
	private volatile boolean disconnected = false;

	/**
	 * @param group
	 *            the thread group of the agent's thread; null for that of the caller
	 */
	protected ConnectionAgent(String name, InetSocketAddress serverAddress, ThreadGroup group) {
		super(group, name);
		setDaemon(true);
		this.serverAddress = serverAddress;
	}

	/**
	 * @return true when connected
	 */
	public abstract boolean performConnect() throws Exception;

	public abstract boolean performDisconnect() throws ConnectionException;

	/**
	 * @return true when the connection is up
	 */
	public abstract boolean checkConnection();

	public InetSocketAddress getServerAddress() {
		return serverAddress;
	}

	public boolean isConnected() {
		return checkConnection();
	}

	/**
	 * Stops the agent's thread and closes the connection.
	 */
	public void disconnect() {
		disconnected = true;
		interrupt();
		try {
			performDisconnect();
		}
		catch (ConnectionException e) {
			logs.error("disconnect", e.getMessage(), e);
		}
	}

	@Override
	public void run() {
		while (!disconnected) {
			try {
				Thread.sleep(CHECK_PERIOD);
			}
			catch (InterruptedException e) {
				continue;
			}
			if (!disconnected && !checkConnection()) {
				logs.info("run", "Connection to " + serverAddress + " lost, connecting again");
				try {
					performConnect();
				}
				catch (Exception e) {
					logs.error("run", e.getMessage(), e);
				}
			}
		}
	}
}
