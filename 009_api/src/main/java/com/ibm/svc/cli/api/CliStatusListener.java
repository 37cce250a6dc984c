package com.ibm.svc.cli.api;

/**
 * A CliStatusListener is told by a {@link CLI} each time the status of its SSH connection changes.
 *
 * @see CLI#addStatusListener(CliStatusListener)
 */
public interface CliStatusListener
{
	/**
	 * @param status a copy of the CLI's connection status after the change.
	 */
	void connectionStatusChanged(ConnectionStatus status);
}
