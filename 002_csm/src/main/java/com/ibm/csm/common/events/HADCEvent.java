package com.ibm.csm.common.events;

/**
 * A request to pair this server with a standby, or to make it the standby of an active server.
 */
public class HADCEvent extends DualControlEvent {
	private static final long serialVersionUID = 1L;

	public enum HAActionType {
		SET_STANDBY, SET_AS_STANDBY
	}

	private final String server;
	private final String haPort;
	private final String userName;
	private final String password;
	private final HAActionType haType;
	private final boolean calledFromActive;

	public HADCEvent(String requestingUser, String server, String haPort, String userName, String password,
		HAActionType haType, boolean calledFromActive) {
		super(DualControlEventType.HA_CMD, requestingUser);
		this.server = server;
		this.haPort = haPort;
		this.userName = userName;
		this.password = password;
		this.haType = haType;
		this.calledFromActive = calledFromActive;
	}

	/** The other server. */
	public String getServer() {
		return server;
	}

	public String getHAPort() {
		return haPort;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public HAActionType getHAType() {
		return haType;
	}

	public boolean wasCalledFromActive() {
		return calledFromActive;
	}

	/** The password is left out. */
	@Override
	public String toString() {
		return super.toString() + " " + haType + " " + server + ":" + haPort;
	}
}
