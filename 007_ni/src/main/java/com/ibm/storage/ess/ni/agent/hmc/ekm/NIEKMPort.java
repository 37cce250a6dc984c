package com.ibm.storage.ess.ni.agent.hmc.ekm;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.util.NIProcessUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Tracks which EKM server IDs use one outbound TCP port and keeps firewall rules for that port
 * open while at least one ID is attached.
 */
public class NIEKMPort {
	private static final long serialVersionUID = 1L;
	private final static Logger logger = NILoggerFactory.getLogger(NIEKMPort.class);

	private static final String IP4TABLES = "/usr/sbin/iptables";
	private static final String IP6TABLES = "/usr/sbin/ip6tables";
	private static final String OPTIONS_QUERY_OUTPUT_PORT_STATUS = " -L OUTPUT -n ";

	private static final String ETHERNET_INTERFACE_2 = "eth2";
	private static final String HMC_SWITCH_COMMAND = "/opt/esshmc/bin/rsHMCSwitches.sh";
	private static final String[] NETWORK_INTERFACE_QUERY_PARAMS = {"--query", "customerNetworkInterfaces"};	

	private int port;
	/**
	 * Reference set of attached IDs. Its size going from 0 to 1 opens the port, and from 1 to 0
	 * closes it.
	 */
	private Set ekmServerIDs;

	public NIEKMPort(int port) {
		this.port = port;
		ekmServerIDs = new HashSet();
	}

	public boolean isAttached(int ekmServerId) {
		return ekmServerIDs.contains(new Integer(ekmServerId));
	}

	public int attachEKMServer(int ekmServerId) {
		Integer IntEkmServerId = new Integer(ekmServerId);
		// Attaching an ID that is already present changes nothing and does not call enable again.
		if (!ekmServerIDs.contains(IntEkmServerId)) {
			logger.debug_general("Attach EKM Server ID " + IntEkmServerId);
			ekmServerIDs.add(IntEkmServerId);
			if (ekmServerIDs.size() == 1) {
				logger.debug_general("First attachment, open port " + this.port);
				enable(port);
			}
		}

		// Returns the count after the call, e.g. 2 after attaching IDs 7 and 9.
		return ekmServerIDs.size();
	}

	public int detachEKMServer(int ekmServerId) {
		Integer IntEkmServerId = new Integer(ekmServerId);
		// Detaching an ID that is not attached does nothing. The rules are removed only when the
		// last ID leaves.
		if (ekmServerIDs.contains(IntEkmServerId)) {
			logger.debug_general("Detach EKM Server ID " + IntEkmServerId);
			ekmServerIDs.remove(IntEkmServerId);
			if (ekmServerIDs.size() == 0) {
				logger.debug_general("Last detachment, close port " + this.port);
				disable(port);
			}
		}

		return ekmServerIDs.size();
	}

	public int getPort() {
		return port;
	}

	/**
	 * Enables OUTPUT for the given port if not enabled.
	 * 
	 * @param port The port to be enabled.
	 */
	public synchronized static void enable(int port) {
		// Static synchronized, so checks and rule changes for all ports are serialized on the
		// class lock. Only the IPv4 chain is checked, and the IPv6 rule is inserted or deleted
		// together with it.
		if (!isEnabled(port)) {
			control(true,true,port);  // ipv4 and insert
			control(false,true,port); // ipv6 and insert
		}
	}

	/**
	 * Disables OUTPUT for the given port if enabled.
	 * 
	 * @param port The port to be disabled.
	 */
	public synchronized static void disable(int port) {
		if (isEnabled(port)) {
			control(true,false,port);  // ipv4 and delete
			control(false,false,port); // ipv6 and delete
		}
	}
	
