package com.ibm.csm.server.session.driver;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.hw.xiv.XIVManager;

/**
 * Base of the XIV drivers: the XIV hardware manager and the two roles of the sequence
 * (sequence "H1-H2" has role 1 "H1" and role 2 "H2").
 */
public abstract class XIVBaseDriver extends DriverControl {

	private static final long serialVersionUID = 1L;

	public XIVBaseDriver(String driverName, String sessionName, String sequenceName) {
		super(driverName, sessionName, sequenceName);
	}

	protected XIVManager getHwProxy() {
		return CSM.getXivHwMgr();
	}

	/** @return the first role of the sequence */
	protected String getRole1() {
		return getSequenceName().split("-")[0];
	}

	/** @return the second role of the sequence */
	protected String getRole2() {
		return getSequenceName().split("-")[1];
	}
}
