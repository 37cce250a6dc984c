package com.ibm.csm.server.ha;

/**
 * The HA send queue holds as many objects as it may.
 */
public class HaQueueFullException extends Exception
{
	private static final long serialVersionUID = -2238460912876342L;

	public HaQueueFullException(String message)
	{
		super(message);
	}
}
