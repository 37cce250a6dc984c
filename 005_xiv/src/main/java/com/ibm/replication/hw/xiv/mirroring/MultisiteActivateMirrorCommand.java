/*
 * Builds the multisite_activate_async_mirror command for one mirror scope. The constructor refuses
 * a null scope, and each getParameters call returns a new one-element list whose argument is named
 * by the scope's tag and valued by its name.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

public class MultisiteActivateMirrorCommand extends XIVCommand {

	private static final String NAME = "multisite_activate_async_mirror";
	
	private MirrorScope mirrorScope = null;
	
	public MultisiteActivateMirrorCommand (MirrorScope mirrorScope) {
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

		return parameters;
	}

}
