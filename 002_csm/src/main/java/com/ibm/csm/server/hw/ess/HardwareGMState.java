package com.ibm.csm.server.hw.ess;

/**
 * The state of a Global Mirror master as the box reports it in the async PPRC status: 1 active,
 * 2 paused, 3 fatal, 7 paused with consistency, 9 paused by the box.
 */
public enum HardwareGMState {
	ACTIVE(1), PAUSED(2), FATAL(3), PAUSED_WITH_CONSISTENCY(7), PAUSED_BY_STORAGE(9), UNKNOWN(-1);

	private final int state;

	private HardwareGMState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	/**
	 * @return the state with the code, UNKNOWN for a code the box does not report
	 */
	public static HardwareGMState fromInt(int state) {
		for (HardwareGMState s : values()) {
			if (s.state == state) {
				return s;
			}
		}
		return UNKNOWN;
	}
}
