/*
 * A managed disk row for the sample grids, serialized to JSON through JSONAble from the fields
 * marked JSONSerializable. The all-field constructor builds sample rows. The no-argument
 * constructor and the setters let a row be built from JSON field by field. The detail field is
 * also marked DetailedProperty, so it can be dropped from the output without touching the others.
 */
package com.ibm.sample;

import com.ibm.evo.json.JSONAble;
import com.ibm.evo.json.annotations.DetailedProperty;
import com.ibm.evo.json.annotations.JSONSerializable;

/**
 * Sample managed disk row of the sample grids.
 */
public class MDiskBean extends JSONAble {

	private static final long serialVersionUID = 1L;

	/**
	 * The disk states a row can hold; the field stays null until the constructor or setStatus
	 * gives it one.
	 */
	public enum Status {
		online, offline, degraded, excluded
	}

	public enum Mode {
		unmanaged, managed, image, array
	}

	@JSONSerializable
	private long id;
	@JSONSerializable
	private String name;
	/**
	 * A primitive long, so a row built with the no-argument constructor reads 0 until setCapacity
	 * is called, never null.
	 */
	@JSONSerializable
	private long capacity;
	@JSONSerializable
	private boolean quorum;
	@JSONSerializable
	private Status status;
	@JSONSerializable
	private Mode mode;
	@JSONSerializable
	private String description;
	/**
	 * Left out of the JSON where DetailedProperty is excluded.
	 */
	@JSONSerializable
	@DetailedProperty
	private String detail;

	/** Required to make the bean from JSON. */
	public MDiskBean() {
	}

	/**
	 * The arguments follow the field declaration order, and each one is stored as given, nulls
	 * included.
	 */
	public MDiskBean(long id, String name, long capacity, boolean quorum, Status status, Mode mode,
			String description, String detail) {
		this.id = id;
		this.name = name;
		this.capacity = capacity;
		this.quorum = quorum;
		this.status = status;
		this.mode = mode;
		this.description = description;
		this.detail = detail;
	}

	public long getId() { return id; }

	public void setId(long id) { this.id = id; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public long getCapacity() { return capacity; }

	public void setCapacity(long capacity) { this.capacity = capacity; }

	public boolean isQuorum() { return quorum; }

	public void setQuorum(boolean quorum) { this.quorum = quorum; }

	public Status getStatus() { return status; }

	public void setStatus(Status status) { this.status = status; }

	public Mode getMode() { return mode; }

	public void setMode(Mode mode) { this.mode = mode; }

	public String getDescription() { return description; }

	public void setDescription(String description) { this.description = description; }

	public String getDetail() { return detail; }

	public void setDetail(String detail) { this.detail = detail; }
}
