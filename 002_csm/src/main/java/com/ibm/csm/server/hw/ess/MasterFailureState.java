package com.ibm.csm.server.hw.ess;

/**
 * The state that a Global Mirror master was in when its most recent consistency group failed, read
 * with the codes of the master states (see HardwareGMState); NOT_APPLICABLE when no failure was
 * recorded.
 */
public enum MasterFailureState {
	NOT_APPLICABLE, ACTIVE, PAUSED, FATAL, PAUSED_WITH_CONSISTENCY, PAUSED_BY_STORAGE, UNKNOWN;

	public static MasterFailureState fromInt(int state) {
		return valueOf(HardwareGMState.fromInt(state).name());
	}
}
