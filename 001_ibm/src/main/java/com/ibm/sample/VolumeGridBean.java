/*
 * Grid bean for a volume whose 50 child mdisks are generated on first request and cached in a
 * static map keyed by volume id, which all instances share. A static counter gives every generated
 * mdisk a distinct id across volumes.
 */
package com.ibm.sample;

import com.ibm.evo.grid.ITreeGridCandidate;
import com.ibm.evo.json.JSONAble;
import com.ibm.evo.json.annotations.JSONSerializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VolumeGridBean extends JSONAble implements ITreeGridCandidate {
	
	private static HashMap<Integer,List<MDiskGridBean>> mdiskGridBeanMap = new HashMap<Integer,List<MDiskGridBean>>();
	private static int mdiskCounter = -1;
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

	public List<MDiskGridBean> getChildrenList() {
		// Locking on the map itself guards both the map and the counter.
		synchronized (mdiskGridBeanMap) {
		if(!mdiskGridBeanMap.containsKey(id)) {
			ArrayList<MDiskGridBean> mdisks = new ArrayList<MDiskGridBean>();
			for(int i=0; i < 50; i++) {
				MDiskGridBean mdisk = new MDiskGridBean();
				mdisk.setId(++mdiskCounter);
				// The name joins this volume's name with the counter, so a first call on volume
				// "vol3" yields "vol3mdisk0" to "vol3mdisk49".
				mdisk.setName(getName()+"mdisk" + mdiskCounter);
				mdisks.add(mdisk);
			}
			mdiskGridBeanMap.put(id, mdisks);
		}
		return mdiskGridBeanMap.get(id);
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
