package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.pst.PSTCopierXferResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * The copier state of a storage system that sends its state saves to other systems: whether it can
 * and does, the status of its connection, and its transfers to each target system.
 */
public class PSTCopierSourceData {
	private final String elementID;
	private boolean pstCapable;
	private boolean pstEnabled;
	private String connectionStatus;
	private int numTargets;
	private Collection<PSTCopierXferResult> targetResults;
	private String connectionStatusMessageID;
	private String[] connectionStatusMessageInserts;

	/**
	 * @param xferResults
	 *            the transfers to each target, or null for none
	 */
	public PSTCopierSourceData(String elementID, boolean pstCapable, boolean pstEnabled, String connectionStatus, int numTargets,
			PSTCopierXferResult[] xferResults, String connectionStatusMessageID, String[] connectionStatusMessageInserts) {
		this.elementID = elementID;
		this.pstCapable = pstCapable;
		this.pstEnabled = pstEnabled;
		this.connectionStatus = connectionStatus;
		this.numTargets = numTargets;
		this.targetResults = xferResults == null ? new ArrayList<PSTCopierXferResult>() : new ArrayList<PSTCopierXferResult>(Arrays.asList(xferResults));
		this.connectionStatusMessageID = connectionStatusMessageID;
		this.connectionStatusMessageInserts = connectionStatusMessageInserts;
	}

	/**
	 * Source data without transfers, e.g. of a system the copier has no source for.
	 */
	public PSTCopierSourceData(String elementID, boolean pstCapable, boolean pstEnabled, String connectionStatus, int numTargets,
			String connectionStatusMessageID, String[] connectionStatusMessageInserts) {
		this(elementID, pstCapable, pstEnabled, connectionStatus, numTargets, null, connectionStatusMessageID,
				connectionStatusMessageInserts);
	}

	public String getElementID() {
		return elementID;
	}

	public boolean getPstCapable() {
		return pstCapable;
	}

	public void setPstCapable(boolean pstCapable) {
		this.pstCapable = pstCapable;
	}

	public boolean getPstEnabled() {
		return pstEnabled;
	}

	public void setPstEnabled(boolean pstEnabled) {
		this.pstEnabled = pstEnabled;
	}

	public String getConnectionStatus() {
		return connectionStatus;
	}

	public void setConnectionStatus(String connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	public int getNumTargets() {
		return numTargets;
	}

	public void setNumTargets(int numTargets) {
		this.numTargets = numTargets;
	}

	/**
	 * @return the number of targets whose last transfer ended in an error
	 */
	public int getNumTargetsFailed() {
		int failed = 0;
		for (PSTCopierXferResult result : targetResults) {
			if (result.getCmdResult() != null && result.getCmdResult().isError()) {
				failed++;
			}
		}
		return failed;
	}

	public Collection<PSTCopierXferResult> getTargetResults() {
		return targetResults;
	}

	public void setNewTargetResults(Collection<PSTCopierXferResult> targetResults) {
		this.targetResults = targetResults == null ? new ArrayList<PSTCopierXferResult>() : targetResults;
	}

	public String getConnectionStatusMessageID() {
		return connectionStatusMessageID;
	}

	public void setConnectionStatusMessageID(String connectionStatusMessageID) {
		this.connectionStatusMessageID = connectionStatusMessageID;
	}

	public String[] getConnectionStatusMessageInserts() {
		return connectionStatusMessageInserts;
	}

	public void setConnectionStatusMessageInserts(String[] connectionStatusMessageInserts) {
		this.connectionStatusMessageInserts = connectionStatusMessageInserts;
	}

	/**
	 * Back to an inactive connection with no targets and no message.
	 */
	public void clearData() {
		connectionStatus = "Inactive";
		numTargets = 0;
		targetResults = new ArrayList<PSTCopierXferResult>();
		connectionStatusMessageID = null;
		connectionStatusMessageInserts = new String[0];
	}
}
