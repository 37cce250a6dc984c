package com.ibm.ess.api.command;

/** Enum for Write monitor options
 *
 */
public enum WriteMonitorActionOptions {

	START_WRITE_MONITOR(1),
	STOP_WRITE_MONITOR(2),
	RESET_WRITE_MONITOR(3);

	private byte action;

	/**
	 * @param action Action code to perform
	 */
	WriteMonitorActionOptions(int action) {
		// Narrowed to a byte; codes 1 to 3 fit unchanged.
		this.action = (byte) action;
	}

	public byte getAction() {
		return this.action;
	}
}
