/*
 * Tree root with no bean and no parent, whose children are one PoolNode per PoolBean that
 * BeanFactory returns, rebuilt on every getChildren call. addPool and removePool change the
 * factory's data, and the next rebuild reflects it.
 */
package com.ibm.sample.vdiskpooltree;

import com.ibm.evo.tree.AbstractNode;
import com.ibm.sample.vdiskpooltree.beans.BeanFactory;
import com.ibm.sample.vdiskpooltree.beans.PoolBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RootNode extends AbstractNode<PoolNode, RootNode> {
	
	private ArrayList<PoolNode> pools;

	public RootNode() {
		super(null, null);	
	}
	
	@Override
	public List<PoolNode> populateChildren() {
		List<PoolBean> poolBeans = BeanFactory.getInstance().getPoolBeans();
		
		// No pools gives an empty list rather than null and leaves the pools field unchanged.
		if(poolBeans == null || poolBeans.size() == 0)
			return Collections.emptyList();
		
		pools = new ArrayList<PoolNode>(poolBeans.size());
		
		for(PoolBean poolBean: poolBeans) {
			pools.add(new PoolNode(poolBean, this));
		}
		
		return pools;
	}
	
	@Override
	public List<PoolNode> getChildren() {
		return populateChildren();
	}
	
	public PoolNode addPool() {
		return new PoolNode(BeanFactory.getInstance().createPool(),this);
	}

	public boolean removePool(PoolNode poolNode) {
		return BeanFactory.getInstance().removePool(poolNode.getBean());
	}

	@Override
	public String getLevelUniqueId() {
		// The root contributes an empty level id.
		return "";
	}
}