	/**
	 * Enables or disables OUTPUT for the given port.
	 * 
	 * @param isIPv4 true for iptables, false for ip6tables
	 * @param insert true to insert the rule, false to delete it
	 * @param port the port number
	 */	
	private static void control(boolean isIPv4, boolean insert, int port) {
		String[] ctrlCommands = getCtrlCommands(isIPv4,insert,port);
		for (int i = 0; i < ctrlCommands.length; i++) {
			Process process = null;
			try {
				// The command is waited for, but its exit status is not checked. A failed start is
				// logged, and the remaining interfaces are still tried.
				process = Runtime.getRuntime().exec(ctrlCommands[i]);
				logger.debug_general("Issued command: "+ctrlCommands[i]);
				process.waitFor();
			} catch (IOException e) {
				logger.error("IOException while issuing '" + ctrlCommands[i] + "' - " + e.getMessage());
				logger.throwable(e);
			} catch (InterruptedException e) {
				logger.throwable(e);
			} finally {
				if (process != null) {
					try {
						process.getInputStream().close();
						process.getOutputStream().close();
						process.getErrorStream().close();
					} catch (IOException e) {
						logger.debug_detailed(e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Returns status of the port.
	 * @param port The port to be checked
	 * @return true if enabled through "iptables -L OUTPUT -n", false otherwise.
	 */
	public static boolean isEnabled(int port) {
		boolean enabled = false;
		Process process = null;
		BufferedReader in = null;
		String op = "ACCEPT";
		String pr = "tcp";
		String prt = "dpt:" + port;
		try {
			// Any IOException leaves enabled false, so enable would then insert the rules and
			// disable would do nothing.
			process = Runtime.getRuntime().exec(IP4TABLES + OPTIONS_QUERY_OUTPUT_PORT_STATUS);
			in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			while ((line = in.readLine()) != null) {
				// A line counts only if it contains ACCEPT, tcp and "dpt:" followed by the port.
				if (line.indexOf(op) != -1 && line.indexOf(pr) != -1 && Arrays.asList(line.trim().split("\\s+")).contains(prt)) {
					enabled = true;
					break;
				}
			}
		} catch (IOException e) {
			logger.error("IOException while querying port status in OUTPUT chain");
			logger.throwable(e);
		} finally {
			if (process != null) {
				try {
					// close stream
					process.getInputStream().close();
					process.getOutputStream().close();
					process.getErrorStream().close();
				} catch (IOException e) {
					// ignore
					logger.debug_detailed(e.getMessage());
				}
			}

			// close reader
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
					logger.debug_detailed(e.getMessage());
				}
			}
		}
		return enabled;
	}

	/**
	 * Returns a string array containing one command per network interface to insert or delete the firewall rule
	 * "iptables --insert|--delete OUTPUT -o <eth> -p tcp --dport <port> -j ACCEPT"
	 * @return a string array
	 */
	private static String[] getCtrlCommands(boolean isIPv4, boolean insert, int port) {
		String iptables = (isIPv4 ? IP4TABLES : IP6TABLES);
		String enable = (insert ? "--insert" : "--delete");
		
		String ethernetInterfaceString = null;
        String[] ethernetInterfaceArray = null;
		String queryResultString = executeQueryNetworkInterface();
        // The query output is a comma-separated interface list, and one command is built per
        // entry.
        if (queryResultString != null) {
            // comma-separated list of interfaces
            ethernetInterfaceArray = queryResultString.split(",");
        }
        else {
            logger.warning("Unable to query network interface, use default interface \"" + ETHERNET_INTERFACE_2 + "\"");
            // Falls back to eth2 alone when the query yields nothing.
            ethernetInterfaceArray = new String[] {ETHERNET_INTERFACE_2};
        }
        String[] commandArray = new String[ethernetInterfaceArray.length];
        for (int i = 0; i < commandArray.length; i++) {
            // For example, interfaces "eth0,eth2", port 443, IPv4 insert give "/usr/sbin/iptables
            // --insert OUTPUT -o eth0 -p tcp --dport 443 -j ACCEPT" and the same command for eth2.
            commandArray[i] = iptables + " " + enable + " OUTPUT -o " + ethernetInterfaceArray[i] + " -p tcp --dport " + port + " -j ACCEPT";
        }

		return commandArray;
	}

	/**
	 * Executes query command to determine the customer network interfaces.
	 * 	 
	 * @return the first non-empty line written by the query, or null if the query failed.
	 */
	private static String executeQueryNetworkInterface() {
		Process process = NIProcessUtil.startProcess(HMC_SWITCH_COMMAND, NETWORK_INTERFACE_QUERY_PARAMS, null, null);
		BufferedReader reader = null;
		String result;
		if (process != null) {
			try {
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = null;
				result = null;
				// Blank lines are skipped. The first non-blank line is kept, and the rest of the
				// output is not read.
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() == 0) {
					    continue;
					}
					logger.debug_general("command " + HMC_SWITCH_COMMAND + " writes " + line);
					result = line;
					break;
				}

				int exitValue = process.waitFor();
				// The line is returned only on exit code 0. Any other code, an IOException or an
				// interrupt returns null, as does exit 0 with no non-blank line.
				if (exitValue == 0) {
					// success
					return result;
				}
			} catch (IOException e) {
				logger.throwable(e);
			} catch (InterruptedException e) {
				logger.throwable(e);
			} finally {
			    if (reader != null) {
			        try {
	                    reader.close();
	                } catch (IOException e1) {
	                    // ignore
	                    logger.throwable(e1);
	                }
			    }
			}
		}
		else {
		    logger.debug_general("command " + HMC_SWITCH_COMMAND + " failed to start.");
		}

		return null;
	}

	/**
	* If the specified object equals the current instance.
	*
	* @return true if the objects are equal.
	*/
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof NIEKMPort))
			return false;

		// Equality depends on the port alone; attached server IDs are ignored.
		if (((NIEKMPort)obj).port != this.port)
			return false;

		return true;
	}
	
	@Override
	public String toString() {
		StringBuffer ekmsIds = new StringBuffer();
		if (ekmServerIDs.size() > 0) {
			// IDs come in HashSet iteration order, which is unspecified.
			for (Iterator iter = ekmServerIDs.iterator(); iter.hasNext();) {
				ekmsIds.append(iter.next());
				if (iter.hasNext())
				  ekmsIds.append(", ");
			}
		}
		return "EKMPort{ Port=" + this.port + " ServerIDs=" + ekmsIds + " }";
	}

}
