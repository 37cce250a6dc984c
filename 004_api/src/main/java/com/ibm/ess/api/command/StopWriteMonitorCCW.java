/*
 * Requests STOP_WRITE_MONITOR, action code 2, for the device given by lss and cca.
 */
package com.ibm.ess.api.command;

/**
 * Stop Write Monitor
 *
 */
public class StopWriteMonitorCCW extends PerformWriteMonitorActionCCW {

	public StopWriteMonitorCCW(final int lss, final int cca) {
		super(lss, cca, WriteMonitorActionOptions.STOP_WRITE_MONITOR);
	}
}
