/*
 * Builds the multisite_register_standby_mirror command for one mirror scope; its only parameter is
 * a name-value pair of the scope's tag and name.
 * RemoteMirroringServiceImpl.registerStandbyForMultisite creates and runs it.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Registers the standby mirror of a multisite configuration for the provided MirrorScope.
 *  
 */
public class MultisiteRegisterStandbyCommand extends XIVCommand {
	
	private static final String NAME = "multisite_register_standby_mirror";
	
	private MirrorScope mirrorScope = null;
	
	public MultisiteRegisterStandbyCommand(MirrorScope mirrorScope) {
		super(NAME);
		// Rejecting null here lets getParameters use mirrorScope without a check of its own.
		if (mirrorScope == null) {
			throw new IllegalArgumentException("mirror scope object must not be null");
		}
		this.mirrorScope = mirrorScope;
	}
	
	@Override
	public Collection<Option> getParameters() {
		Collection<Option> parameters = new ArrayList<Option>();
		
		//  Mirror Scope
		parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
		
		return parameters;
	}
	
}
