package com.ibm.csm.common.command;

import java.io.Serializable;

/**
 * A command that can be run on a snapshot group, and whether it can be run on several groups at
 * once.
 */
public class SnapGroupCommand implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final boolean multiSelect;

	public SnapGroupCommand(String name, boolean multiSelect) {
		this.name = name;
		this.multiSelect = multiSelect;
	}

	public String getName() {
		return name;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}
}
