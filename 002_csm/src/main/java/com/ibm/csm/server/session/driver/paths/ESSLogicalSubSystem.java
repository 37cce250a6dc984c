package com.ibm.csm.server.session.driver.paths;

import com.ibm.csm.server.CSM;

import java.io.Serializable;

/**
 * One end of an ESS path: box, LSS and SSID; the WWNN of the box comes from the ESS hardware
 * manager. It is kept with the serialized driver.
 */
public class ESSLogicalSubSystem implements Serializable {

	private static final long serialVersionUID = 1L;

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

	/** @return the WWNN of the box in decimal, as the paths carry it; null if the box is not known */
	public String getWWNN() {
		long wwnn = CSM.getEssHwMgr().findEssWwnn(boxName);
		return wwnn == -1L ? null : Long.toString(wwnn);
	}

	@Override
	public String toString() {
		return boxName + ":" + Integer.toHexString(lss) + "(" + Integer.toHexString(ssid) + ")";
	}
}
