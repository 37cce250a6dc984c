package com.ibm.csm.server.hw.lic;

/**
 * The code level of a storage system.
 */
public interface CodeLevel {

	public int getVersion();

	public boolean isLessThan(CodeLevel other);

	public String getCodeLevelString();
}
