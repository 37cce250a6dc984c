/*
 * Builds firewall rule commands for an HMC and runs them through SystemCommandHelper, returning
 * the command's exit code. Adding and deleting share one path: the format is filled with the
 * entry's direction and port, run with this helper's timeout, and the rc returned. On installs not
 * flagged as HMC nothing runs and 0 is returned.
 */
package com.ibm.csm.server.util;

import com.ibm.csm.common.net.FirewallEntry;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

/**
 * Runs HMC firewall commands from the server.
 */
public class HMCSystemHelper
{
	private final static String COMMAND_BASE = "/opt/esshmc/bin/mmhmccmd /opt/esshmc/bin/rsFirewallUtils.sh";
	/**
	 * The chain comes from the entry's direction and %d needs an integral port; direction "INPUT"
	 * with port 9559 gives "--chain INPUT -p tcp --dport 9559 -j ACCEPT".
	 */
	private final static String FORMAT_BASE = "--chain %s -p tcp --dport %d -j ACCEPT";
	private final static String ADDRULE = COMMAND_BASE + " --addRule " + FORMAT_BASE;
	private final static String DELETERULE = COMMAND_BASE + " --deleteRule " + FORMAT_BASE;

	/**
	 * Milliseconds, as SystemCommandHelper expects; falls back to the general system command
	 * default.
	 */
	private int timeout = CSMConfiguration.get(CSMConfiguration.HMC_SYSTEM_COMMAND_TIMEOUT, SystemCommandHelper.getDefaultTimeout());

	boolean isHMC = CSMConfiguration.get("csm.install.hmc", false);

	public HMCSystemHelper()
	{
	}

	public HMCSystemHelper(int timeout)
	{
		this();
		// The field initializer has already read the configured value; this replaces it.
		this.timeout = timeout;
	}

	public int addHmcFirewallEntry(FirewallEntry entry)
	{
		return runHmcFirewallCommand(ADDRULE, entry);
	}

	public int deleteHmcFirewallEntry(FirewallEntry entry)
	{
		return runHmcFirewallCommand(DELETERULE, entry);
	}

	private int runHmcFirewallCommand(String format, FirewallEntry entry)
	{
		final String METHOD = "runHmcFirewallCommand";
		Log.entry(this, METHOD);

		// Returning 0 here looks the same to callers as a rule that was applied.
		if(!isHMC) {
			Log.trace(this, METHOD, "Not an HMC, returning");
			return 0;
		}

		Log.trace(this, METHOD, format);
		Log.trace(this, METHOD, entry.toString());

		/* put the command together */
		String command = String.format(format, entry.getDirection(), entry.getPort());

		/* build the command */
		SystemCommandHelper helper = new SystemCommandHelper(command, timeout);

		/* run it */
		helper.runCommand();

		/* get the rc */
		return helper.getRc();
	}
}
