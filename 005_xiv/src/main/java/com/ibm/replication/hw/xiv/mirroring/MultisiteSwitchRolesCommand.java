/*
 * Builds the multisite_switch_roles command for one mirror scope. It sends the scope's tag and
 * name, a verify_standby=Yes argument only when verification was requested, and then the standard
 * confirmation option. RemoteMirroringServiceImpl creates it either with verify false or with the
 * caller's flag.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.StandardOptions;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Switches the multisite roles of the named MirrorScope, optionally verifying the standby.
 */
public class MultisiteSwitchRolesCommand extends XIVCommand {
	
	private static final String NAME = "multisite_switch_roles";
	private static final String TAG_VEFIRY_STANDBY = "verify_standby";
	
	private MirrorScope mirrorScope = null;
	private boolean verifyStandby = false;
	
	public MultisiteSwitchRolesCommand(MirrorScope mirrorScope, boolean verify) {
		super(NAME);
		// Null is rejected up front because getParameters reads the scope without checking it.
		if (mirrorScope == null) {
			throw new IllegalArgumentException("mirror scope object must not be null");
		}
		this.mirrorScope = mirrorScope;
		this.verifyStandby = verify;
	}
	
	@Override
	public Collection<Option> getParameters() {
		Collection<Option> parameters = new ArrayList<Option>();
		
		
		//  Mirror Scope
		parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
		
		// When the flag is false the argument is left out entirely rather than sent as No.
		if (this.verifyStandby) {
			parameters.add(new NameValueArgument(TAG_VEFIRY_STANDBY, "Yes"));
		}
		//  confirmation
		parameters.add(StandardOptions.confirmationOption());
		
		return parameters;
	}
	
}
