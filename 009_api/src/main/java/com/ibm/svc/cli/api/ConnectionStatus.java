package com.ibm.svc.cli.api;

/**
 * A ConnectionStatus object is used to represent the status (connected or disconnected) of an SSH connection to
 * a specific CLI.  It includes an indication of the reason for the connection status.
 */
public final class ConnectionStatus implements Cloneable
{
	public static final int STATUS_DISCONNECTED = 0;
	public static final int STATUS_CONNECTED = 1;

	//Connection states
	public static final int REASON_AUTHENTICATION_FAILURE = 5;
	public static final int REASON_CONNECTION_FAILURE = 4;
	public static final int REASON_UNSUPPORTED_VERSION = 3;
	public static final int REASON_NO_SSH_SERVER = 2;
	public static final int REASON_NO_OUTPUT = 0;
	public static final int REASON_CONNECT_SUCCESS = 1;
	/**
	 * Both of these values sit at the bottom of the int range, well away from the small reason
	 * codes above.
	 */
	public static final int REASON_DISCONNECTED = Integer.MIN_VALUE + 1;

	//Unknown status code
	public static final int REASON_NOT_USED = Integer.MIN_VALUE;

	/**
	 * The status of the connection (connected or disconnected) associated with the specified CLI.
	 */
	private int status = STATUS_DISCONNECTED;

	/**
	 * The reason code for when the status of the connection changes.
	 */
	private int reasonCode = REASON_NOT_USED;

	/**
	 * Synchronization lock to use when reading or writing the status or reason code information.
	 */
	private Object statusLock = new Object();

	/**
	 * Create a new connection status object.
	 */
	public ConnectionStatus()
	{
	}

	/**
	 * Create a new connection status object.
	 *
	 * @param status the connection status to use.
	 */
	public ConnectionStatus(ConnectionStatus status)
	{
		// Copying from null is rejected rather than yielding a default status.
		if (status == null)
		{
			throw new IllegalArgumentException("ConnectionStatus cannot be null");
		}
		setStatus(status.getStatus());
		setReasonCode(status.getReasonCode());
	}

	/**
	 * Returns a value indicating if this CLI has an active connection or not.
	 *
	 * @return true if this CLI is connected; false otherwise.
	 */
	public boolean isConnected()
	{
		synchronized(statusLock)
		{
			return (status == STATUS_CONNECTED);
		}
	}

	/**
	 * Gets a value indicating if this CLI is disconnected or not.
	 *
	 * @return true is this CLI is disconnected.
	 */
	public boolean isDisconnected()
	{
		// Any status other than STATUS_CONNECTED counts as disconnected, not only
		// STATUS_DISCONNECTED.
		return (!isConnected());
	}

	/**
	 * Gets the status of the connection.
	 *
	 * @return The connection status.
	 */
	public int getStatus()
	{
		int status;

		synchronized(statusLock)
		{
			status = this.status;
		}

		return status;
	}

	/**
	 * Sets the status of the connection.
	 *
	 * @param status The new connection status.
	 */
	public void setStatus(int status)
	{
		synchronized(statusLock)
		{
			this.status = status;
		}
	}

	/**
	 * Returns a value indicating if this CLI is in the specified status.
	 *
	 * @param status the status to test.
	 *
	 * @return true if this CLI is in the specified status.
	 */
	public boolean isStatus(int status)
	{
		boolean ret = false;

		synchronized(statusLock)
		{
			ret = (this.status == status);
		}

		return ret;
	}

	/**
	 * Gets the reason code for when the status of the connection changes.
	 *
	 * @return The reason code.
	 */
	public int getReasonCode()
	{
		int reasonCode;

		synchronized(statusLock)
		{
			reasonCode = this.reasonCode;
		}

		return reasonCode;
	}

	/**
	 * Sets the reason code for when the status of the connection changes.
	 *
	 * @param reasonCode Reason why connection changed.
	 */
	public void setReasonCode(int reasonCode)
	{
		synchronized (statusLock)
		{
			this.reasonCode = reasonCode;
		}
	}

	/**
	 * Sets the status and reason code of the connection.
	 *
	 * @param status The new connection status.
	 * @param reasonCode Reason why connection changed.
	 */
	public void setStatusAndReason(int status, int reasonCode)
	{
		// Both fields change within one hold of the lock. Calling setStatus and then setReasonCode
		// would let another thread run between the two writes.
		synchronized(statusLock)
		{
			this.status = status;
			this.reasonCode = reasonCode;
		}
	}

	/**
	 * Creates a clone of this ConnectionStatus object.
	 *
	 * @return A new ConnectionStatus which is a clone of this ConnectionStatus object.
	 */
	public ConnectionStatus clone()
	{
		// A fresh instance is built instead of calling super.clone, so the copy gets its own
		// statusLock rather than sharing this one.
		ConnectionStatus cloneCopy = new ConnectionStatus();
		cloneCopy.setStatus(this.getStatus());
		cloneCopy.setReasonCode(this.getReasonCode());
		return cloneCopy;
	};
}
