package com.ibm.csm.common.ldap;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * The settings of the LDAP (or Active Directory) server users log on through: the servers in
 * failover order, base DN, bind DN and password, and whether SSL is used. A configuration is
 * custom when it holds more than these settings can say; it can then only be kept as raw XML.
 */
public class LDAPConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<InetSocketAddress> hosts = new ArrayList<InetSocketAddress>();
	private boolean activeDirectory;
	private String baseDN;
	private String bindDN;
	private String password;
	private boolean ssl;
	private boolean custom;

	public LDAPConfiguration() {
	}

	/** Adds a server; the first one added is the primary. The name is not resolved. */
	public void addHost(String hostname, int port) {
		hosts.add(InetSocketAddress.createUnresolved(hostname, port));
	}

	public ArrayList<InetSocketAddress> getHosts() {
		return hosts;
	}

	public boolean isActiveDirectory() {
		return activeDirectory;
	}

	public void setActiveDirectory() {
		activeDirectory = true;
	}

	/** A plain LDAP server, not Active Directory. */
	public void setLdap() {
		activeDirectory = false;
	}

	public String getBaseDN() {
		return baseDN;
	}

	public void setBaseDN(String baseDN) {
		this.baseDN = baseDN;
	}

	/** The bind DN as entered; for Active Directory it may be just the user name. */
	public String getBindDN() {
		return bindDN;
	}

	public void setBindDN(String bindDN) {
		this.bindDN = bindDN;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isCustom() {
		return custom;
	}

	public void setCustom(boolean custom) {
		this.custom = custom;
	}

	public String getBaseDNForRegistry() {
		return baseDN;
	}

	/**
	 * The bind DN written to the registry: for Active Directory a bare user name becomes
	 * "cn=NAME,cn=Users,BASEDN"; a full DN is kept.
	 */
	public String getBindDNForRegistry() {
		if (activeDirectory && bindDN != null && !bindDN.contains("=")) {
			return generateBindDNForRegistry(bindDN);
		}
		return bindDN;
	}

	/** The Active Directory bind DN of a user name. */
	public String generateBindDNForRegistry(String name) {
		return "cn=" + name + ",cn=Users," + baseDN;
	}

	/** Whether a server, base DN, bind DN and password are all given. */
	public boolean isComplete() {
		return !hosts.isEmpty() && notEmpty(baseDN) && notEmpty(bindDN) && notEmpty(password);
	}

	private static boolean notEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	/** The password is left out. */
	@Override
	public String toString() {
		return (activeDirectory ? "ActiveDirectory" : "LDAP") + hosts + " baseDN=" + baseDN + " bindDN=" + bindDN
			+ (ssl ? " ssl" : "") + (custom ? " custom" : "");
	}
}
