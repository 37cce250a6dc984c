package com.ibm.csm.server.hw.lic;

import com.ibm.csm.server.CSMConfiguration;

/**
 * Settings that adjust feature code checks, read from the server configuration:
 * csm.server.featurecode.&lt;ClassName&gt;.minimum (a v.r.m.f code level).
 */
public class FeatureCodeTools {
	private static final String PREFIX = "csm.server.featurecode.";

	public static CodeLevel getMinimumFeatureCodeLevel(FeatureCode featureCode, CodeLevel defaultLevel) {
		String value = CSMConfiguration.get(PREFIX + featureCode.getClass().getSimpleName() + ".minimum", null);
		if (value == null) {
			return defaultLevel;
		}
		CodeLevel level = VRMF.parseString(value);
		return level.equals(VRMF.UNKNOWN) ? defaultLevel : level;
	}

	/**
	 * Whether the feature counts as installed whatever the box reports. The hardware enabled
	 * feature codes are the licensed functions of the box, and no setting turns one on: always
	 * false.
	 */
	public static boolean isUserEnabled(FeatureCode featureCode) {
		return false;
	}
}
