package com.ibm.csm.server.net;

import com.ibm.csm.common.net.FirewallDirection;
import com.ibm.csm.common.net.FirewallEntry;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.util.HMCSystemHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * This class manages firewall administrative functions and maintains firewall entries
 * together with the components that use them.
 */
public class FirewallMgr {
	/**
	 * The check is repeated inside this lock so that two threads passing the outer check together
	 * still create only one instance.
	 */
	private static volatile FirewallMgr theFirewall = null;
	private static Object LOCK = new Object();
	/**
	 * Maps each firewall entry to the components that use it. Keys match by FirewallEntry equals
	 * and hashCode. An entry stays here until its last component is removed.
	 */
	Map<FirewallEntry, List<String>> entries = new HashMap<FirewallEntry, List<String>>();
	/**
	 * Read once when the singleton is built. When false, no firewall command ever runs and every
	 * call returns the success result.
	 */
	private boolean isHMC = CSMConfiguration.get("csm.install.hmc", false);
	
	/**
	 * Adding or removing one of these entries still updates component tracking, but no command is
	 * issued for it.
	 */
	private static Set<FirewallEntry> defaultEntries = new HashSet<FirewallEntry>();
	static {
		defaultEntries.add(new FirewallEntry(9560, FirewallDirection.INPUT));
		defaultEntries.add(new FirewallEntry(9561, FirewallDirection.INPUT));
		defaultEntries.add(new FirewallEntry(9560, FirewallDirection.OUTPUT));
		defaultEntries.add(new FirewallEntry(9561, FirewallDirection.OUTPUT));
		defaultEntries.add(new FirewallEntry(5858, FirewallDirection.OUTPUT));
		defaultEntries.add(new FirewallEntry(389, FirewallDirection.OUTPUT));
		defaultEntries.add(new FirewallEntry(636, FirewallDirection.OUTPUT));
		defaultEntries.add(new FirewallEntry(25, FirewallDirection.OUTPUT));
		defaultEntries.add(new FirewallEntry(162, FirewallDirection.OUTPUT));
		defaultEntries.add(new FirewallEntry(443, FirewallDirection.OUTPUT));
		defaultEntries.add(new FirewallEntry(20, FirewallDirection.OUTPUT));
		defaultEntries.add(new FirewallEntry(21, FirewallDirection.OUTPUT));
		defaultEntries.add(new FirewallEntry(22, FirewallDirection.OUTPUT));
		defaultEntries.add(new FirewallEntry(23, FirewallDirection.OUTPUT));
		defaultEntries.add(new FirewallEntry(24, FirewallDirection.OUTPUT));		
	}

	/**
	 * Returns the firewall admin.
	 * 
	 * @return the firewall admin
	 */
	public static FirewallMgr getFirewallMgr() {
		if (theFirewall == null) {
			synchronized (LOCK) {
				if (theFirewall == null) {
					theFirewall = new FirewallMgr();
				}
			}
		}
		return theFirewall;
	}

	private FirewallMgr() {
	}

	/**
	 * This method adds a firewall entry for a component.
	 * Multiple components can be associated with a single entry so the component is added to
	 * the list of associated components.  The firewall add command is submitted each time.
	 * 
	 * @param entry The entry to add
	 * @param component The component to associate with this entry.
	 * 
	 * @return A CmdResult of the firewall command
	 */
	public CmdResult addEntry (FirewallEntry entry, String component) {
		String METHOD = "addEntry";
		Log.entry(this, METHOD);
		// Success result returned when there is nothing to report.
		CmdResult result = new CmdResult("IWNR4990I", new String[0]);

		Log.trace(this, METHOD, "Adding entry " + entry.toString() + " for component " + component);
		// Updating the map and issuing the command under one lock keeps concurrent add and remove
		// calls for the same entry from interleaving.
		synchronized (LOCK) {
			List<String>components = entries.get(entry);
			if (components == null) {
				Log.trace(this, METHOD, "Entry does not exist, creating new entry.");
				components = new LinkedList <String>();
				entries.put(entry, components);
			}
			if (!components.contains(component)) {
				Log.trace(this, METHOD, "Associating entry for component " + component);
				components.add(component);
			}
			// Issued on every call, even when the entry and component were already tracked, so a
			// repeated add re-sends the command.
			result = submitAddFirewallCommand(entry);
		}
		return result;
	}
	
