package com.ibm.svc.cli.api;

/**
 * A ConnectionException is an exception that is thrown when unable to establish a CLI connection.
 */
public class ConnectionException extends Exception
{
	/**
	 * Reason codes 2 to 5 use the same values as the REASON_ constants in ConnectionStatus.
	 * NO_OUTPUT and NO_CONNECTION are both 0, so the value alone cannot tell them apart.
	 */
	public static final int UNKNOWN_REASON_CODE = -1;
	public static final int COMMUNICATION_FAILURE = 4;
	public static final int AUTHENTICATION_FAILURE = 5;
	public static final int UNSUPPORTED_SSH_VERSION = 3;
	public static final int NO_SSH_SERVER = 2;
	public static final int NO_OUTPUT = 0;
	public static final int NO_CONNECTION = 0;
	
	/**
	 * The reason code for creating a connection exception.
	 */
	private int reasonCode = UNKNOWN_REASON_CODE;

    /**
	 * Create a new ConnectionException.
	 */
	public ConnectionException(int reasonCode)
	{
		super();
		this.reasonCode = reasonCode;
	}

    /**
     * Create a new ConnectionException.
     *
     * @param cause the cause of the exception.
     * @param reasonCode the connection failure reason.
     */
    public ConnectionException(Throwable cause, int reasonCode)
    {
        super(cause);
        this.reasonCode = reasonCode;
    }

    /**
     * Create a new ConnectionException.
     *
     * @param message the exception message.
     */
    public ConnectionException(String message)
    {
        // Constructors that take no reason code leave it at UNKNOWN_REASON_CODE (-1).
        super(message);
    }

    /**
     * Create a new ConnectionException.
     *
     * @param cause the cause of the exception.
     */
    public ConnectionException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Create a new ConnectionException.
	 *
	 * @param message the exception message.
     * @param cause the cause of the exception.
     */
    public ConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }

	/**
	 * Gets the reason code from when an open connection failed.
	 *
	 * @return The connection failure reason code.
	 */
	public int getReasonCode()
	{
		return this.reasonCode;
	}

	/**
	 * Version ID for serialization.
	 */
	 private static final long serialVersionUID = -2L;
}
