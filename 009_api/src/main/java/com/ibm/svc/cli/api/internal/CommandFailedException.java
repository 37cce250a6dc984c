package com.ibm.svc.cli.api.internal;

public class CommandFailedException extends Exception {
	private static final long serialVersionUID = 1;

	public CommandFailedException(String message) {
		super(message);
	}

	/**
	 * Pulls the first word of message (the ID)
	 * 
	 * @return return the first word of the message
	 */
	public String getMessageIdentifier() {
		// Example: "IWNH1215E End token not found" yields "IWNH1215E". A message with no space, or
		// one starting with a space, is returned whole.
		String message = this.getMessage();
		if (message == null) {
			return null;
		}
		if (message.indexOf(' ') > 0) {
			return message.substring(0, message.indexOf(' '));
		} else {
			return message;
		}
	}
}
