/*
 * Carries a SET_DUALCONTROL request with no session; enable tells whether dual control is to be
 * turned on or off.
 */
package com.ibm.csm.common.events;

/**
 * A request to turn dual control on or off.
 */
public class SetDCEvent extends DualControlEvent {
	private static final long serialVersionUID = 1L;

	private final boolean enable;

	public SetDCEvent(String requestingUser, boolean enable) {
		super(DualControlEventType.SET_DUALCONTROL, requestingUser);
		this.enable = enable;
	}

	public boolean isEnable() {
		return enable;
	}

	@Override
	public String toString() {
		// e.g. "SET_DUALCONTROL by admin enable".
		return super.toString() + (enable ? " enable" : " disable");
	}
}
