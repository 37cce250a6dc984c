package com.ibm.csm.server.session.driver.paths;

import com.ibm.csm.server.CSM;

/**
 * One end of an ESS path: box, LSS and SSID; the WWNN of the box comes from the ESS hardware
 * manager.
 */
public class ESSLogicalSubSystem {

	private final String boxName;

	private final int lss;

	private final int ssid;

	public ESSLogicalSubSystem(String boxName, int lss, int ssid) {
		this.boxName = boxName;
		this.lss = lss;
		this.ssid = ssid;
	}

	public String getBoxName() {
		return boxName;
	}

	public int getLSS() {
		return lss;
	}

	public int getSSID() {
		return ssid;
	}

	/** @return the WWNN of the box as a hex string, null if the box is not known */
	public String getWWNN() {
		return CSM.getEssHwMgr().findEssWNNNAsString(boxName);
	}

	@Override
	public String toString() {
		return boxName + ":" + Integer.toHexString(lss) + "(" + Integer.toHexString(ssid) + ")";
	}
}
