package com.ibm.csm.common.connections;

import java.io.Serializable;

/**
 * Names a z/OS system or sysplex. Two identifiers are equal when they are of the same kind and
 * have the same name.
 */
public abstract class ZOSIdentifier implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	protected ZOSIdentifier(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass()
			&& (name == null ? ((ZOSIdentifier) o).name == null : name.equals(((ZOSIdentifier) o).name));
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
