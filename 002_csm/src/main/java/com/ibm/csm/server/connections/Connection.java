package com.ibm.csm.server.connections;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.ConnectionStatusEvent;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.ha.msg.HaRemoteConnectionStatus;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.session.ZOSHyperswapManager;

import java.util.List;

/**
 * Every pair of connections compares as equal, so a stable sort such as Collections.sort leaves a
 * list of connections in its input order.
 */
public abstract class Connection implements Comparable<Connection> {

	/** Holds the information about the status of this connection */
	private ConnectionDescriptor descriptor;

	/**
	 * Constructs the {@link Connection} object using the {@link ConnectionDescriptor}.
	 * 
	 * @param descriptor - The {@link ConnectionDescriptor} used to control this connection.
	 */
	public Connection(ConnectionDescriptor descriptor) {
		// Rejected here because the status accessors dereference the descriptor without checking
		// it.
		if (descriptor == null) {
			throw new IllegalArgumentException("Descriptor cannont be null");
		}
		Log.trace(this, "<init>", descriptor.toString());
		this.descriptor = descriptor;
	}

	/**
	 * Sends a {@link Packet} and returns a Packet response.
	 * 
	 * @param request - The request packet
	 * @return A response packet
	 */
	public abstract Packet send(Packet request) throws ConnectionException;

	/**
	 * Sends an Action packet to the destination. This method should only be used with Action
	 * packets. The destination will not send a response packet for Action packets.
	 * 
	 * @param action The action packet to send.
	 * @throws ConnectionException If this connection is not open.
	 */
	public abstract void sendAndForget(Packet action) throws ConnectionException;

	/**
	 * Creates and opens a {@link Connection} to the destination storage server. Note: This method
	 * should only be invoked one time for a given {@link Connection} instance. If the connection
	 * is lost, a new {@link Connection} instance must be created if reconnection with the
	 * destination cannot be established.
	 */
	public abstract void connect() throws ConnectionException;

	/**
	 * Disconnects from the storage server and closes all parts and pieces associated with this
	 * {@link Connection}
	 */
	public abstract void disconnect(boolean stopInstance);

	/**
	 * Appends the specified {@link ConnectionEventListener} to this {@link Connection}. Any
	 * {@link ConnectionEvent} that this connection produces will be passed to the listeners added
	 * using this method.
	 * 
	 * @param listener - The {@link ConnectionEventListener}
	 */
	public abstract void addEventListener(ConnectionEventListener listener);

	/**
	 * Removes the specified {@link ConnectionEventListener} from this {@link Connection}. The
	 * listener will no longer receive {@link ConnectionEvent}s post using this method.
	 *
	 * @param listener - The {@link ConnectionEventListener}
	 */
	public abstract void removeEventListener(ConnectionEventListener listener);

	/**
	 * Gets whether this connection is dis-connected from the storage server and other data managed
	 * on this server. This is not necessarily reflective of the current status of the actual
	 * connection to the storage server if the connection was cut off without this connection
	 * knowing about it.
	 */
	public boolean isDisconnected() {
		return descriptor.getConnectionStatus() == ConnectionStatus.Disconnected;
	}

	public boolean isConnected() {
		return descriptor.getConnectionStatus() == ConnectionStatus.Connected;
	}

	/**
	 * Sends a heartbeat packet to the storage server using this {@link Connection}.
	 * 
	 * @throws ConnectionException
	 */
	public abstract boolean heartbeat() throws ConnectionException;

	/**
	 * Gets the list of active sessions on the connection.
	 * 
	 * @return List of sessions.
	 * @throws ConnectionException If the connection does not exist or an exception occurs while
	 *             querying the connection for the sessions.
	 */
	public abstract List<String> getSessions() throws ConnectionException;

	/**
	 * Explicitly tells the server to remove references to a destroyed session.
	 * 
	 * @param sessionID The ID of the session to remove.
	 * @throws ConnectionException If the connection does not exist or an exception occurs while
	 *             querying the connection to remove the session.
	 */
	public abstract void removeSession(String sessionID) throws ConnectionException;

	public abstract ConnectionResult getConnectionInfo();

	public void updateRemoteStatus(ConnectionDescriptor remoteDescriptor) {

		// The status comes from the remote side, so it is posted locally only and is not sent back
		// through the HA manager.
		boolean change = getDescriptor().updateRemoteConnectionStatus(remoteDescriptor);

		if (change) {
			postEvent(false, null);
		}
	}

	public void resetRemoteStatus() {

		boolean change = getDescriptor().resetRemoteConnectionStatus();

		if (change) {
			postEvent(false, null);
		}

	}

	public void postEvent() {
		postEvent(true, null);
	}

	public void postEvent(boolean sendToRemote, CSMEvent event) {
		String METHOD = "postEvent(boolean, CSMEvent)";

		// With no event given, a fresh status event is built from getConnectionInfo(), which
		// reflects the descriptor as it is now.
		if (event == null) { // No event specified, post ConnectionStatus
			event = new ConnectionStatusEvent(getConnectionInfo());
		}

		// check if ConnectionStatusEvent and set if necessary
		if (event instanceof ConnectionStatusEvent) {
			ConnectionStatusEvent cse = (ConnectionStatusEvent) event;
			Log.debug(this, METHOD, "" + cse.getDescriptors());
			EventService.postEvent(cse);				
		}
		else {
			EventService.postEvent(event);
		}

		// The HA peer gets this connection's descriptor, not the event that was just posted.
		if (sendToRemote) { // send to remote
			sendToRemote();
		}
	}

