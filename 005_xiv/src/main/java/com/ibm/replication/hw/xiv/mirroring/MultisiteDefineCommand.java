/*
 * Builds the multisite_define command for one mirror scope. The constructor rejects a null scope
 * so getParameters can use it without checking. Each call returns a new list holding the scope's
 * tag/name argument followed by the standard confirmation option.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.StandardOptions;

import java.util.ArrayList;
import java.util.Collection;

/* Command class for Multisite_Define Command */
public class MultisiteDefineCommand extends XIVCommand {

	private static final String NAME = "multisite_define";
	
	private MirrorScope mirrorScope = null;
	
	public MultisiteDefineCommand (MirrorScope mirrorScope) {
		super(NAME);
		if (mirrorScope == null) {
			throw new IllegalArgumentException("mirror scope object must not be null");
		}
		this.mirrorScope = mirrorScope;		
	}


	@Override
	public Collection<Option> getParameters() {
		Collection<Option> parameters = new ArrayList<Option>();
		parameters.add (new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
		// Added after the scope argument on every call, so the list always has exactly two
		// entries.
		parameters.add (StandardOptions.confirmationOption());
		
		return parameters;
	}

}
