package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.StandardOptions;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds mirror_change_schedule. The schedule is required, the target is optional, and the
 * confirmation option is always appended last.
 */
public class ChangeScheduleCommand extends XIVCommand {

	private final static String NAME = "mirror_change_schedule";

	private final static String TAG_SCHEDULE = "schedule";
	private final static String TAG_TARGET = "target";

	private MirrorScope mirrorScope = null;
	private String scheduleName = null;
	private String targetName = null;

	/**
	 * Constructor to build the change schedule command for the given mirror scope.
	 * 
	 * @param mirrorScope
	 * @param scheduleName
	 * @param targetName
	 */
	public ChangeScheduleCommand(final MirrorScope mirrorScope, final String scheduleName, final String targetName) {
		super(NAME);

		if (mirrorScope == null) {
			throw new IllegalArgumentException("mirror scope object must not be null");
		}

		// Checked here so getParameters never sends a missing or empty schedule argument.
		if ((scheduleName == null) || ("".equals(scheduleName))) {
			throw new IllegalArgumentException("schedule name must not be null or empty");
		}

		// set optional parameter for target_name
		if (targetName != null) {
			this.targetName = targetName;
		}

		// set class fields
		this.mirrorScope = mirrorScope;
		// The scope and schedule are stored only after both checks pass, so a failed check leaves
		// no half-built command.
		this.scheduleName = scheduleName;
	}

	@Override
	public Collection<Option> getParameters() {

		// create a list of the command parameters to return
		final Collection<Option> parameters = new ArrayList<Option>();

		// add the volume or consistency group parameter
		parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));

		// add the schedule name parameter
		parameters.add(new NameValueArgument(TAG_SCHEDULE, scheduleName));

		// add the target parameter if specified
		if (targetName != null) {
			parameters.add(new NameValueArgument(TAG_TARGET, targetName));
		}

		// make this a 'yes' command
		parameters.add(StandardOptions.confirmationOption());

		// return the parameters to the caller
		return parameters;
	}
}
