/*
 * Reports the Soft Fence feature as enabled only when the box's Read Feature Codes data says soft
 * fence is enabled.
 */
package com.ibm.csm.server.hw.lic.ess;

import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

public class SoftFenceFeatureCode extends ESSHardwareEnabledFeatureCode {

	@Override
	public String getName() {
		return "Soft Fence";
	}

	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		// Null data counts as not enabled rather than throwing.
		return data != null && data.isSoftFenceEnabled();
	}
}
