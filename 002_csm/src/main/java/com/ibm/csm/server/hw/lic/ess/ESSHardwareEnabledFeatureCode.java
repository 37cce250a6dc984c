package com.ibm.csm.server.hw.lic.ess;

import com.ibm.csm.server.hw.lic.FeatureCode;
import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

/**
 * A feature code that the box reports as enabled in its Read Feature Codes data.
 */
public abstract class ESSHardwareEnabledFeatureCode implements FeatureCode {

	public abstract boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data);
}
