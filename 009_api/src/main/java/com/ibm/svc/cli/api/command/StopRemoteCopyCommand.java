package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.ConsistencyGroupResult;
import com.ibm.svc.cli.api.command.result.RemoteCopyPairResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This class is a batch command class that is responsible for providing all of the commands
 * necessary in order to interact with the SVC Remote Copy stop command.
 * 
 *
 */
public class StopRemoteCopyCommand extends BatchCommand {
	/**
	 * A null cgName selects relationship mode. Each constructor sets exactly one of cgName and
	 * rcNames.
	 */
	private String cgName = null;

	private String[] rcNames = null;

	/** allowAccess Write access to auxiliary volumes */
	private boolean allowAccess = false;

	/**
	 * Constructor for stopping multiple RC relationships
	 * 
	 * @param rcNames
	 *            to be stopped
	 * @param allowAccess
	 *            Write access to auxiliary volumes
	 */
	public StopRemoteCopyCommand(String[] rcNames, boolean allowAccess) {
		this.rcNames = rcNames;
		this.allowAccess = allowAccess;
	}

	/**
	 * Constructor for stopping a single Consitency Group
	 * 
	 * @param cgName
	 *            to be stopped
	 * @param allowAccess
	 *            Write access to auxiliary volumes
	 */
	public StopRemoteCopyCommand(String cgName, boolean allowAccess) {
		// rcNames stays null here, so every method must take the group path for this instance.
		this.cgName = cgName;
		this.allowAccess = allowAccess;
	}

	/**
	 * Convert the command strings into CommandResult object(s)
	 * 
	 * @param cmdIndex
	 *            Index of this command in the list of commands
	 * @param objectIdentifier
	 *            an implicit value
	 * @param errorCode
	 *            from CLI
	 * @param outputMessage
	 *            from CLI
	 * @return a command result
	 */
	public CommandResult specificCreateCommandResult(int cmdIndex,
			String objectIdentifier, String errorCode, String outputMessage) {
		// In group mode, every result is labelled with cgName whatever the cmdIndex. In
		// relationship mode, rcNames[cmdIndex] is used.
		if (cgName == null) {
			return new RemoteCopyPairResult(errorCode, outputMessage,
					rcNames[cmdIndex]);
		} else {
			return new ConsistencyGroupResult(errorCode, outputMessage, cgName);
		}

	}

	/**
	 * Generates command strings for the CLI command
	 * 
	 * @param env
	 * @return command strings with params
	 */
	public String[] getCommandStrings(CLIEnvironment env) {
		ScriptletGenerator scriptGenerator = null;
		if (cgName == null) {
			scriptGenerator = new ScriptletGenerator(env,
					"svctask stoprcrelationship");
		} else {
			scriptGenerator = new ScriptletGenerator(env,
					"svctask stoprcconsistgrp");
		}

		// svctask stoprcconsistgrp [-access] [-force]
		// myConsistGrp
		// svctask stoprcrelationship [-access] [-force] rc0[:rc1[:...]]

		// The order of the following parameters should match the documentation.
		if (allowAccess) {
			// -access is the only option this class sends. -force appears in the usage lines above
			// but is never added.
			scriptGenerator.addParameter("-access");
		}

		// The target goes last, after the options.
		if (cgName == null) {
			scriptGenerator.addParameter(rcNames);
		} else {
			scriptGenerator.addParameter(cgName);
		}

		return scriptGenerator.compile();
	}

	/**
	 * @return the stoprcrelationship or stoprcconsistgroup
	 */
	public String getCommandName() {
		// This uses the same null test as getCommandStrings, so the name matches the command that
		// was built.
		if (cgName == null) {
			return "stoprcrelationship";
		} else {
			return "stoprcconsistgrp";
		}
	}

}
