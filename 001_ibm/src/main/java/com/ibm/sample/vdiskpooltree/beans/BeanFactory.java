/*
 * Builds one shared set of sample pool, volume and mdisk beans when the class loads, linking
 * volumes to pools and mdisks to volumes by id modulo arithmetic. The singleton returns the live
 * lists, so callers see later creates and removes. getMdisksUsed walks the mdisk list with the
 * same stride to gather one volume's mdisks, and isRootPool checks a tree node against the
 * reserved pool name.
 */
package com.ibm.sample.vdiskpooltree.beans;

import com.ibm.evo.json.helpers.BeanUtils;
import com.ibm.sample.vdiskpooltree.PoolNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A factory to generate sample beans
 */
public class BeanFactory {

	private static final int NUM_POOLS = 50;
	private static final int NUM_VOLUMES_PER_POOL = 200;
	private static final int NUM_MDISKS_PER_VOLUME = 200;
	private static final int NUM_VOLUMES = NUM_POOLS*NUM_VOLUMES_PER_POOL;
	private static final int NUM_MDISKS = NUM_VOLUMES*NUM_MDISKS_PER_VOLUME;
	
	private static final String POOL_NAME = "pool";
	private static final String VOLUME_NAME = "vol";
	private static final String MDISK_NAME = "mdisk";
	
	/**
	 * Created pools and volumes continue numbering after the initial ids, so new pool ids start at
	 * 50 and new volume ids at 10000.
	 */
	private int nextPoolID = NUM_POOLS;
	private int nextVolumeID = NUM_VOLUMES;
	
	public static final String ROOT_POOL_SPECIAL_NAME = "rootPool";
	
	private BeanFactory() {
		// poolBeans is already set here because field initializers run before the constructor
		// body, even though the field is declared further down.
		for (int i=0; i<NUM_POOLS; i++){
			poolBeans.add(new PoolBean(makePoolName(i), i));
		}
		volumeBeans = new ArrayList<VolumeBean>(NUM_VOLUMES);
		for (int i=0; i<NUM_VOLUMES; i++) {
			// Volume i belongs to pool i%50, so volume 123 goes to pool23.
			volumeBeans.add(new VolumeBean(makeVolumeName(i), i, makePoolName(i%NUM_POOLS), i%NUM_POOLS));
		}
		mdiskBeans = new ArrayList<MDiskBean>(NUM_MDISKS);
		for (int i=0; i<NUM_MDISKS; i++) {
			// Mdisk i belongs to volume i%10000, which gives each initial volume 200 mdisks.
			mdiskBeans.add(new MDiskBean(makeMDiskName(i), i, i%NUM_VOLUMES));
		}
	}
	
	private static String makePoolName(int index){
		if (index==0)
			return ROOT_POOL_SPECIAL_NAME;
		return POOL_NAME+index;
	}
	
	private static String makeVolumeName(int index){
		StringBuffer name = new StringBuffer(VOLUME_NAME);
		// Every digit gets a '#' prefix, so 123 becomes vol#1#2#3.
		for (char c : (index+"").toCharArray()){
			name.append("#"+c);
		}
		return name.toString();
	}
	
	private static String makeMDiskName(int index){
		StringBuffer name = new StringBuffer(MDISK_NAME);
		// 45 becomes mdisk.4.5.
		for (char c : (index+"").toCharArray()){
			name.append("."+c);
		}
		return name.toString();
	}
	
	private static final BeanFactory theFactory = new BeanFactory();
	public static BeanFactory getInstance() { return theFactory; }
	
	public List<PoolBean> getPoolBeans() { return poolBeans; }
	public List<VolumeBean> getVolumeBeans() { return volumeBeans; }
	public List<MDiskBean> getMDiskBeans() { return mdiskBeans; }
	
	public List<MDiskBean> getMdisksUsed(VolumeBean root) {
		int inc = NUM_VOLUMES;
		// Steps through the mdisk list by list position with a stride of 10000, so volume 3
		// collects mdisks 3, 10003, ... 1990003, which is 200 in all.
		int index = root.getId() % inc;
		ArrayList<MDiskBean> mdisks = new ArrayList<MDiskBean>(NUM_MDISKS_PER_VOLUME);
		do {
			mdisks.add(mdiskBeans.get(index));
			index += inc;
		} while (index < mdiskBeans.size());
		return mdisks;
	}

	public PoolBean createPool() {
		int id = nextPoolID++;
		PoolBean pool = new PoolBean(makePoolName(id), id);
		poolBeans.add(pool);
		return pool;
	}
	
	public VolumeBean createVolume(PoolBean parent) {
		int id = nextVolumeID++;
		VolumeBean volume = new VolumeBean(makeVolumeName(id), id, parent.getName(), parent.getId());
		volumeBeans.add(volume);
		return volume;
	}
	
	public boolean removePool(PoolBean pool) {
		return poolBeans.remove(pool);
	}
	public boolean removeVolume(VolumeBean vol) {
		return volumeBeans.remove(vol);
	}
	public boolean removeMDisk(MDiskBean md) {
		return mdiskBeans.remove(md);
	}
	
	private final List<PoolBean> poolBeans = new ArrayList<PoolBean>(NUM_POOLS);
	private final List<VolumeBean> volumeBeans;
	private final List<MDiskBean> mdiskBeans;
	
	public boolean isRootPool(Object sortObject) {
		// Returns true only for a PoolNode whose name property equals rootPool, and a failed
		// property lookup also yields false.
		if (sortObject==null || !(sortObject instanceof PoolNode))
			return false;
		try {
			Object name = ((PoolNode)sortObject).getPropertyValue("name");
			if (name==null || !name.equals(ROOT_POOL_SPECIAL_NAME)) {
				return false;
			}
		} catch (BeanUtils.BeanException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
