/*
 * Tree node for a volume under a PoolNode, shown as a VolumeGridBean. Its MDiskNode children are
 * built fresh on each call from the mdisks that BeanFactory reports the volume uses, and the node
 * does not keep them.
 */
package com.ibm.sample.vdiskpooltree;

import com.ibm.evo.tree.AbstractBeanNode;
import com.ibm.sample.VolumeGridBean;
import com.ibm.sample.vdiskpooltree.beans.BeanFactory;
import com.ibm.sample.vdiskpooltree.beans.MDiskBean;
import com.ibm.sample.vdiskpooltree.beans.VolumeBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VolumeNode extends AbstractBeanNode<VolumeBean, MDiskNode, PoolNode> {

	
	public VolumeNode(VolumeBean bean, PoolNode parent) {
		super(bean, parent, bean.getId().toString());
		setImpersonateBeanType(VolumeGridBean.class);
	}
	
	@Override
	public List<MDiskNode> populateChildren() {
		List<MDiskBean> mdiskBeans = BeanFactory.getInstance().getMdisksUsed(getBean());
		
		// A null or empty mdisk list gives an empty list, so callers never get null from here.
		if(mdiskBeans == null || mdiskBeans.size() == 0)
			return Collections.emptyList();
		
		List<MDiskNode> children =  new ArrayList<MDiskNode>(mdiskBeans.size());
		
		for(MDiskBean mdiskBean: mdiskBeans) {
			children.add(new MDiskNode(mdiskBean, this));
		}
		
		return children;
	}

	@Override
	public String getLevelUniqueId() {
		return getBean().getId().toString();
	}
	
}
