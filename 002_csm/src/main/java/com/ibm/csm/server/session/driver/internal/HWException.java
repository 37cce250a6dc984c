package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.server.session.ControlException;

/**
 * A call to a hardware manager that failed before it gave a result (the manager is missing or
 * threw); msgID (RMException's) names the message (IWNR2310E, IWNR2311E, IWNH1215E ...).
 */
public class HWException extends ControlException {

	private static final long serialVersionUID = 1L;

	public HWException(String msgID) {
		this(msgID, new String[0]);
	}

	public HWException(String msgID, String[] inserts) {
		super(msgID, inserts);
	}

	public HWException(String msgID, Throwable cause) {
		this(msgID);
		initCause(cause);
	}
}
