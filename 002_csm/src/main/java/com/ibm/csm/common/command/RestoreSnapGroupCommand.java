package com.ibm.csm.common.command;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;

import java.util.Collection;

/**
 * The Restore command of a snapshot group, with the groups it can restore from.
 */
public class RestoreSnapGroupCommand extends SnapGroupCommand {
	private static final long serialVersionUID = 1L;

	private final Collection<XIVSnapGroup> candidates;

	public RestoreSnapGroupCommand(Collection<XIVSnapGroup> candidates) {
		super("Restore", false);
		this.candidates = candidates;
	}

	public Collection<XIVSnapGroup> getCandidates() {
		return candidates;
	}
}
