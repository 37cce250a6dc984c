/*
 * A checked exception for a failed FlashCopy query of one pair; it keeps the source and target IDs
 * for the caller.
 */
package com.ibm.csm.server.session.driver;

/**
 * The FlashCopy relationship query of a pair failed.
 */
public class FCQueryException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String sourceID;

	private final String targetID;

	public FCQueryException(String sourceID, String targetID) {
		// Both IDs also go into the message, as "FlashCopy query failed for A -> B".
		super("FlashCopy query failed for " + sourceID + " -> " + targetID);
		this.sourceID = sourceID;
		this.targetID = targetID;
	}

	public String getSourceID() {
		return sourceID;
	}

	public String getTargetID() {
		return targetID;
	}
}
