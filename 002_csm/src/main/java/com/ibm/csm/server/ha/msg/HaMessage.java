package com.ibm.csm.server.ha.msg;

/**
 * HA message base class
 */
public class HaMessage implements HaMsg
{
	/** Serializable UID */
	private static final long serialVersionUID = 19782346342580001L;
	
	// Message numbers ordered 0 - 999 by connection state
	public static final int MESSAGE_ACTIVE_MAKE_STANDBY            = 0;
	public static final int MESSAGE_ACTIVE_ALLOW_STANDBY           = 1;
	/**
	 * Message numbers come in groups starting at multiples of 16 (0, 16, 32, 48, 64, 80, 112, 128,
	 * 144). equals and hashCode use the number alone, so a new constant must not reuse an existing
	 * value.
	 */
	public static final int MESSAGE_STANDBY_MAKE_ACTIVE            = 16;
	public static final int MESSAGE_STANDBY_ALLOW_ACTIVE           = 17;
	public static final int MESSAGE_ACTIVE_TOO_MANY_STANDBYS       = 32;
	public static final int MESSAGE_ACTIVE_IS_STANDBY_INSTEAD      = 33;
	public static final int MESSAGE_ACTIVE_ALREADY_CONNECTED       = 34;
	public static final int MESSAGE_STANDBY_NOT_CURRENT_ACTIVE     = 48;
	public static final int MESSAGE_STANDBY_IS_ACTIVE_INSTEAD      = 49;
	public static final int MESSAGE_STANDBY_ALREADY_CONNECTED      = 50;
	public static final int MESSAGE_STANDBY_TOO_MANY_ACTIVES       = 51;
	public static final int MESSAGE_ACTIVE_READY_FOR_SYNC          = 64;
	public static final int MESSAGE_ACTIVE_SYNC_COMPLETE           = 65;
	public static final int MESSAGE_ACTIVE_SYNC_FAILURE            = 66;
	public static final int MESSAGE_ACTIVE_SYNCHRONIZED            = 67;
	public static final int MESSAGE_STANDBY_SYNC_PENDING           = 80;
	public static final int MESSAGE_STANDBY_READY_FOR_SYNC         = 81;
	public static final int MESSAGE_STANDBY_SYNC_COMPLETE          = 82;
	public static final int MESSAGE_STANDBY_SYNC_FAILURE           = 83;
	public static final int MESSAGE_CONNECTION_ESTABLISHED         = 112;
	public static final int MESSAGE_CONNECTION_SHUTDOWN            = 113;
	public static final int MESSAGE_CONNECTION_READ_FAILURE        = 114;
	public static final int MESSAGE_CONNECTION_WRITE_FAILURE       = 115;
	public static final int MESSAGE_CLASS_FORMAT_FAILURE           = 116;
	public static final int MESSAGE_SERVER_IS_A_STANDBY            = 117;
	public static final int MESSAGE_SERVERS_ARE_SAME               = 118;
	public static final int MESSAGE_SYNC_FAILURE                   = 119;
	public static final int MESSAGE_HA_DATABASE_QUERY_FAILURE      = 120;
	public static final int MESSAGE_HA_DATABASE_UPDATE_FAILURE     = 121;
	public static final int MESSAGE_HA_ACTIVE_QUEUE_FULL           = 122;
	public static final int MESSAGE_HA_COMMAND_IN_PROGRESS         = 123;
	public static final int MESSAGE_ACTIVE_DC_STANDBY_NODC         = 124;
	public static final int MESSAGE_ACTIVE_DC_STANDBY_INITIATED    = 125;
	public static final int MESSAGE_DB_FAILURE_SET_TRAN_LEVEL      = 128;
	public static final int MESSAGE_DB_FAILURE_UPDATE_FAILED       = 129;
	public static final int MESSAGE_DB_FAILURE_COMMIT_TRANS_FAILED = 130;
	public static final int MESSAGE_HW_MAPPING_UPDATE_FAILURE      = 131;
	public static final int MESSAGE_HOST_CONN_UPDATE_FAILURE       = 132;
	public static final int MESSAGE_CONNECTION_EST_FAILURE         = 144;
	public static final int MESSAGE_CONNECTION_STATUS_PING         = 145;
	
	/**
	 * These values sit outside the 16-step groups above.
	 */
	public static final int MESSAGE_INVALID_HA_LICENSE             = 700;
	public static final int MESSAGE_DB_SETUP_FAILURE               = 777;
	public static final int MESSAGE_UNKNOWN_REQUEST                = 888;
	public static final int MESSAGE_UNKNOWN_FAILURE                = 999;

	/** The reason codes for a message */
	public static final int REASON_CODE_NONE                 = 0;
	/**
	 * Reason codes are numbered apart from message numbers and only qualify a message.
	 */
	public static final int REASON_CODE_HA_SERVER_REMOVED    = 1;
	public static final int REASON_CODE_HA_SERVER_TAKEOVER   = 2;
	
	/** The message */
	private final int message;
	
	/** The reason code of this message */
	private final int reasonCode;
	
	/**
	 * Constructs a HaMessage without a reason code
	 * @param message the message number
	 */
	public HaMessage(int message)
	{
		// Defaults to REASON_CODE_NONE, which toString leaves out.
		this(message, REASON_CODE_NONE);
	}
	
	/**
	 * Constructs a generic HaMessage with a reason code
	 * @param message the message number
	 * @param reasonCode the reason code
	 */
	public HaMessage(int message, int reasonCode)
	{
		this.message = message;
		this.reasonCode = reasonCode;
	}
	
	/**
	 * Get the basic message
	 * @return the basic message
	 */
	public final int getMessage()
	{
		return message;
	}
	
	/**
	 * Get the reason code for the message
	 * @return the reason code for the message
	 */
	public final int getReasonCode()
	{
		return reasonCode;
	}
	
	/**
	 * Constructs a HaMessage string
	 * @return a message string
	 */
	public final String toString()
	{
		StringBuffer str = new StringBuffer("MSG=").append(message);
		// A zero reason code is left out, so the output is "MSG=66" or "MSG=66,RC=2".
		if (reasonCode != 0)
			str.append(",RC=").append(reasonCode);
		return str.toString();
	}
	
	/** Equal when the message numbers match */
	public final boolean equals(Object o)
	{
		if (! (o instanceof HaMessage))
			return false;
		
		HaMessage obj = (HaMessage) o;
		// The reason code is ignored, so MSG 113 with RC 1 equals MSG 113 with RC 0. instanceof
		// also lets subclasses match: HaConnEstablishedMessage(112, ...) equals new
		// HaMessage(112).
		return this.message == obj.message;
	}
	
	/** Hash code is the message number */
	public final int hashCode()
	{
		// The message number itself is the hash, which matches equals because both use only the
		// message number.
		return this.message;
	}
}
