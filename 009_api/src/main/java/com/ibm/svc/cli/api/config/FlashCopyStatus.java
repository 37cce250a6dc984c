package com.ibm.svc.cli.api.config;

/**
 * This class represents a Flash Copy Status.
 * The methods 'supported' by this class are listed below:
 *  - fromString
 */
public enum FlashCopyStatus {
	/**
	 * Each constant carries the lower-case text that fromString matches. A new constant is only
	 * recognised once fromString tests it.
	 */
	IDLE_OR_COPIED("idle_or_copied"),
	PREPARING("preparing"),
	PREPARED("prepared"),
	COPYING("copying"),
	STOPPED("stopped"),
	SUSPENDED("suspended"),
	STOPPING("stopping"),
	UNKNOWN("unknown");
	
	private String text = null;
	
	private FlashCopyStatus(String text) {
		this.text = text;
	}
	
	/**
	 * Parses strings and returns enums of this type.
	 * The string is compared with 'ignore case'.
	 */
	public static FlashCopyStatus fromString(String s) {
		// The constant's text is the receiver, so a null s just fails every comparison and ends as
		// UNKNOWN. Case is ignored, so "Stopped" gives STOPPED.
		if (IDLE_OR_COPIED.text.equalsIgnoreCase(s)) {
			return IDLE_OR_COPIED;
		}
		else if (PREPARING.text.equalsIgnoreCase(s)) {
			return PREPARING;
		}
		else if (PREPARED.text.equalsIgnoreCase(s)) {
			return PREPARED;
		}
		else if (COPYING.text.equalsIgnoreCase(s)) {
			return COPYING;
		}
		else if (STOPPED.text.equalsIgnoreCase(s)) {
			return STOPPED;
		}
		else if (SUSPENDED.text.equalsIgnoreCase(s)) {
			return SUSPENDED;
		}
		else if (STOPPING.text.equalsIgnoreCase(s)) {
			return STOPPING;
		}
		else {
			return UNKNOWN;
		}
	}
}
