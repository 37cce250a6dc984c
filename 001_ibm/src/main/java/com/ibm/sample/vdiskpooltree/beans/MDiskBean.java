package com.ibm.sample.vdiskpooltree.beans;

import com.ibm.evo.json.annotations.JSONSerializable;

/** Sample managed disk bean for JSON serialization; volumeId names the volume that uses it. */
public class MDiskBean {

	@JSONSerializable
	private String name;

	@JSONSerializable
	private int id;

	@JSONSerializable
	private int volumeId;

	public MDiskBean(String name, int id, int volumeId) {
		this.name = name;
		this.id = id;
		this.volumeId = volumeId;
	}

	/** Required for the bean to be packaged in JSON object. */
	protected MDiskBean() {}

	public String getName() { return this.name; }

	public void setName(String newName) { this.name = newName; }

	public Integer getId() { return this.id; }

	public void setId(Integer newId) { this.id = newId; }

	public int getVolumeId() { return volumeId; }

	public void setVolumeId(int volumeId) { this.volumeId = volumeId; }
}
