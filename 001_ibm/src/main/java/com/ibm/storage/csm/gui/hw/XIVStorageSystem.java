package com.ibm.storage.csm.gui.hw;

/**
 * An XIV family storage system, made from the server's description of it.
 */
public class XIVStorageSystem extends StorageSystem {

	public XIVStorageSystem(com.ibm.replication.hw.StorageSystem baseStorageSystem, String type) {
		super(baseStorageSystem, type);
	}
}
