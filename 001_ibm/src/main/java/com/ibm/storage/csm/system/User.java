package com.ibm.storage.csm.system;

import java.io.Serializable;

/**
 * A user or user group known to the server, as the GUI lists it in its user tables and caches it.
 * Users are the same, and sorted, by name.
 */
public class User implements Comparable<User>, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	/**
	 * 0 basic user, 1 basic group, 2 LDAP user, 3 LDAP group, 4 and 5 user and group of
	 * another directory
	 */
	private final int classification;
	/** Administrator, Operator, Monitor, UserAdministrator, or "" */
	private final String role;

	public User(String name, int classification) {
		this(name, classification, "");
	}

	public User(String name, int classification, String role) {
		this.name = name;
		this.classification = classification;
		this.role = role;
	}

	public String getName() {
		return name;
	}

	public int getClassification() {
		return classification;
	}

	public String getRole() {
		return role;
	}

	@Override
	public int compareTo(User other) {
		return name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof User && name.equals(((User) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
