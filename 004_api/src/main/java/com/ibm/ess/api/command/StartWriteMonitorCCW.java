/*
 * Requests START_WRITE_MONITOR, action code 1, for the device given by lss and cca.
 */
package com.ibm.ess.api.command;

/**
 * Start Write Monitor
 *
 */
public class StartWriteMonitorCCW extends PerformWriteMonitorActionCCW {

	public StartWriteMonitorCCW(final int lss, final int cca) {
		super(lss, cca, WriteMonitorActionOptions.START_WRITE_MONITOR);
	}
}
