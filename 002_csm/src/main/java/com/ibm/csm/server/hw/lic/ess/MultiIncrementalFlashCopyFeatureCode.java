/*
 * Counts as installed only when the Read Feature Codes data reports multiple incremental FlashCopy
 * as supported; null data gives false.
 */
package com.ibm.csm.server.hw.lic.ess;

import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

public class MultiIncrementalFlashCopyFeatureCode extends ESSHardwareEnabledFeatureCode {

	@Override
	public String getName() {
		return "Multiple Incremental FlashCopy";
	}

	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		return data != null && data.isMultiIncrementalFCSupported();
	}
}
