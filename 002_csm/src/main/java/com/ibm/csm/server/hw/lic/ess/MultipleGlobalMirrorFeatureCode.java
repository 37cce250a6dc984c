/*
 * Counts as installed when the Read Feature Codes data reports multiple Global Mirror phase one
 * support for CKD or for FB; null data gives false.
 */
package com.ibm.csm.server.hw.lic.ess;

import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

public class MultipleGlobalMirrorFeatureCode extends ESSHardwareEnabledFeatureCode {

	@Override
	public String getName() {
		return "Multiple Global Mirror";
	}

	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		return data != null && (data.isMultipleGMPhaseOneSupportedCKD() || data.isMultipleGMPhaseOneSupportedFB());
	}
}
