package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.StandardOptions;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds mirror_change_role. The confirmation option is always appended, so the command is sent as
 * a 'yes' command even when no role is given.
 */
public class ChangeRolesCommand extends XIVCommand {

	private final static String NAME = "mirror_change_role";

	private final static String TAG_NEWROLE = "new_role";
	private final static String TAG_TARGET = "target";

	private MirrorScope mirrorScope = null;
	private Role role = null;
	private String target = null;

	/**
	 * Constructor to build the change roles command for the given mirror scope.
	 * 
	 * @param mirrorScope
	 */
	public ChangeRolesCommand(final MirrorScope mirrorScope) {
		// With this constructor only the scope and the confirmation option are sent.
		super(NAME);

		if (mirrorScope == null) {
			throw new IllegalArgumentException("mirror scope object must not be null");
		}

		// set class fields
		this.mirrorScope = mirrorScope;
	}

	/**
	 * Constructor to build the change roles command for the given mirror scope
	 * with an optional new role and target.
	 * 
	 * @param mirrorScope
	 */
	public ChangeRolesCommand(final MirrorScope mirrorScope, final Role role, final String target) {
		super(NAME);

		if (mirrorScope == null) {
			throw new IllegalArgumentException("mirror scope object must not be null");
		}

		// set class fields
		this.mirrorScope = mirrorScope;
		this.role = role;
		this.target = target;
	}

	/**
	 * Argument order: scope first, then new_role, then target, and the confirmation option always
	 * last.
	 */
	@Override
	public Collection<Option> getParameters() {
		final Collection<Option> parameters = new ArrayList<Option>();

		// add the volume or consistency group parameter
		parameters.add(new NameValueArgument(this.mirrorScope.getTag(), this.mirrorScope.getName()));

		// add the new_role parameter if specified
		if (role != null) {
			// The new_role value is role.toString(), so that text must match what the command
			// accepts.
			parameters.add(new NameValueArgument(TAG_NEWROLE, role.toString()));
		}

		// add the target parameter if specified
		if (target != null) {
			parameters.add(new NameValueArgument(TAG_TARGET, target));
		}

		// make this a 'yes' command
		parameters.add(StandardOptions.confirmationOption());

		// return the parameters
		return parameters;
	}
}
