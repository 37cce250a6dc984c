package com.ibm.csm.server.hw.lic;

/**
 * All known code levels at or above a minimum.
 */
public class MinimumCodeLevel implements CodeLevelInterval {
	private CodeLevel minimum;

	public MinimumCodeLevel(CodeLevel minimum) {
		this.minimum = minimum;
	}

	@Override
	public boolean contains(CodeLevel level) {
		return level != null && !level.equals(VRMF.UNKNOWN) && !level.isLessThan(minimum);
	}

	@Override
	public String toString() {
		return ">= " + minimum;
	}
}
