package com.ibm.csm.server.session.driver.gm;

import com.ibm.csm.server.session.driver.ESSGMMasterSelector;

/**
 * The Global Mirror master of a session at one moment: the box, LSS and SSID the master selector
 * chose and the hardware session number, as one value to query the master with.
 */
public class Master {

	private final String boxName;
	private final int lss;
	private final int ssid;
	private final int sessionID;

	public Master(ESSGMMasterSelector selector, int sessionID) {
		this.boxName = selector.getMaster();
		this.lss = selector.getMasterLSS();
		this.ssid = selector.getMasterSSID();
		this.sessionID = sessionID;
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

	public int getSessionID() {
		return sessionID;
	}

	@Override
	public String toString() {
		return boxName + " LSS 0x" + Integer.toHexString(lss) + " SSID 0x" + Integer.toHexString(ssid) + " session 0x"
				+ Integer.toHexString(sessionID);
	}
}
