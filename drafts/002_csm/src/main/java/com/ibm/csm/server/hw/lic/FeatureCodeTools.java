package com.ibm.csm.server.hw.lic;

import com.ibm.csm.server.CSMConfiguration;

/**
 * Settings that adjust feature code checks, read from the server configuration:
 * csm.server.featurecode.&lt;ClassName&gt;.minimum (a v.r.m.f code level) and
 * csm.server.featurecode.&lt;ClassName&gt;.enabled (true to treat the feature as installed).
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

	public static boolean isUserEnabled(FeatureCode featureCode) {
		return CSMConfiguration.get(PREFIX + featureCode.getClass().getSimpleName() + ".enabled", false);
	}
}
