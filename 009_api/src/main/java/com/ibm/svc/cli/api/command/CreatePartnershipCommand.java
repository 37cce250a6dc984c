package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This command establishes a partnership between the local clustered system
 * and a remote clustered system for Metro and Global mirror operations.
 */
public class CreatePartnershipCommand extends BatchCommand {
	
	/**
	 * Bandwidth override, only passed when greater than 0.
	 */
	private int bandwidth = -1;

	/**
	 * The remote clustered system
	 */
	private String remoteCluster = null;
	
	/**
	 * Create a new partnership command
	 * @param remoteCluster cluster
	 */
	public CreatePartnershipCommand(String remoteCluster) {
		// -1 means no bandwidth option is sent.
		this(remoteCluster, -1);
	}
	
	/**
	 * Create a new partnership command
	 * @param remoteCluster cluster
	 * @param bandwidth bandwith for mirror operations
	 */
	public CreatePartnershipCommand(String remoteCluster, int bandwidth) {
		this.remoteCluster = remoteCluster;
		this.bandwidth = bandwidth;
	}
	
	@Override
	public CommandResult specificCreateCommandResult(int cmdIndex, String objectIdentifier, String errorCode, String cliMessage) {
		// The parsed identifier, code and message go straight into a plain CommandResult; cmdIndex
		// is not used.
		return new CommandResult(errorCode, objectIdentifier, cliMessage);
	}

	@Override
	public String[] getCommandStrings(CLIEnvironment environment) {
        ScriptletGenerator scriptGenerator = new ScriptletGenerator(environment, "svctask mkpartnership");
		
		// Zero and negative bandwidths are left off; only a positive value is passed.
		if ( bandwidth > 0 ) {
			scriptGenerator.addParameter("-bandwidth", Integer.toString(bandwidth));
		}
		
		// The cluster is added after any -bandwidth option, so it is the last parameter given to
		// the generator.
		scriptGenerator.addParameter(remoteCluster);
		
		return scriptGenerator.compile();
	}

	@Override
	public String getCommandName() {
		return "mkpartnership";
	}

}
