/*
 * Builds the multisite_change_role command for one mirror scope, optionally naming the new role.
 * Each getParameters call returns a new list in a fixed order: the scope's tag/name argument, then
 * new_role when a role was given, then the standard confirmation option.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.StandardOptions;

import java.util.ArrayList;
import java.util.Collection;

/* Command class for Multisite_Change_Role command */
public class MultisiteChangeRolesCommand extends XIVCommand {

	private static final String NAME = "multisite_change_role";
	private static final String TAG_NEWROLE = "new_role";
	
	private MirrorScope mirrorScope = null;
	private Role role = null;
	
	/**
	 * Leaves role null, so the command goes out with no new_role argument.
	 */
	public MultisiteChangeRolesCommand (MirrorScope mirrorScope) {
		super(NAME);
		if (mirrorScope == null) {
			throw new IllegalArgumentException("mirror scope object must not be null");
		}
		this.mirrorScope = mirrorScope;		
	}
	
	
	/**
	 * Only the scope is checked, and a null role behaves the same as the one-argument constructor.
	 */
	public MultisiteChangeRolesCommand (MirrorScope mirrorScope, Role role) {
		super(NAME);
		if (mirrorScope == null) {
			throw new IllegalArgumentException("mirror scope object must not be null");
		}
		this.mirrorScope = mirrorScope;		
		this.role = role;
	}
	
	@Override
	public Collection<Option> getParameters() {
		Collection<Option> parameters = new ArrayList<Option>();
		parameters.add (new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
		// The role's toString() supplies the argument's value.
		if (role != null) {
			parameters.add (new NameValueArgument(TAG_NEWROLE, role.toString()));
		}
		// Appended on every call, whether or not a role was given.
		parameters.add (StandardOptions.confirmationOption());
		
		return parameters;
	}

}
