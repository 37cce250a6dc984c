package com.ibm.storage.csm.gui.servlet;

import javax.servlet.http.HttpServletResponse;

/**
 * A request parameter was refused; getCode gives the HTTP status to answer with.
 */
public class HTTPParameterException extends Exception {
	private static final long serialVersionUID = 1L;

	public enum Error {
		REQUEST_ENTITY_TOO_LARGE(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE),
		BAD_REQUEST(HttpServletResponse.SC_BAD_REQUEST);

		private final int code;

		Error(int code) {
			this.code = code;
		}
	}

	private final Error error;

	public HTTPParameterException(String message, Error error) {
		super(message);
		this.error = error;
	}

	/**
	 * @return the HTTP status code
	 */
	public int getCode() {
		return error.code;
	}
}
