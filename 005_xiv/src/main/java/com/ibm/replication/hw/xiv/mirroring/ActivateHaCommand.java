package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds the ha_activate command. Its only argument names the volume or consistency group through
 * the scope's own tag and name.
 */
public class ActivateHaCommand extends XIVCommand {

	private static final String NAME = "ha_activate";

	private MirrorScope mirrorScope = null;

	/**
	 * Constructor to build the activate command for the given mirror scope.
	 * 
	 * @param mirrorScope
	 */
	public ActivateHaCommand(final MirrorScope mirrorScope) {
		super(NAME);

		// Rejected here so getParameters can use the scope without checking it again.
		if (mirrorScope == null) {
			throw new IllegalArgumentException("mirror scope object must not be null");
		}

		// set class fields
		this.mirrorScope = mirrorScope;
	}

	@Override
	public Collection<Option> getParameters() {
		final Collection<Option> parameters = new ArrayList<Option>();

		// add the volume or consistency group parameter
		parameters.add(new NameValueArgument(this.mirrorScope.getTag(), this.mirrorScope.getName()));

		// return the parameters
		return parameters;
	}
}
