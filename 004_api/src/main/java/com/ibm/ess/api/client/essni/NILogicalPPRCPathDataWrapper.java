/*
 * Turns one NILogicalPPRCPathData entry into plain values: the path state and reason code from its
 * status object, and the port numbers at the primary and secondary ends. Each getter reads through
 * the wrapped object on every call, so nothing is cached and later changes to that object show up
 * in later calls.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.ess.api.tools.Logger;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPathData;
import com.ibm.storage.ess.ni.identifiers.NIESCONPortID;
import com.ibm.storage.ess.ni.identifiers.NIFCPPortID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NISwitchPortID;

public class NILogicalPPRCPathDataWrapper {

	private final NILogicalPPRCPathData pathData;
	
	public NILogicalPPRCPathDataWrapper(NILogicalPPRCPathData pprcPathData) {
		this.pathData = pprcPathData;
	}

	public int getPathState() {
		return this.pathData.getPPRCPathStatus().getPathState();
	}
	
	public int getReasonCode() {
		return this.pathData.getPPRCPathStatus().getReasonCode();
	}
	
	public int getSourcePortID() {
		return this.pathData.getPrimaryPortID().getPortID();
	}

	/**
	 * An ESCON primary port gives true. FCP and every other port class give false, so false does
	 * not prove the port is FCP.
	 */
	public boolean isESCONPort() {
		if (this.pathData.getPrimaryPortID() instanceof NIESCONPortID)
			return true;
		else if (this.pathData.getPrimaryPortID() instanceof NIFCPPortID)
			return false;
		return false;
	}

	/**
	 * FCP ports give getPortID() and switch ports give getPort(). For any other class the -1 set
	 * below is returned and the mismatch is only logged, so callers must check for -1 before using
	 * the value as a port.
	 */
	public int getTargetPortID() {
		String METHOD = "getSourcePortID";
		NIResourceID targetRes = this.pathData.getSecondaryPortID();
		int ii = -1;
		if ((targetRes instanceof NIFCPPortID) || (targetRes instanceof NISwitchPortID)) {
			if (targetRes instanceof NIFCPPortID)
			   ii = ((NIFCPPortID)targetRes).getPortID();
			else // NISwitchPortID
			   ii = ((NISwitchPortID)targetRes).getPort();
		}
		else
			Logger.error(this, METHOD, "Unexpected target class.  Expected NIHostPortID but found: " + targetRes.getClass().getName());
		return ii;
	}
}
