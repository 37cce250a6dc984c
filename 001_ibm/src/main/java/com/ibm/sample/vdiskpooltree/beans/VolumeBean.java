/*
 * Holds one volume's name and id and its owning pool's id and name, with all four fields marked
 * for JSON serialization and exposed through plain getters and setters.
 */
package com.ibm.sample.vdiskpooltree.beans;

import com.ibm.evo.json.annotations.JSONSerializable;

/** Sample volume bean for JSON serialization. */
public class VolumeBean {

	@JSONSerializable
	private String name;
	
	@JSONSerializable
	private int id;
	
	/**
	 * mdiskGrpId and mdiskGrpName identify the pool that holds this volume, and BeanFactory fills
	 * them from the parent pool.
	 */
	@JSONSerializable
	private int mdiskGrpId;
	
	@JSONSerializable
	private String mdiskGrpName;
	
	public VolumeBean(String name, int id, String mdiskGrpName, int mdiskGrpId) {
		this.name = name;
		this.id = id;
		this.mdiskGrpId = mdiskGrpId;
		this.mdiskGrpName = mdiskGrpName;
	}
	
	/** Required for the bean to be packaged in JSON object. */
	protected VolumeBean() {}

	public String getName() { return this.name; }

	public void setName(String newName) { this.name = newName; }

	/**
	 * The int id is boxed on read, and setId unboxes its argument, so passing null throws.
	 */
	public Integer getId() { return this.id; }

	public void setId(Integer newId) { this.id = newId; }

	public int getMdiskGrpId() {
		return mdiskGrpId;
	}

	public void setMdiskGrpId(int mdiskGrpId) {
		this.mdiskGrpId = mdiskGrpId;
	}

	public String getMdiskGrpName() {
		return mdiskGrpName;
	}

	public void setMdiskGrpName(String mdiskGrpName) {
		this.mdiskGrpName = mdiskGrpName;
	}
}
