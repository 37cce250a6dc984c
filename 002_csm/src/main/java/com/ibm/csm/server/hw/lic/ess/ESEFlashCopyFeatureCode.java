package com.ibm.csm.server.hw.lic.ess;

import com.ibm.csm.server.hw.lic.CodeLevelFeatureCode;
import com.ibm.csm.server.hw.lic.CodeLevelInterval;
import com.ibm.csm.server.hw.lic.FeatureCodeTools;
import com.ibm.csm.server.hw.lic.MinimumCodeLevel;
import com.ibm.csm.server.hw.lic.VRMF;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Installed on boxes at or above a minimum code level.
 */
public class ESEFlashCopyFeatureCode implements CodeLevelFeatureCode {
	private static final VRMF DEFAULT_MINIMUM_CODE_LEVEL = new VRMF(7,6,20,0);

	@Override
	public String getName() {
		return "Extent Space Efficient FlashCopy";
	}

	@Override
	public Collection<CodeLevelInterval> getSupportedCodeLevels() {
		// A new one-interval list on each call, so a changed setting applies to the next check.
		ArrayList<CodeLevelInterval> supportedIntervals = new ArrayList<CodeLevelInterval>();
		supportedIntervals.add(new MinimumCodeLevel(FeatureCodeTools.getMinimumFeatureCodeLevel(this, DEFAULT_MINIMUM_CODE_LEVEL)));
		return supportedIntervals;
	}
}
