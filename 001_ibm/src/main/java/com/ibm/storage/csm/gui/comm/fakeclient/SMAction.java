package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;

import java.security.PrivilegedAction;

/**
 * A call of a server manager, run by FakeClient.cmd as the client's user. The CSMException the
 * call throws reaches the caller of cmd as it is, as if the call had been made directly.
 */
public abstract class SMAction<T> implements PrivilegedAction<T> {

	/**
	 * The call of the server manager.
	 */
	public abstract T call() throws CSMException;

	@Override
	public final T run() {
		try {
			return call();
		}
		catch (CSMException e) {
			throw SMAction.<RuntimeException> rethrow(e);
		}
	}

	/**
	 * Throws the exception without wrapping it; the compiler takes it as unchecked.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E rethrow(Throwable t) throws E {
		throw (E) t;
	}
}
