/*
 * Carries a SET_CGNAME dual control request holding the sequence name and the consistency group
 * name to set for the given session.
 */
package com.ibm.csm.common.events;

/**
 * A request to name the hardware consistency group of a role pair.
 */
public class SetCGNameDCEvent extends DualControlEvent {
	private static final long serialVersionUID = 1L;

	private final String sequenceName;
	private final String cgName;

	public SetCGNameDCEvent(String session, String requestingUser, String sequenceName, String cgName) {
		super(DualControlEventType.SET_CGNAME, session, requestingUser);
		this.sequenceName = sequenceName;
		this.cgName = cgName;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public String getCgName() {
		return cgName;
	}

	@Override
	public String toString() {
		// Both names are appended after the base text, sequence name first.
		return super.toString() + " " + sequenceName + " " + cgName;
	}
}
