package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds mirror_activate for one volume or consistency group, optionally on a named target.
 */
public class ActivateMirrorCommand extends XIVCommand {

	private static final String NAME = "mirror_activate";
	private static final String TAG_TARGET = "target";

	private MirrorScope mirrorScope = null;
	private String target = null;

	/**
	 * Constructor to build the activate command for the given mirror scope. The target name 
	 * is optional.
	 * 
	 * @param mirrorScope
	 * @param target
	 */
	public ActivateMirrorCommand(final MirrorScope mirrorScope, final String target) {
		super(NAME);

		if (mirrorScope == null) {
			throw new IllegalArgumentException("mirror scope object must not be null");
		}

		// set class fields
		this.mirrorScope = mirrorScope;
		// Null means no target argument is sent. An empty string is still passed on as a target
		// value.
		this.target = target;
	}

	@Override
	public Collection<Option> getParameters() {
		final Collection<Option> parameters = new ArrayList<Option>();

		// add the volume or consistency group parameter
		parameters.add(new NameValueArgument(this.mirrorScope.getTag(), this.mirrorScope.getName()));

		// add the target parameter if specified
		if (target != null) {
			parameters.add(new NameValueArgument(TAG_TARGET, target));
		}

		// return the parameters
		return parameters;
	}
}
