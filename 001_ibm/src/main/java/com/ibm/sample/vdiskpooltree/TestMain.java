/*
 * Walks two forms of the pool, volume and mdisk tree and counts the nodes visited in a static
 * counter: one through RootNode and getChildren, the other through 50 PoolGridBeans and
 * getChildrenList. main only runs a sample of the path pattern on ids of the "gp_", "p_" and "c_"
 * form.
 */
package com.ibm.sample.vdiskpooltree;

import com.ibm.evo.grid.ITreeGridCandidate;
import com.ibm.evo.json.helpers.BeanUtils;
import com.ibm.evo.tree.INode;
import com.ibm.sample.PoolGridBean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestMain {

	private static int count = 0;

	private static void traverseNewTree() throws BeanUtils.BeanException {
		RootNode rootNode = new RootNode();
		count = 0;
		traverseNewTree(rootNode);
	}

	/**
	 * Reads "name" on each node and stops at a null child list, such as an mdisk node's.
	 */
	private static void traverseNewTree(INode node) throws BeanUtils.BeanException {
		count++;
		node.getPropertyValue("name");
		List<? extends INode> children = node.getChildren();

		if (children == null)
			return;
		for (INode child : children) {
			traverseNewTree(child);
		}
	}

	private static void traverseOldTree() throws BeanUtils.BeanException {
		final int NUM_POOLS = 50;
		List<PoolGridBean> pools = new ArrayList<PoolGridBean>(NUM_POOLS);
		for (int i = 0; i < NUM_POOLS; i++) {
			PoolGridBean pool = new PoolGridBean();
			pool.setId(i + 1);
			pool.setName("pool" + (i + 1));
			pools.add(pool);
		}
		count = 0;
		for (PoolGridBean pool : pools) {
			traverseOldTree(pool);
		}
	}

	private static void traverseOldTree(ITreeGridCandidate node)
			throws BeanUtils.BeanException {
		count++;
		List<? extends ITreeGridCandidate> children = node.getChildrenList();
		if (children == null)
			return;
		for (ITreeGridCandidate child : children) {
			traverseOldTree(child);
		}
	}

	public static void main(String args[]) {
		// The first two groups capture text up to the next slash or ")"; for "gp_1/p_2/c_3" the
		// groups are "1", "2" and "3", and for "gp_1" the last two are null and are skipped.
		Pattern pattern = Pattern
				.compile("^gp_([^/)]+)[/]?+(?:p_([^/)]+))?[/]?+(?:c_(.+))?");
		Matcher matcher = pattern
				.matcher("gp_1/p_2/c_3");
		matcher.find();
		for (int i = 1; i <= matcher.groupCount(); i++) {
			String component = matcher.group(i);
			if(component!=null)
				System.out.println(component);
		}
	}
}
