/*
 * Counts as installed only when the box's Read Feature Codes data reports Global Mirror pause with
 * consistency as supported; null data gives false.
 */
package com.ibm.csm.server.hw.lic.ess;

import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

public class GMPauseWithConsistencyFeatureCode extends ESSHardwareEnabledFeatureCode {

	@Override
	public String getName() {
		return "Global Mirror Pause with Consistency";
	}

	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		return data != null && data.isGMPauseWithConsistencySupported();
	}
}
