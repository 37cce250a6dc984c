/*
 * Leaf tree node wrapping an MDiskBean under a VolumeNode and presented to the grid as an
 * MDiskGridBean; its bean id serves as both node id and level id.
 */
package com.ibm.sample.vdiskpooltree;

import com.ibm.evo.tree.AbstractBeanNode;
import com.ibm.sample.MDiskGridBean;
import com.ibm.sample.vdiskpooltree.beans.MDiskBean;

import java.util.List;

public class MDiskNode extends AbstractBeanNode<MDiskBean, MDiskNode, VolumeNode> {

	public MDiskNode(MDiskBean bean, VolumeNode parent) {
		super(bean, parent, bean.getId().toString());
		setImpersonateBeanType(MDiskGridBean.class);
	}

	@Override
	public List<MDiskNode> populateChildren() {
		return null; //mdisks are terminal nodes
	}

	@Override
	public String getLevelUniqueId() {
		return getBean().getId().toString();
	}
	
}
