package com.ibm.csm.server.ha.msg;

/**
 * HA connection established message
 */
public class HaConnEstablishedMessage extends HaMessage
{
	/** Serializable UID */
	private static final long serialVersionUID = -8780602909383488948L;
	
	/** The GUI HTTPS port of the connecting server */
	private final int guiHttpsPort;
	
	/** Flag indicating if Active Active dual control is Enabled or Disabled */
	private final boolean isActiveDualControlEnabled;
	
	/**
	 * Constructs a HaConnEstablishedMessage
	 * @param message the message number
	 * @param guiHttpsPort the GUI HTTPS port of the connecting server
	 * @param isActiveDualControlEnabled whether active dual control is enabled
	 */
	public HaConnEstablishedMessage(int message, int guiHttpsPort, boolean isActiveDualControlEnabled)
	{
		// Equality is inherited from HaMessage and uses only the message number. The port and
		// dual-control flag do not affect equals or hashCode.
		super(message);
		this.guiHttpsPort = guiHttpsPort;
		this.isActiveDualControlEnabled = isActiveDualControlEnabled;
	}
	
	/**
	 * Get the GUI HTTPS port number
	 * @return the guiHttpsPort as an int
	 */
	public int getGuiHttpsPort()
	{
		return this.guiHttpsPort;
	}

	/**
	 * Get the isActiveDualControlEnabled
	 * @return the isActiveDualControlEnabled as a boolean
	 */
	public boolean isActiveDualControlEnabled() 
	{
		return isActiveDualControlEnabled;
	}
}
