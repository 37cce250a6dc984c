package com.ibm.csm.common.connections;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.results.ConnectionResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The status of host connections changed, or a connection was removed. Events are numbered in
 * the order they are made; the numbers are at least the time in milliseconds, so a client can
 * compare them with the dates of the results it last read.
 */
public class ConnectionStatusEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;

	private static final AtomicLong lastEventNumber = new AtomicLong();

	private final List<ConnectionResult> changedConnectionInformation;
	private final long eventNumber;
	private boolean isConnectionRemoveEvent;

	public ConnectionStatusEvent(ConnectionResult changed) {
		this((Collection<ConnectionResult>) Collections.singletonList(changed));
	}

	public ConnectionStatusEvent(Collection<ConnectionResult> changed) {
		this.changedConnectionInformation = new ArrayList<ConnectionResult>(changed);
		long now = System.currentTimeMillis();
		this.eventNumber = lastEventNumber.updateAndGet(last -> Math.max(last + 1, now));
	}

	public Collection<ConnectionResult> getChangedConnectionInformation() {
		return changedConnectionInformation;
	}

	public Collection<ConnectionDescriptor> getDescriptors() {
		List<ConnectionDescriptor> descriptors = new ArrayList<ConnectionDescriptor>();
		for (ConnectionResult result : changedConnectionInformation) {
			descriptors.add(result.getConnection());
		}
		return descriptors;
	}

	public long getEventNumber() {
		return eventNumber;
	}

	public boolean getIsConnectionRemoveEvent() {
		return isConnectionRemoveEvent;
	}

	public void setIsConnectionRemoveEvent(boolean isConnectionRemoveEvent) {
		this.isConnectionRemoveEvent = isConnectionRemoveEvent;
	}

	/** True when every connection in the event is connecting. */
	public boolean allConnectionsInEventAreConnecting() {
		for (ConnectionResult result : changedConnectionInformation) {
			if (result.getConnection() == null
				|| result.getConnection().getConnectionStatus() != ConnectionStatus.Connecting) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the event only reports changed session associations. The event carries the
	 * connections' whole state, not what changed, so it never tells this.
	 */
	public boolean allAssociatedSessionChangesOnly() {
		return false;
	}

	@Override
	public String toString() {
		return "ConnectionStatusEvent[" + eventNumber + (isConnectionRemoveEvent ? " remove " : " ")
			+ getDescriptors() + "]";
	}
}
