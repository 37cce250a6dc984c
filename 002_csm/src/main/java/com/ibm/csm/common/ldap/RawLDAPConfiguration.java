package com.ibm.csm.common.ldap;

/**
 * An LDAP configuration given as the registry's XML text, with the settings read from it.
 */
public class RawLDAPConfiguration extends LDAPConfiguration {
	private static final long serialVersionUID = 1L;

	private final String xml;

	public RawLDAPConfiguration(String xml) {
		this.xml = xml;
	}

	public String getXml() {
		return xml;
	}
}
