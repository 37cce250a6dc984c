package com.ibm.csm.server.ha;

/**
 * Finds the HTTPS port of the GUI that runs beside this server, which HA tells the other server.
 * The port is the one the web container was started with (system property csm.gui.https.port).
 */
public final class HAGUIPortLocator
{
	private HAGUIPortLocator()
	{
	}

	/**
	 * @return the GUI HTTPS port, or -1 when it is not known
	 */
	public static int getGUIHTTPSPort()
	{
		return Integer.getInteger("csm.gui.https.port", -1).intValue();
	}
}
