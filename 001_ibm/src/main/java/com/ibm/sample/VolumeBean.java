/*
 * A volume row whose child disk rows sit in the public children list. The fields other than
 * children are set only by the constructors, since there are no setters. The copy constructor
 * gives the same volume with children left null, for a response that sends the volume without its
 * disks. Capacity is a boxed Long, unlike the disk row's primitive long, so a volume can have no
 * capacity at all.
 */
package com.ibm.sample;

import com.ibm.evo.json.JSONAble;
import com.ibm.evo.json.annotations.DetailedProperty;
import com.ibm.evo.json.annotations.JSONSerializable;

import java.util.List;

/**
 * Sample volume row of the sample tree grid, with its managed disks as child rows.
 */
public class VolumeBean extends JSONAble {

	private static final long serialVersionUID = 1L;

	public enum Status {
		online, offline, degraded
	}

	public enum Mode {
		striped, sequential, image
	}

	@JSONSerializable
	private long id;
	@JSONSerializable
	private String name;
	/**
	 * Boxed, so null is a valid value meaning no capacity is given.
	 */
	@JSONSerializable
	private Long capacity;
	@JSONSerializable
	private boolean mirrored;
	@JSONSerializable
	private Status status;
	@JSONSerializable
	private Mode mode;
	@JSONSerializable
	private String description;
	@JSONSerializable
	@DetailedProperty
	private String detail;
	/**
	 * Child rows, null for none.
	 */
	@JSONSerializable
	public List<MDiskBean> children;

	/**
	 * Leaves children null; callers assign the public field when the volume has disk rows.
	 */
	public VolumeBean(long id, String name, Long capacity, boolean mirrored, Status status, Mode mode,
			String description, String detail) {
		this.id = id;
		this.name = name;
		this.capacity = capacity;
		this.mirrored = mirrored;
		this.status = status;
		this.mode = mode;
		this.description = description;
		this.detail = detail;
	}

	/**
	 * A copy of the volume without its children.
	 */
	public VolumeBean(VolumeBean other) {
		// Shares the field values rather than copying them, which is harmless for the immutable
		// String, Long and enum values. Children are not passed, so the copy has none.
		this(other.id, other.name, other.capacity, other.mirrored, other.status, other.mode, other.description,
				other.detail);
	}

	public long getId() { return id; }

	public String getName() { return name; }

	public Long getCapacity() { return capacity; }

	public boolean isMirrored() { return mirrored; }

	public Status getStatus() { return status; }

	public Mode getMode() { return mode; }

	public String getDescription() { return description; }

	public String getDetail() { return detail; }

	/**
	 * Returns the field itself, so changes to the returned list change this volume's children.
	 */
	public List<MDiskBean> getChildren() { return children; }
}
