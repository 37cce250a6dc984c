package com.ibm.csm.common.ldap;

import com.ibm.csm.common.results.CmdResult;

/**
 * The result of reading the LDAP configuration, as read from the registry's XML.
 */
public class LDAPConfigurationResult extends CmdResult {
	private static final long serialVersionUID = 1L;

	private final RawLDAPConfiguration configuration;

	public LDAPConfigurationResult(String msgKey) {
		this(msgKey, (RawLDAPConfiguration) null);
	}

	public LDAPConfigurationResult(String msgKey, String[] inserts) {
		super(msgKey, inserts);
		this.configuration = null;
	}

	/** @param configuration the configuration read, null when there is none */
	public LDAPConfigurationResult(String msgKey, RawLDAPConfiguration configuration) {
		super(msgKey);
		this.configuration = configuration;
	}

	public RawLDAPConfiguration getConfiguration() {
		return configuration;
	}
}