	/**
	 * Java picks this overload over the CSMEvent one for a bare null argument, because
	 * ConnectionStatusEvent is the more specific type. So postEvent(false, null) in
	 * updateRemoteStatus and resetRemoteStatus lands here.
	 */
	public void postEvent(boolean sendToRemote, ConnectionStatusEvent cse) {
		String METHOD = "postEvent(boolean, ConnectionStatusEvent)";

		if (cse == null) { // No event specified, post ConnectionStatus
			cse = new ConnectionStatusEvent(getConnectionInfo());
			Log.debug(this, METHOD, "" + cse.getDescriptors());
		}

		// The cast selects the CSMEvent overload. Without it, this call would resolve to this same
		// method and recurse without end.
		postEvent(sendToRemote, (CSMEvent)cse);
	}

	protected void sendToRemote() {
		// With no HA manager, the status object is still built but nothing is sent.
		HaManager ha = CSM.getHaManager();
		HaRemoteConnectionStatus status = new HaRemoteConnectionStatus(getDescriptor());
		if (ha != null) {
			ha.sendConnectionStatus(status);
		}

	}

	/**
	 * Gets the {@link ConnectionDescriptor} of this connection.
	 * 
	 * @return The descriptor
	 */
	public ConnectionDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * Replace the descriptor with a new one.
	 */
	public void setDescriptor(ConnectionDescriptor newDescriptor) {
		descriptor = newDescriptor;
	}

	public void setStatus(ConnectionStatus newStatus, ConnectionException exception) {
		setStatus(newStatus, exception, null);
	}

	public void setStatus(ConnectionStatus newStatus, ConnectionException exception,
			DeviceBoxBulkEvent event) {

		final String METHOD = "setStatus";
		// getCmdResult() is read only when both values are non-null; otherwise the entry is logged
		// without details.
		if (null != newStatus && null != exception) {
			Log.entry(this, METHOD, newStatus.getState(), exception.getCmdResult(), event);
		}
		else {
			Log.entry(this, METHOD);
		}
		
		// The status and reason are stored before any event is built, so the events posted below
		// carry the new status.
		descriptor.setConnectionStatus(newStatus);
		
		// A null exception clears any earlier reason, so a status change with no error never keeps
		// a stale message.
		if(exception != null)
			descriptor.setReason(exception.getCmdResult().getMsgKey(), exception.getCmdResult().getInserts());
		else
			descriptor.setReason(null, null);
		

        
        // The persistent store is written first, and the in-memory enabled flag is cleared only if
        // that write succeeds. On a database error the status is still Inactive, but enabled keeps
        // its old value.
        if(newStatus == ConnectionStatus.Inactive){
            try {
                ConnectionPersistentStore.updateEnabled(descriptor, false);
                descriptor.setEnabled(false);
            } catch (CSMDBException e) {
                Log.exception(this, METHOD, e);
            }
        }
        if(newStatus == ConnectionStatus.Connected){
	 		// Any NullPointerException on this call chain is logged and swallowed, so the event
	 		// posting below still runs.
	 		try {
				ZOSHyperswapManager.getInstance().getPathPinger().wakeUpPathPinger();
			} catch (java.lang.NullPointerException npe) {
				Log.exception(this, METHOD, npe);
			}
        }
        if (null != event) {

            /*
             * Device events of type 19 and 18 are not posted themselves; they only update the
             * connection view - just like a manual refresh. All other events are posted.
             */

            boolean bulkPosted = false;
            boolean anyDeviceEvent = false;
            for (DeviceBoxEvent deviceEvent : event.getDeviceEvents()) {
                // The bulk event is posted and sent at most once. A bulk event with an empty
                // device list posts the new status instead.
                anyDeviceEvent = true;
                if (deviceEvent.isEventType(19)
                        || deviceEvent.isEventType(18)) {
                    /*
                     * Create a 'pseudo' change in status, so that the GUI gets an update.
                     */
                    postEvent(true, new ConnectionStatusEvent(new ConnectionResult(getDescriptor())));
                } else if (!bulkPosted) {
                    postEvent(true, event);
                    bulkPosted = true;
                }
            }
            if (!anyDeviceEvent) {
                postEvent(true, null);
            }
        } else {
            postEvent(true, null);
        }

	
		Log.exit(this, METHOD);
	}

	/**
	 * Gets the current status stored in the {@link ConnectionDescriptor}.
	 * 
	 * @return The status
	 */
	public ConnectionStatus getStatus() {
		return descriptor.getConnectionStatus();
	}

	public CmdResult removeStorageFromConnection() {
		CmdResult result = new CmdResult();

		return result;
	}

	public String getHardwareLocation() {
		return descriptor.getNameAsStorageConnection();
	}

	public void shutdown() {

	}

	public int compareTo(Connection o) {
		return 0;
	}
}
