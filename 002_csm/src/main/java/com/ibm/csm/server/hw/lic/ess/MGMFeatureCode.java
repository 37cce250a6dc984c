/*
 * Counts as installed only when the Read Feature Codes data reports Metro Global Mirror as
 * supported; null data gives false.
 */
package com.ibm.csm.server.hw.lic.ess;

import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

public class MGMFeatureCode extends ESSHardwareEnabledFeatureCode {

	@Override
	public String getName() {
		return "Metro Global Mirror";
	}

	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		return data != null && data.isMGMSupported();
	}
}
