/*
 * Grid bean for a pool whose child volumes are generated on first request and kept in a static map
 * keyed by pool id, so every PoolGridBean with the same id gets the same list. A static counter
 * numbers volumes across all pools, so each generated volume gets a distinct id.
 */
package com.ibm.sample;

import com.ibm.evo.grid.ITreeGridCandidate;
import com.ibm.evo.json.JSONAble;
import com.ibm.evo.json.annotations.JSONSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PoolGridBean extends JSONAble implements ITreeGridCandidate {
	
	private static HashMap<Integer,List<VolumeGridBean>> volumesGridBeanMap = new HashMap<Integer,List<VolumeGridBean>>();
	private static int volumeCounter = -1;
	private static final long serialVersionUID = 1L;
	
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

	public List<VolumeGridBean> getChildrenList() {
		// Locks on the class so that map checks and counter increments from different instances
		// stay consistent; for example, the first pool asked gets vol0 to vol49, and the next new
		// pool id gets vol50 to vol99.
		synchronized (PoolGridBean.class) {
		if(!volumesGridBeanMap.containsKey(id)) {
			ArrayList<VolumeGridBean> volumes = new ArrayList<VolumeGridBean>();
			for(int i=0; i < 50; i++) {
				VolumeGridBean volume = new VolumeGridBean();
				volume.setId(++volumeCounter);
				volume.setName("vol"+volumeCounter);
				volumes.add(volume);
			}
			volumesGridBeanMap.put(id, volumes);
		}
		return volumesGridBeanMap.get(id);
		}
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
