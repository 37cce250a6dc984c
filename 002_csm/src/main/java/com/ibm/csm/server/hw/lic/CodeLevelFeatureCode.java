package com.ibm.csm.server.hw.lic;

import java.util.Collection;

/**
 * A feature code that is installed when the code level of the box lies in one of its intervals.
 */
public interface CodeLevelFeatureCode extends FeatureCode {

	public Collection<CodeLevelInterval> getSupportedCodeLevels();
}
