package com.ibm.csm.server.session.driver.query;

import com.ibm.csm.server.db.objects.DriverLocal;

/**
 * Selects the drivers that DriverFinder.findDrivers returns.
 */
public interface DriverFilter {

	boolean accept(DriverLocal driver);
}
