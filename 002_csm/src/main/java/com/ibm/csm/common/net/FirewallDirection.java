package com.ibm.csm.common.net;

/**
 * The direction of a firewall rule; the name is the firewall chain the rule goes into.
 */
public enum FirewallDirection {
	INPUT, OUTPUT
}
