package com.ibm.replication.hw.xiv.mirroring;

/**
 * Roles of a mirror relationship, used when changing the roles of a mirror.
 *
 */
public enum Role {
	
	/**
	 * Note sMaster, not SMaster as in Designation; enum name lookups are case-sensitive.
	 */
	Master, Slave, sMaster;
	
}
