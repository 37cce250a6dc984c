/*
 * A leaf row of the lazy tree grid. getChildrenList always returns null, so the children flag is
 * all the grid learns about expansion. getResourceUniqueId turns the int id into its decimal text,
 * so id 42 gives "42".
 */
package com.ibm.sample;

import com.ibm.evo.grid.ITreeGridCandidate;
import com.ibm.evo.json.JSONAble;
import com.ibm.evo.json.annotations.JSONSerializable;

import java.util.List;

/**
 * Sample managed disk row of the lazy tree grid; the lowest level, without children.
 */
public class MDiskGridBean extends JSONAble implements ITreeGridCandidate {

	private static final long serialVersionUID = 1L;

	/**
	 * Public as well as reachable through getId and setId, so it can be set directly without the
	 * setter.
	 */
	@JSONSerializable
	public int id;
	@JSONSerializable
	public String name;
	@JSONSerializable
	private boolean children;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns null for every row; a leaf never lists children, whatever the children flag says.
	 */
	public List<ITreeGridCandidate> getChildrenList() {
		return null;
	}

	public boolean getChildren() {
		return children;
	}

	public void setChildren(boolean childrenExists) {
		this.children = childrenExists;
	}

	public String getResourceUniqueId() {
		return id+"";
	}
}
