/*
 * Wraps one logical PPRC path between two LSSs. It returns both ends as NILSSIDWrapper objects and
 * the per-port details as NILogicalPPRCPathDataWrapper objects. Each end is checked to be an
 * NILSSID at runtime; any other class is logged and gives null instead of an exception, so callers
 * must handle a null end.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.ess.api.tools.Logger;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPath;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPathData;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

import java.util.ArrayList;
import java.util.Collection;

public class NILogicalPPRCPathWrapper {
	
	private final NILogicalPPRCPath path;

	public NILogicalPPRCPathWrapper(NILogicalPPRCPath pprcPath) {
		this.path = pprcPath;
	}
	
	/**
	 * A new wrapper is built on each call. The result is null, after logging, when the pair's
	 * source is not an NILSSID.
	 */
	public NILSSIDWrapper getSource() { 
		String METHOD = "getSource";
		NIResourceID sourceRes = this.path.getResourcePair().getSource();
		NILSSID source = null;
		if (sourceRes instanceof NILSSID)
			source = (NILSSID)sourceRes;
		else
			Logger.error(this, METHOD, "Unexpected source class.  Expected NILSSID but found: " + sourceRes.getClass().getName());
		if (source == null)
			return null;
		return new NILSSIDWrapper(source);
	}
	
	/**
	 * Same check as getSource, applied to the target of the resource pair.
	 */
	public NILSSIDWrapper getTarget() { 
		String METHOD = "getTarget";
		NIResourceID targetRes = this.path.getResourcePair().getTarget();
		NILSSID target = null;
		if (targetRes instanceof NILSSID)
			target = (NILSSID)targetRes;
		else
			Logger.error(this, METHOD, "Unexpected target class.  Expected NILSSID but found: " + targetRes.getClass().getName());
		if (target == null)
			return null;
		return new NILSSIDWrapper(target);
	}
	
	/**
	 * Builds a new list, sized to the array, with one wrapper per entry in array order. An empty
	 * array gives an empty list.
	 */
	public Collection<NILogicalPPRCPathDataWrapper> getPPRCPataData() {
		NILogicalPPRCPathData[] pathDataArray = this.path.getPPRCPathData();
		Collection<NILogicalPPRCPathDataWrapper> pathData = new ArrayList<NILogicalPPRCPathDataWrapper>(pathDataArray.length);
		for (NILogicalPPRCPathData pd: pathDataArray)
			pathData.add(new NILogicalPPRCPathDataWrapper(pd));
		return pathData;
	}
}
