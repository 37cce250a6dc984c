package com.ibm.csm.server.ha;

import com.ibm.csm.server.ha.msg.HaMessage;

/**
 * An HA connection could not be set up; carries the message that tells the other server why.
 */
public class HaConnectionException extends Exception
{
	private static final long serialVersionUID = 4530982375209881L;

	private final HaMessage haMsg;

	public HaConnectionException(String message, HaMessage haMsg)
	{
		super(message);
		this.haMsg = haMsg;
	}

	public HaConnectionException(String message, HaMessage haMsg, Throwable cause)
	{
		super(message, cause);
		this.haMsg = haMsg;
	}

	/**
	 * Get the message to send to the other server
	 * @return the HA message
	 */
	public final HaMessage getHaMsg()
	{
		return haMsg;
	}
}