	/**
	 * Removes the entry and drops the associated component.
	 * Figures out if this was the last associated component (removes the firewall entry if there
	 * are no more associations)
	 * 
	 * @param entry The entry to remove
	 * @param component The component
	 * 
	 * @return A command Result with return code
	 */
	public CmdResult removeEntry(FirewallEntry entry, String component) {
		String METHOD="removeEntry";
		Log.entry(this, METHOD);
		CmdResult result = new CmdResult("IWNR4990I", new String[0]);
		
		Log.trace(this, METHOD, "Removing entry " + entry.toString() + 
				" for component " + component);
		synchronized (LOCK) {
			List<String>components = entries.get(entry);
			// An untracked entry is not an error: success is returned and no command runs.
			if (components == null) {
				Log.trace(this, METHOD, "Firewall entry not found, doing nothing");
				return result;
			}
			// Remove association with current component
			if (components.contains(component)) {
				Log.trace(this, METHOD, "Removing association entry for component " + component);
				// Only one copy is ever present because addEntry checks contains first, so
				// removing the first match drops the association completely.
				components.remove(component);
				if (components.isEmpty()) {
					Log.trace(this, METHOD, "No more components associated with entry, removing firewall entry.");
					// No more components are using this entry, remove it.
					entries.remove(entry);
					// The map entry is already gone when this runs, so a failed delete still
					// leaves the entry untracked.
					result = submitDeleteFirewallCommand(entry);
				}
			}
			return result;
		}		
	}
	
	/**
	 * Returns the firewall entry set.
	 * 
	 * @return A copy of the set of the actual firewall entries.  Modifications to the set do not
	 * affect the underlying entries.
	 */
	public Set<FirewallEntry> getFirewallEntries () {
		synchronized (LOCK) {
			Set<FirewallEntry> set = new HashSet<FirewallEntry>(entries.keySet());
			return set;
		}
	}
	
	/**
	 * Method for generating a delete firewall command
	 * 
	 * @param entry The entry to be removed
	 * @return A CmdResult with a returncode basicallly
	 */
	private CmdResult submitDeleteFirewallCommand(FirewallEntry entry) {
		String METHOD = "submitDeleteFirewallCommand";
		Log.entry(this, METHOD);
		// The lambda runs only after the HMC and default-entry checks pass. Each call builds its
		// own helper.
		return submitFirewallCommand(entry, (t) -> {
			HMCSystemHelper helper = new HMCSystemHelper();
			return helper.deleteHmcFirewallEntry(t);
		});
	}
	
	/**
	 * Method for generating an add firewall command.
	 * 
	 * @param entry The firewall entry to be added
	 * @return A Result of the firewall command
	 */
	private CmdResult submitAddFirewallCommand(FirewallEntry entry) {
		String METHOD = "submitAddFirewallCommand";
		Log.entry(this, METHOD);
		
		return submitFirewallCommand(entry, (t) -> {
			HMCSystemHelper helper = new HMCSystemHelper();
			return helper.addHmcFirewallEntry(t);
		});
	}
	
	/**
	 * This method does some basic checking and then executes the supplied function to
	 * actually perform a firewall operation.
	 * 
	 * @param entry The firewall entry of interest
	 * @param perform The action to be taken with the firewall entry
	 * @return A result suitable for returning to the client with a return code and/or error info
	 */
	private CmdResult submitFirewallCommand(FirewallEntry entry, Function<FirewallEntry, Integer> perform) {
		String METHOD = "submitFirewallCommand";
		CmdResult result = new CmdResult("IWNR4990I", new String[0]);
		
		// Check if on an HMC
		if (!isHMC) {
			Log.trace(this, METHOD, "Not an HMC, returning.");
			return result;
		}
		//Check for default firewall entries (these already exist on the HMC)
		if (defaultEntries.contains(entry)) {
			Log.trace(this, METHOD, "This is a default entry, returning.");
			return result;
		}
		//Execute the command
		int rc=-1;
		try {
			Log.trace(this, METHOD, "Performing firewall command.");
			// The Integer result is unboxed here. A null return throws NullPointerException, which
			// the catch below turns into a failure.
			rc = perform.apply(entry);
		} catch (Exception e) {
			Log.trace(this, METHOD, "Exception performing firewall command.");
			Log.exception(this, METHOD, e);
		}
		// Any nonzero code gives the warning result, with the entry's port as its only insert.
		if (rc != 0) {
			Log.trace(this, METHOD, "Error encountered, returning error result.");
			result = new CmdResult("IWNR4991W", new String[] {Integer.toString(entry.getPort())});
		}
		return result;
	}
}
