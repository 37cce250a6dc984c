/*
 * Reports Safeguarded Copy as enabled exactly when the box's feature-code query result says it is
 * supported.
 */
package com.ibm.csm.server.hw.lic.ess;

import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

public class SafeguardedCopyFeatureCode extends ESSHardwareEnabledFeatureCode {

	@Override
	public String getName() {
		return "Safeguarded Copy FlashCopy support";
	}

	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		return data.isSafeguardedCopySupported();
	}

}
