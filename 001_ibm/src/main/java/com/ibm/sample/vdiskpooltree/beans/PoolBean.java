package com.ibm.sample.vdiskpooltree.beans;

import com.ibm.evo.json.annotations.JSONSerializable;

/** Sample pool bean for JSON serialization. */
public class PoolBean {

	@JSONSerializable
	private String name;

	@JSONSerializable
	private int id;

	public PoolBean(String name, int id) {
		this.name = name;
		this.id = id;
	}

	/** Required for the bean to be packaged in JSON object. */
	protected PoolBean() {}

	public String getName() { return this.name; }

	public void setName(String newName) { this.name = newName; }

	public Integer getId() { return this.id; }

	public void setId(Integer newId) { this.id = newId; }
}
