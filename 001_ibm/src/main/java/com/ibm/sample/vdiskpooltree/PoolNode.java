/*
 * Tree node for a pool, holding a PoolBean under the RootNode and shown as a PoolGridBean. Its
 * volume children are not kept between calls but looked up in BeanFactory on each getChildren
 * call, so volumes added or removed through addVolume and removeVolume appear the next time
 * children are read.
 */
package com.ibm.sample.vdiskpooltree;

import com.ibm.evo.json.helpers.BeanUtils;
import com.ibm.evo.tree.AbstractBeanNode;
import com.ibm.sample.PoolGridBean;
import com.ibm.sample.vdiskpooltree.beans.BeanFactory;
import com.ibm.sample.vdiskpooltree.beans.PoolBean;
import com.ibm.sample.vdiskpooltree.beans.VolumeBean;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PoolNode extends AbstractBeanNode<PoolBean, VolumeNode, RootNode> {
	
	/**
	 * volumes of this pool, rebuilt on every populateChildren call
	 */
	private List<VolumeNode> vdisks;
	
	public PoolNode(PoolBean bean, RootNode parent) {
		super(bean, parent, bean.getId().toString());
		setImpersonateBeanType(PoolGridBean.class);
	}

	@Override
	public synchronized List<VolumeNode> populateChildren() {
		List<VolumeBean> allVdisks = BeanFactory.getInstance().getVolumeBeans();
		
		if(allVdisks == null || allVdisks.size() == 0)
			return Collections.emptyList();
		
		int id = getBean().getId();
		
		vdisks =  new LinkedList<VolumeNode>();
		
		for(VolumeBean vdisk: allVdisks) {
			// A volume belongs to this pool when its mdisk group id equals the pool's id.
			if(id == vdisk.getMdiskGrpId()) {
				vdisks.add(new VolumeNode(vdisk, this));
			}
		}
		
		return vdisks;
	}
	
	@Override
	public List<VolumeNode> getChildren() {
		return populateChildren();
	}
	
	/**
	 * creates a vdisk in this pool in the datastore
	 * @return the added vdisk
	 */
	public VolumeNode addVolume() {
		return new VolumeNode(BeanFactory.getInstance().createVolume(getBean()), this);
	}
	
	public boolean removeVolume(VolumeNode vdiskNode) {
		return BeanFactory.getInstance().removeVolume(vdiskNode.getBean());
	}

	@Override
	public String getLevelUniqueId() {
		return getBean().getId().toString();
	}
	
	public String getName() {
		return getBean().getName();
	}
	
	/**
	 * Prefixed id; for example, bean id 7 gives "gp_7".
	 */
	public String getId() {
		return "gp_"+getBean().getId();
	}


	@Override
	public Object getPropertyValue(String propertyName) throws BeanUtils.BeanException {
		Object bean = getBean();
		if(bean == null)
			return null;
		
		// The getter is looked up on this node class rather than on the bean, so "name" resolves
		// to getName, which reads the bean; any failure inside the call is wrapped in
		// BeanException.
		Method getter = BeanUtils.getPropertyGetter(getClass(), propertyName);
		if(getter == null)
			return null;
		
		try {
			return getter.invoke(this);
		} catch (Throwable t) {
			throw new BeanUtils.BeanException(t);
		}
	}
}
