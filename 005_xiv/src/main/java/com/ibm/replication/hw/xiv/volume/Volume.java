package com.ibm.replication.hw.xiv.volume;

import com.ibm.replication.hw.xiv.utils.ParseUtils;
import com.ibm.replication.hw.xiv.utils.XIVLogger;

import org.w3c.dom.Node;

/**
 * Volume as parsed from the XML output
 * 
 */
public class Volume {

	/**
	 * Node name of volume in XML
	 */
	public static final String TAG_VOLUME = "volume";
	/**
	 * Each constant names a child element of the volume node that fromNode reads. Changing one
	 * changes which element fills the matching field.
	 */
	private static final String TAG_ID = "id";
	private static final String TAG_CREATOR = "creator";
	private static final String TAG_CREATOR_CATEGORY = "creator_category";
	private static final String TAG_NAME = "name";
	private static final String TAG_SIZE = "size";
	private static final String TAG_SIZE_MIB = "size_MiB";
	private static final String TAG_CAPACITY = "capacity";
	private static final String TAG_SERIAL = "serial";
	private static final String TAG_CG_ID = "cg_id";
	private static final String TAG_MASTER_ID = "master_id";
	private static final String TAG_MASTER_NAME = "master_name";
	private static final String TAG_CG_NAME = "cg_name";
	private static final String TAG_SG_NAME = "sg_name";
	private static final String TAG_SG_SNAPSHOT_OF = "sg_snapshot_of";
	private static final String TAG_LOCKED = "locked";
	private static final String TAG_MODIFIED = "modified";
	private static final String TAG_SNAPSHOT_TIME = "snapshot_time";
	private static final String TAG_SNAPSHOT_TIME_ON_MASTER = "snapshot_time_on_master";
	private static final String TAG_MSEC_MCTIME = "msec_mctime";
	private static final String TAG_SNAPSHOT_SERIAL = "snapshot_serial";
	private static final String TAG_POOL = "pool";
	private static final String TAG_POOL_NAME = "pool_name";
	private static final String TAG_DELETE_PRIORITY = "delete_priority";
	private static final String TAG_INTERNAL = "internal";
	private static final String TAG_USED_CAPACITY = "used_capacity";
	private static final String TAG_USED_CAPACITY_MIB = "used_capacity_MiB";
	private static final String TAG_SNAPSHOT_OF = "snapshot_of";
	private static final String TAG_SNAPSHOT_OF_UID = "snapshot_of_uid";
	private static final String TAG_LOCKED_BY_POOL = "locked_by_pool";
	private static final String TAG_WWN = "wwn";
	private static final String TAG_REMOTE_COPY_UID = "remote_copy_uid";
	private static final String TAG_MIRRORED = "mirrored";
	private static final String TAG_HA = "ha";
	private static final String TAG_SHORT_LIVED_IO = "short_lived_io";
	
	/**
	 * fromNode never fills this field; only setVolume sets it.
	 */
	private String volume = null;

	/**
	 * There is no setter, so id is fixed at construction. That is why fromNode passes it to the
	 * constructor.
	 */
	private String id = null;

	private String creator = null;

	private String creator_category = null;

	private String name = null;

	private String size = null;

	private String size_MiB = null;

	private String capacity = null;

	private String serial = null;

	private String cg_id = null;

	private String master_id = null;

	private String master_name = null;

	private String cg_name = null;

	private String sg_name = null;

	private String sg_snapshot_of = null;

	private String locked = null;

	private String modified = null;

	private String snapshot_time = null;

	private String snapshot_time_on_master = null;

	private String msec_mctime = null;

	private String snapshot_serial = null;

	private String pool = null;

	private String pool_name = null;

	private String delete_priority = null;

	private String internal = null;

	private String used_capacity = null;

	private String used_capacity_MiB = null;

	private String snapshot_of = null;

	private String snapshot_of_uid = null;

	private String locked_by_pool = null;

	private String wwn = null;

	private String remote_copy_uid = null;

	private String mirrored = null;

	private String short_lived_io = null;
	
	private String ha = null;
	
