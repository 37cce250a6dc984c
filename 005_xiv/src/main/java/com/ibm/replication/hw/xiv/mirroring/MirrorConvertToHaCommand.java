/*
 * Builds the mirror_convert_into_ha command for one mirror scope. getParameters returns a new list
 * holding one name/value argument, named by the scope's tag and valued by the scope's name.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/* Command class for Mirror_Convert_Into_HA Command */
public class MirrorConvertToHaCommand extends XIVCommand {

	private static final String NAME = "mirror_convert_into_ha";
	
	private MirrorScope mirrorScope = null;
	
	public MirrorConvertToHaCommand (MirrorScope mirrorScope) {
		super(NAME);
		// Rejecting null here, at construction, is what lets getParameters use mirrorScope without
		// its own check.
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
