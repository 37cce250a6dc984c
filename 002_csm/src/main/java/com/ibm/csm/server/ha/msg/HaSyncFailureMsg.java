package com.ibm.csm.server.ha.msg;

/**
 * Tells why an HA synchronization failed.
 */
public class HaSyncFailureMsg extends HaMessage
{
	private static final long serialVersionUID = -6109283476512098L;

	/**
	 * @param isActive true when the active server's sync failed, false for the standby's
	 * @param reasonCode why it failed
	 */
	public HaSyncFailureMsg(boolean isActive, int reasonCode)
	{
		super(isActive ? MESSAGE_ACTIVE_SYNC_FAILURE : MESSAGE_STANDBY_SYNC_FAILURE, reasonCode);
	}

	public HaSyncFailureMsg(int message)
	{
		super(message);
	}

	public HaSyncFailureMsg(int message, int reasonCode)
	{
		super(message, reasonCode);
	}
}
