package com.ibm.replication.hw.xiv.mirroring;

/**
 * Mirror Errors, they are used indicate a configuration error or problem causing a synchronization error on the peer.
 */
public enum MirrorError {
	/**
	 * setMirrorError matches these names ignoring case and stores Unknown for any other text.
	 */
	No_Error, Configuration_Error, Secondary_Pool_Exhausted, Master_Pool_Exhausted, No_Thin_Provisioning_Resources, Possible_Cons_Group_Membership_Mismatch, 
	Mirror_is_Standby, Unknown;
}