	/**
	 * Comparison text for the yes/no flags. It is matched case-insensitively, and because it is
	 * the receiver a null flag gives false instead of throwing.
	 */
	private final static String YES = "yes";
	
	

    
	/**
	 * Constructor. Sets the volume ID.
	 * 
	 * @param id
	 *            Volume ID.
	 */
	public Volume(String id) {
		// Every other field stays null until a setter or fromNode fills it.
		this.id = id;
	}
	
	/**
	 * Constructor. Sets the volume name, pool name and size.
	 * 
	 * @param vol_name
	 *            volume name.
	 * @param pool_name 
	 * 			pool name
	 * @param vol_size
	 * 			volume size
	 */	
	public Volume(String vol_name, String pool_name, String vol_size) {
		// id stays null here and cannot be set later, so toString prints "null" for it.
		this.name = vol_name;
		this.pool_name = pool_name;
		this.size = vol_size;
	}

	/**
	 * @return the volume
	 */
	public String getVolume() {
		return volume;
	}

	/**
	 * @param volume
	 *            the volume to set
	 */
	public void setVolume(String volume) {
		this.volume = volume;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}


	public String getCreator() {
		return creator;
	}

	/**
	 * @param creator
	 *            the creator to set
	 */
	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * @return the creator_category
	 */
	public String getCreatorCategory() {
		return creator_category;
	}

