/*
 * Selects drivers by exact, case-sensitive equality of their session name.
 */
package com.ibm.csm.server.session.driver.query;

import com.ibm.csm.server.db.objects.DriverLocal;

/**
 * Accepts the drivers of one session.
 */
public class SessionNameDriverFilter implements DriverFilter {

	private final String sessionName;

	public SessionNameDriverFilter(String sessionName) {
		this.sessionName = sessionName;
	}

	@Override
	public boolean accept(DriverLocal driver) {
		// A null sessionName makes this throw; a driver with no session name is rejected.
		return sessionName.equals(driver.getSessionName());
	}
}
