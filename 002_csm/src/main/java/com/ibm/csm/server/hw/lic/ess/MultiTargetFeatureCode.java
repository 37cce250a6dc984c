package com.ibm.csm.server.hw.lic.ess;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.lic.CodeLevel;
import com.ibm.csm.server.hw.lic.CodeLevelFeatureCode;
import com.ibm.csm.server.hw.lic.CodeLevelInterval;
import com.ibm.csm.server.hw.lic.FeatureCodeTools;
import com.ibm.csm.server.hw.lic.MinimumCodeLevel;
import com.ibm.csm.server.hw.lic.VRMF;
import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Defines the ESS Multi-Target Support feature code. The feature is detected from the
 * hardware query result; a minimum code level check is only applied when enabled
 * by the configuration property "csm.server.check_code_level_for_mt_feature".
 */
public class MultiTargetFeatureCode extends ESSHardwareEnabledFeatureCode implements CodeLevelFeatureCode {
	
	private static final VRMF DEFAULT_MINIMUM_CODE_LEVEL = new VRMF(7,7,40,1);
	/**
	 * The flag is an instance field, so the setting is read when each object is constructed. It
	 * defaults to false, which means that by default only the hardware flag decides this feature.
	 */
	private boolean CHECK_CODE_LEVEL = CSMConfiguration.get("csm.server.check_code_level_for_mt_feature", false);


	@Override
	 public String getName() {
		 return "Multi-Target Support";
	}

	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		// A null result reports the feature as absent instead of throwing.
		if (data == null) {
			return false;
		}
		return data.isMultiTargetSupported();
	}

	@Override
	public Collection<CodeLevelInterval> getSupportedCodeLevels() {
		ArrayList<CodeLevelInterval> supportedIntervals = new ArrayList<CodeLevelInterval>();
		CodeLevel minimumCodeLevel = this.getMinimumCodeLevel();
		supportedIntervals.add(new MinimumCodeLevel(minimumCodeLevel));

		return supportedIntervals;
	}
	
	public CodeLevel getMinimumCodeLevel() {
		CodeLevel minimumCodeLevel = FeatureCodeTools.getMinimumFeatureCodeLevel(this, DEFAULT_MINIMUM_CODE_LEVEL);
		return minimumCodeLevel;
	}
	
	public boolean shouldCheckCodeLeve() {
		return CHECK_CODE_LEVEL;
	}
}