	/**
	 * @param creator_category
	 *            the creator_category to set
	 */
	public void setCreatorCategory(String creator_category) {
		this.creator_category = creator_category;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the size
	 */
	public String getSize() {
		return size;
	}

	/**
	 * Returns -1 when size is not a decimal long, including null, since Long.parseLong throws
	 * NumberFormatException for null. The failure is logged. For example, "17" gives 17 and "17GB"
	 * gives -1. The text "-1" also gives -1, so callers cannot tell the two apart.
	 */
	public long getSizeAsLong() {
		String METHOD = "getSizeAsLong";
		try {
			return Long.parseLong(this.size);
		} catch (NumberFormatException nfe) {
			XIVLogger.exception(this, METHOD, nfe);
			return -1;
		}
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * @return the size_MiB
	 */
	public String getSizeMiB() {
		return size_MiB;
	}

	/**
	 * Same rule as getSizeAsLong, applied to size_MiB. For example, "2048" gives 2048, while null
	 * or non-numeric text gives -1 and is logged.
	 */
	public long getSizeMiBAsLong() {
		String METHOD = "getSizeMibAsLong";
		try {
			return Long.parseLong(this.size_MiB);
		} catch (NumberFormatException nfe) {
			XIVLogger.exception(this, METHOD, nfe);
			return -1;
		}
	}

	/**
	 * @param size_MiB
	 *            the size_MiB to set
	 */
	public void setSizeMiB(String size_MiB) {
		this.size_MiB = size_MiB;
	}

	/**
	 * @return the capacity
	 */
	public String getCapacity() {
		return capacity;
	}
	
	/**
	 * returns the volume's capacity as long
	 */
	public long getCapacityAsLong() {
		// Returns -1 on unparsable or null capacity like the other AsLong methods, but nothing is
		// logged here.
		try {
			return Long.parseLong(this.getCapacity());
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}

	/**
	 * @param capacity
	 *            the capacity to set
	 */
	public void setCapacity(String capacity) {
		this.capacity = capacity;
	}

	/**
	 * @return the serial
	 */
	public String getSerial() {
		return serial;
	}

	/**
	 * @param serial
	 *            the serial to set
	 */
	public void setSerial(String serial) {
		this.serial = serial;
	}

	/**
	 * @return the cg_id
	 */
	public String getCgId() {
		return cg_id;
	}

	/**
	 * @param cg_id
	 *            the cg_id to set
	 */
	public void setCgId(String cg_id) {
		this.cg_id = cg_id;
	}

	/**
	 * @return the master_id
	 */
	public String getMasterId() {
		return master_id;
	}

	/**
	 * @param master_id
	 *            the master_id to set
	 */
	public void setMasterId(String master_id) {
		this.master_id = master_id;
	}

	/**
	 * @return the master_name
	 */
	public String getMasterName() {
		return master_name;
	}

	/**
	 * @param master_name
	 *            the master_name to set
	 */
	public void setMasterName(String master_name) {
		this.master_name = master_name;
	}

	/**
	 * @return the cg_name
	 */
	public String getCgName() {
		return cg_name;
	}

	/**
	 * @param cg_name
	 *            the cg_name to set
	 */
	public void setCgName(String cg_name) {
		this.cg_name = cg_name;
	}

	/**
	 * @return the sg_name
	 */
	public String getSgName() {
		return sg_name;
	}

	/**
	 * @param sg_name
	 *            the sg_name to set
	 */
	public void setSgName(String sg_name) {
		this.sg_name = sg_name;
	}

	/**
	 * @return the sg_snapshot_of
	 */
	public String getSgSnapshotOf() {
		return sg_snapshot_of;
	}

	/**
	 * @param sg_snapshot_of
	 *            the sg_snapshot_of to set
	 */
	public void setSgSnapshotOf(String sg_snapshot_of) {
		this.sg_snapshot_of = sg_snapshot_of;
	}

	/**
	 * @return the locked
	 */
	public String getLocked() {
		return locked;
	}
	
	public boolean isLocked() {
		// True for "yes" in any letter case. "no", "", null or any other text gives false.
		return YES.equalsIgnoreCase(locked);
	}

	/**
	 * @param locked
	 *            the locked to set
	 */
	public void setLocked(String locked) {
		this.locked = locked;
	}

	/**
	 * @return the modified
	 */
	public String getModified() {
		return modified;
	}
	
	/**
	 * returns true if the volume was modified. False otherwise.
	 * 
	 * @return boolean
	 */
	public boolean isModified() {
		// Same rule as isLocked: only a case-insensitive "yes" gives true.
		return (YES.equalsIgnoreCase(modified) ? true : false);
	}

	/**
	 * @param modified
	 *            the modified to set
	 */
	public void setModified(String modified) {
		this.modified = modified;
	}

	/**
	 * @return the snapshot_time
	 */
	public String getSnapshotTime() {
		return snapshot_time;
	}

	/**
	 * @param snapshot_time
	 *            the snapshot_time to set
	 */
	public void setSnapshotTime(String snapshot_time) {
		this.snapshot_time = snapshot_time;
	}

	/**
	 * @return the snapshot_time_on_master
	 */
	public String getSnapshotTimeOnMaster() {
		return snapshot_time_on_master;
	}

	/**
	 * @param snapshot_time_on_master
	 *            the snapshot_time_on_master to set
	 */
	public void setSnapshotTimeOnMaster(String snapshot_time_on_master) {
		this.snapshot_time_on_master = snapshot_time_on_master;
	}

	/**
	 * @return the msec_mctime
	 */
	public String getMsecMctime() {
		return msec_mctime;
	}

	/**
	 * @param msec_mctime
	 *            the msec_mctime to set
	 */
	public void setMsecMctime(String msec_mctime) {
		this.msec_mctime = msec_mctime;
	}

	/**
	 * @return the snapshot_serial
	 */
	public String getSnapshotSerial() {
		return snapshot_serial;
	}

	/**
	 * @param snapshot_serial
	 *            the snapshot_serial to set
	 */
	public void setSnapshotSerial(String snapshot_serial) {
		this.snapshot_serial = snapshot_serial;
	}

	/**
	 * @return the pool
	 */
	public String getPool() {
		return pool;
	}

	/**
	 * @param pool
	 *            the pool to set
	 */
	public void setPool(String pool) {
		this.pool = pool;
	}

	/**
	 * @return the pool_name
	 */
	public String getPoolName() {
		return pool_name;
	}

	/**
	 * @param pool_name
	 *            the pool_name to set
	 */
	public void setPoolName(String pool_name) {
		this.pool_name = pool_name;
	}

	/**
	 * @return the delete_priority
	 */
	public String getDeletePriority() {
		return delete_priority;
	}

	/**
	 * @param delete_priority
	 *            the delete_priority to set
	 */
	public void setDeletePriority(String delete_priority) {
		this.delete_priority = delete_priority;
	}

	/**
	 * @return the internal
	 */
	public String getInternal() {
		return internal;
	}

	/**
	 * @param internal
	 *            the internal to set
	 */
	public void setInternal(String internal) {
		this.internal = internal;
	}

	/**
	 * @return the used_capacity
	 */
	public String getUsedCapacity() {
		return used_capacity;
	}

	/**
	 * @param used_capacity
	 *            the used_capacity to set
	 */
	public void setUsedCapacity(String used_capacity) {
		this.used_capacity = used_capacity;
	}

	/**
	 * @return the used_capacity_MiB
	 */
	public String getUsedCapacityMiB() {
		return used_capacity_MiB;
	}

	/**
	 * Same rule as getSizeAsLong, applied to used_capacity_MiB. For example, "512" gives 512,
	 * while unparsable or null gives -1 and is logged.
	 */
	public long getUsedCapacityMiBAsLong() {
		String METHOD = "getUsedCapacityMiBAsLong";
		try {
			return Long.parseLong(this.used_capacity_MiB);
		} catch (NumberFormatException nfe) {
			XIVLogger.exception(this, METHOD, nfe);
			return -1;
		}
	}

	/**
	 * @param used_capacity_MiB
	 *            the used_capacity_MiB to set
	 */
	public void setUsedCapacityMiB(String used_capacity_MiB) {
		this.used_capacity_MiB = used_capacity_MiB;
	}

	/**
	 * @return the snapshot_of
	 */
	public String getSnapshotOf() {
		return snapshot_of;
	}

	/**
	 * @param snapshot_of
	 *            the snapshot_of to set
	 */
	public void setSnapshotOf(String snapshot_of) {
		this.snapshot_of = snapshot_of;
	}

	/**
	 * returns true if the volume is a snapshot. False otherwise.
	 * 
	 * @return boolean
	 */
	public boolean isSnapshot() {
		return (snapshot_of != null && !"".equals(snapshot_of) ? true : false);
	}

	/**
	 * @return the snapshot_of_uid
	 */
	public String getSnapshotOfUid() {
		return snapshot_of_uid;
	}

	/**
	 * @param snapshot_of_uid
	 *            the snapshot_of_uid to set
	 */
	public void setSnapshotOfUid(String snapshot_of_uid) {
		this.snapshot_of_uid = snapshot_of_uid;
	}

	/**
	 * @return the locked_by_pool
	 */
	public String getLockedByPool() {
		return locked_by_pool;
	}

	public boolean isLockedByPool() {
		// Same rule as isLocked: only a case-insensitive "yes" gives true.
		return YES.equalsIgnoreCase(locked_by_pool);
	}
	
	/**
	 * @param locked_by_pool
	 *            the locked_by_pool to set
	 */
	public void setLockedByPool(String locked_by_pool) {
		this.locked_by_pool = locked_by_pool;
	}

	/**
	 * @return the wwn
	 */
	public String getWwn() {
		return wwn;
	}

	/**
	 * @param wwn
	 *            the wwn to set
	 */
	public void setWwn(String wwn) {
		this.wwn = wwn;
	}

	/**
	 * @return the remote_copy_uid
	 */
	public String getRemoteCopyUid() {
		return remote_copy_uid;
	}

	/**
	 * @param remote_copy_uid
	 *            the remote_copy_uid to set
	 */
	public void setRemoteCopyUid(String remote_copy_uid) {
		this.remote_copy_uid = remote_copy_uid;
	}

	/**
	 * @return the mirrored
	 */
	public String getMirrored() {
		return mirrored;
	}

	/**
	 * @param mirrored
	 *            the mirrored to set
	 */
	public void setMirrored(String mirrored) {
		this.mirrored = mirrored;
	}

	/**
	 * @return the short_lived_io
	 */
	public String getShortLivedIo() {
		return short_lived_io;
	}

	/**
	 * @param short_lived_io
	 *            the short_lived_io to set
	 */
	public void setShortLivedIo(String short_lived_io) {
		this.short_lived_io = short_lived_io;
	}

	/**
	 * @return the ha
	 */
	public String getHa() {
		return ha;
	}

	/**
	 * @param ha
	 *            the ha to set
	 */
	public void setHa(String ha) {
		this.ha = ha;
	}
	
	
	public static Volume fromNode(Node node) {
		
		// The name match is exact and case-sensitive, and it runs before any child is read. A null
		// node throws NullPointerException here.
		if (!TAG_VOLUME.equals(node.getNodeName())) {
			throw new IllegalArgumentException("Unexpected node name: " + 
			                                    node.getNodeName() + ", expected: " + TAG_VOLUME);
		}
		
		// One helper serves every lookup below.
		ParseUtils pu = new ParseUtils();
		
		// id has no setter, so it must come through the constructor.
		Volume vol = new Volume(pu.getElementTagValue(node, TAG_ID, "value")); // constructor sets id

		// Each field is looked up by its own tag name with "value". Every call writes a separate
		// field, so their order does not matter. The volume field is not read here.
		vol.setCreator(pu.getElementTagValue(node, TAG_CREATOR, "value"));
		vol.setCreatorCategory(pu.getElementTagValue(node, TAG_CREATOR_CATEGORY, "value"));
		vol.setName(pu.getElementTagValue(node, TAG_NAME, "value"));
		vol.setSize(pu.getElementTagValue(node, TAG_SIZE, "value"));
		vol.setSizeMiB(pu.getElementTagValue(node, TAG_SIZE_MIB, "value"));
		vol.setCapacity(pu.getElementTagValue(node, TAG_CAPACITY, "value"));
		vol.setSerial(pu.getElementTagValue(node, TAG_SERIAL, "value"));
		vol.setCgId(pu.getElementTagValue(node, TAG_CG_ID, "value"));
		vol.setMasterId(pu.getElementTagValue(node, TAG_MASTER_ID, "value"));
		vol.setMasterName(pu.getElementTagValue(node, TAG_MASTER_NAME, "value"));
		vol.setCgName(pu.getElementTagValue(node, TAG_CG_NAME, "value"));
		vol.setSgName(pu.getElementTagValue(node, TAG_SG_NAME, "value"));
		vol.setSgSnapshotOf(pu.getElementTagValue(node, TAG_SG_SNAPSHOT_OF, "value"));
		vol.setLocked(pu.getElementTagValue(node, TAG_LOCKED, "value"));
		vol.setModified(pu.getElementTagValue(node, TAG_MODIFIED, "value"));
		vol.setSnapshotTime(pu.getElementTagValue(node, TAG_SNAPSHOT_TIME, "value"));
		vol.setSnapshotTimeOnMaster(pu.getElementTagValue(node, TAG_SNAPSHOT_TIME_ON_MASTER, "value"));
		vol.setMsecMctime(pu.getElementTagValue(node, TAG_MSEC_MCTIME, "value"));
		vol.setSnapshotSerial(pu.getElementTagValue(node, TAG_SNAPSHOT_SERIAL, "value"));
		vol.setPool(pu.getElementTagValue(node, TAG_POOL, "value"));
		vol.setPoolName(pu.getElementTagValue(node, TAG_POOL_NAME, "value"));
		vol.setDeletePriority(pu.getElementTagValue(node, TAG_DELETE_PRIORITY, "value"));
		vol.setInternal(pu.getElementTagValue(node, TAG_INTERNAL, "value"));
		vol.setUsedCapacity(pu.getElementTagValue(node, TAG_USED_CAPACITY, "value"));
		vol.setUsedCapacityMiB(pu.getElementTagValue(node, TAG_USED_CAPACITY_MIB, "value"));
		vol.setSnapshotOf(pu.getElementTagValue(node, TAG_SNAPSHOT_OF, "value"));
		vol.setSnapshotOfUid(pu.getElementTagValue(node, TAG_SNAPSHOT_OF_UID, "value"));
		vol.setLockedByPool(pu.getElementTagValue(node, TAG_LOCKED_BY_POOL, "value"));
		vol.setWwn(pu.getElementTagValue(node, TAG_WWN, "value"));
		vol.setRemoteCopyUid(pu.getElementTagValue(node, TAG_REMOTE_COPY_UID, "value"));
		vol.setMirrored(pu.getElementTagValue(node, TAG_MIRRORED, "value"));
		vol.setShortLivedIo(pu.getElementTagValue(node, TAG_SHORT_LIVED_IO, "value"));
		vol.setHa(pu.getElementTagValue(node, TAG_HA, "value"));
				
		return vol;
	}

	@Override
	public String toString() {
		// Only id, name, cg_id and cg_name are shown. Unset ones print as "null".
		return "Volume: " + this.id + " name: " + this.name + " cg_id: "+this.cg_id  + " cg_name: "+this.cg_name;
	}
}
