/*
 * Counts as installed only when the box's Read Feature Codes data marks Extent Space Efficient
 * remote copy enabled; null data gives false.
 */
package com.ibm.csm.server.hw.lic.ess;

import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

public class ESERemoteCopyFeatureCode extends ESSHardwareEnabledFeatureCode {

	@Override
	public String getName() {
		return "Extent Space Efficient Remote Copy";
	}

	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		return data != null && data.isESERemoteCopyFeatureCodeEnabled();
	}
}
