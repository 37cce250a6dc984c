/*
 * Holds one user group's name, description, allowed method names, custom flag, permission list and
 * counts of local users and remote mappings. The setters and getters for allowed methods and
 * permissions copy into a new array or list, so a caller's array or list is not the one the group
 * keeps. Equality, hash code and ordering depend on the name alone. Permissions are kept only for
 * custom groups; a group built as non-custom always reports an empty permission list.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NICustomRolesPermissions;
import com.ibm.storage.ess.ni.application.resource.NIUserGroup;

import java.util.ArrayList;
import java.util.List;

public class NIUserGroupImpl extends NIResourceImpl implements NIUserGroup,Comparable {

	private static final long serialVersionUID = 1L;

	private String name; 
	
	private String description;
	
	/**
	 * Set in the constructor through setAllowedMethods, which stores an empty array when given
	 * null.
	 */
	private String[] allowedMethods;

	/**
	 * Gates permissions: setPermissions, getPermissions, toString and clone all treat the list as
	 * absent unless this is true.
	 */
	private boolean custom = false;
	
	private List<NICustomRolesPermissions> permissions;

	private int totalLocalUsers;

	private int totalRemoteMappings;

	public NIUserGroupImpl(String name, String description,
			String[] allowedMethods, boolean isCustom) {
		this.name = name;
		this.description = description;
		custom = isCustom;
		// Goes through the setter so that a null array becomes an empty one and the caller's array
		// is copied rather than kept.
		setAllowedMethods(allowedMethods);
	}
	
	public String getName (){
		return this.name;
	}
	
	public String getDescription (){
		return this.description;
	}
	
	public String[] getAllowedMethods (){
		// Returns a fresh copy, so writing into the returned array does not change the group.
		String[] methods = new String[this.allowedMethods.length];
		for (int index = 0; index < this.allowedMethods.length; index++) {
			methods[index] = this.allowedMethods[index];
		}
		return methods;
	}

	public void setAllowedMethods(String[] allowedMethods) {
		if (allowedMethods != null) {
			this.allowedMethods = new String[allowedMethods.length];
			for (int index = 0; index < allowedMethods.length; index++) {
				this.allowedMethods[index] = allowedMethods[index];
			}
		} else {
			this.allowedMethods = new String[0];
		}
	}

	public int compareTo (Object obj){
		int result = -1;
		// A null argument, or one that is not an instance of this class, gives -1.
		if(obj != null && this.getClass().isInstance(obj)){
			NIUserGroup group = (NIUserGroup)obj;		
			result = this.name.compareTo(group.getName());
		}
		return result;
	}
	
	public String toString (){
		StringBuffer sb =  new StringBuffer("NIUserGroup: [");
		sb.append("name = " + name + ", ");		
		sb.append("description = " + description + ", ");	
		sb.append("custom = " + custom + ", ");
		// Non-custom groups print "N/A" even if a list is held.
		sb.append("permissions = " + (custom ? String.valueOf(permissions) : "N/A")
				+ "]");

		return sb.toString();
	}
	

	public Object clone() {
		String[] ms = null;
		if (this.allowedMethods != null) {
			ms = new String[this.allowedMethods.length];
			System.arraycopy(this.allowedMethods, 0, ms, 0, this.allowedMethods.length);
		}
		NIUserGroupImpl obj = new NIUserGroupImpl(this.name, this.description,ms,this.custom);
		// The clone gets a new list only for a custom group with at least one permission;
		// otherwise its list stays null, which getPermissions still reports as empty.
		if (custom && permissions != null && !permissions.isEmpty()) {
			obj.setPermissions(new ArrayList<NICustomRolesPermissions>(
					permissions));
		}
		return obj;
	}

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the name only, matching equals, which compares nothing else.
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)	return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass())	return false;
		
		NIUserGroupImpl other = (NIUserGroupImpl) obj;
		if (this.name == null) {
			if (other.name != null)	
				return false;
		} else if (!this.name.equals(other.name))
			return false;
		
		return true;
	}
	
	@Override
	public boolean isCustomGroup() {
		return custom;
	}

	@Override
	public void setTotalLocalUsers(int users) {
		this.totalLocalUsers = users;
	}

	@Override
	public void setTotalRemoteMappings(int mappings) {
		this.totalRemoteMappings = mappings;
	}

	@Override
	public int getTotalLocalUsers() {
		return this.totalLocalUsers;
	}

	@Override
	public int getTotalRemoteMappings() {
		return this.totalRemoteMappings;
	}

	@Override
	public void setPermissions(List<NICustomRolesPermissions> permissions) {
		// The custom flag is fixed in the constructor, so a non-custom group always stores an
		// empty list here, whatever is passed.
		if (permissions != null && custom) {
			this.permissions = new ArrayList<NICustomRolesPermissions>(
					permissions);
		} else {
			this.permissions = new ArrayList<NICustomRolesPermissions>();
		}
	}

	@Override
	public List<NICustomRolesPermissions> getPermissions() {
		// Returns a new list each call; a null list or a non-custom group gives an empty list.
		if (permissions == null || !custom)
			return new ArrayList<NICustomRolesPermissions>();
		else
			return new ArrayList<NICustomRolesPermissions>(permissions);
	}
	
}
