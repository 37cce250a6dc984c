package com.ibm.csm.common.communication;

import java.io.Serializable;

/**
 * One argument of a {@link CommandParcel}: its declared type and its value.
 */
public class CommandParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Class<?> type;
	private final Object value;

	public CommandParameter(Class<?> type, Object value) {
		this.type = type;
		this.value = value;
	}

	public Class<?> getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}
