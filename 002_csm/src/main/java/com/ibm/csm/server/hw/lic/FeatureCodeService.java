package com.ibm.csm.server.hw.lic;

/**
 * Answers for one storage system whether a feature code is installed.
 */
public interface FeatureCodeService {

	public boolean isFeatureCodeInstalled(FeatureCode featureCode);

	/**
	 * @param noHWCheck true to answer from cached data only, without querying the hardware
	 */
	public boolean isFeatureCodeInstalled(FeatureCode featureCode, boolean noHWCheck);
}
