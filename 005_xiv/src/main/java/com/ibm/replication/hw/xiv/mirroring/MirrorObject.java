package com.ibm.replication.hw.xiv.mirroring;

/**
 * Objects that can be mirrored.
 */
public enum MirrorObject {
	/** Consistency group object. */
	CG, 
	/** Volume object. */
	Volume, 
	/** High-availability object. */
	HA;
}
