package com.ibm.csm.client;

/**
 * Runs a support order ("NUMBER?ARG?ARG...") on a session.
 */
public abstract class EmperorClient {
	/**
	 * @return 0 when the order ran, otherwise a code telling why not
	 */
	public abstract int execute(String sessionName, String cmd);
}
