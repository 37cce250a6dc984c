package com.ibm.csm.common.communication;

import java.io.Serializable;

/**
 * A call a client asks the server to make: a method of one of the server's manager interfaces
 * (com.ibm.csm.common.iface) with its arguments.
 */
public class CommandParcel implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Class<?> iface;
	private final String cmd;
	private final CommandParameter[] parameters;

	public CommandParcel(Class<?> iface, String cmd, CommandParameter[] parameters) {
		this.iface = iface;
		this.cmd = cmd;
		this.parameters = parameters == null ? new CommandParameter[0] : parameters;
	}

	public Class<?> getInterface() {
		return iface;
	}

	/** The method name. */
	public String getCmd() {
		return cmd;
	}

	public CommandParameter[] getParameters() {
		return parameters;
	}

	public Class<?>[] getParameterTypes() {
		Class<?>[] types = new Class<?>[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			types[i] = parameters[i].getType();
		}
		return types;
	}

	public Object[] getParameterValues() {
		Object[] values = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			values[i] = parameters[i].getValue();
		}
		return values;
	}

	@Override
	public String toString() {
		return iface.getSimpleName() + "." + cmd;
	}
}
