package com.ibm.ess.api.command;

/**
 * Represents a CCW command that will reset the write monitor setting.
 *
 */
public class ResetWriteMonitorCCW extends PerformWriteMonitorActionCCW {

	/**
	 * Creates the ResetWriteMonitorCCW CCW
	 * 
	 * @param lss the target lss
	 * @param cca the CCA of any address in the ssid containing the lss
	 */
	public ResetWriteMonitorCCW(int lss, int cca) {
		// The action is fixed to reset, so only the LSS and the CCA vary between instances.
		super(lss, cca, WriteMonitorActionOptions.RESET_WRITE_MONITOR);
	}

}
