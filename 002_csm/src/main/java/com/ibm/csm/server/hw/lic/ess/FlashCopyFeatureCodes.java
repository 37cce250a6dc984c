/*
 * Holds one shared instance of each of four FlashCopy-related feature codes, created when the
 * class loads.
 */
package com.ibm.csm.server.hw.lic.ess;

import com.ibm.csm.server.hw.lic.FeatureCode;

public class FlashCopyFeatureCodes {
	public static final FeatureCode PERSISTENT = new PersistentFlashCopyFeatureCode();
	public static final FeatureCode ESE = new ESEFlashCopyFeatureCode();
	public static final FeatureCode MULTI_INCREMENTAL = new MultiIncrementalFlashCopyFeatureCode();
	public static final FeatureCode SAFEGUARDED_COPY = new SafeguardedCopyFeatureCode();
}
