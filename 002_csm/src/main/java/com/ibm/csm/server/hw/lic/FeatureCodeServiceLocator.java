/*
 * Hands out one FeatureCodeService per box name from a process-wide singleton, creating it on the
 * first request and reusing it afterwards. The device type matters only on that first request.
 * Later calls for the same box name return the cached service whatever type they pass, because the
 * cache key is the box name alone.
 */
package com.ibm.csm.server.hw.lic;

import com.ibm.csm.server.hw.lic.ess.ESSFeatureCodeService;
import com.ibm.csm.server.hw.lic.svc.SVCFeatureCodeService;

import java.util.Hashtable;

public class FeatureCodeServiceLocator {
	private static FeatureCodeServiceLocator instance = new FeatureCodeServiceLocator();
	private Hashtable<String, FeatureCodeService> cachedServices = new Hashtable<String, FeatureCodeService>();

	public static final int LOCATOR_TYPE_ESS = 0;
	public static final int LOCATOR_TYPE_SVC = 1;
	public static final int LOCATOR_TYPE_XIV = 2;
	
	public FeatureCodeService getFeatureCodeService(String boxName) {
		return getFeatureCodeService(boxName, LOCATOR_TYPE_ESS);
	}
	
	public FeatureCodeService getFeatureCodeService(String boxName, int devType) {
		FeatureCodeService service = cachedServices.get(boxName);
		if (service == null) {
			service = createNewService(boxName, devType);
			cachedServices.put(boxName, service);
		}
		return service;
	}
	
	protected FeatureCodeService createNewService(String boxName, int devType) {
		// unknown device types fall back to the ESS implementation
		switch (devType) {
		case LOCATOR_TYPE_ESS:
			return new ESSFeatureCodeService(boxName);
		case LOCATOR_TYPE_SVC:
			return new SVCFeatureCodeService(boxName);
		// LOCATOR_TYPE_XIV (2) has no case of its own, so an XIV request also gets an
		// ESSFeatureCodeService.
		default: return new ESSFeatureCodeService(boxName);
		}
	}
	
	public static FeatureCodeServiceLocator getInstance() {
		return instance;
	}	
}
