package com.ibm.csm.server.session.driver;

import com.ibm.csm.server.session.ControlException;

/**
 * A driver that could not be built or run (for example no &lt;ControlClass&gt;Driver class for a
 * driver type).
 */
public class DriverException extends ControlException {

	private static final long serialVersionUID = 1L;

	public DriverException(String msgID, String[] inserts) {
		super(msgID, inserts);
	}
}
