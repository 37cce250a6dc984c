package com.ibm.csm.server.hw.lic;

/**
 * A range of code levels on which a feature is supported.
 */
public interface CodeLevelInterval {

	public boolean contains(CodeLevel level);
}
