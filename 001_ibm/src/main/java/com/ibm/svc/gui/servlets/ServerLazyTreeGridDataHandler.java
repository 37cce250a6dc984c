/*
 * Backs a tree grid that loads a pool tree lazily. getRootNode returns the tree from SampleRPC,
 * snapshots are keyed under the single Prefix constant, and compare places root pools apart from
 * other nodes before falling back to the inherited ordering.
 */
package com.ibm.svc.gui.servlets;

import com.ibm.evo.servlets.NewAbstractLazyTreeGridDataHandler;
import com.ibm.evo.tree.INode;
import com.ibm.sample.vdiskpooltree.beans.BeanFactory;
import com.ibm.svc.gui.logic.SampleRPC;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerLazyTreeGridDataHandler extends NewAbstractLazyTreeGridDataHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Every request is treated as authenticated, whatever it carries.
     */
    @Override
    protected boolean isAuthenticated(HttpServletRequest req, HttpServletResponse resp) {
        return true;
    }

    private enum Prefix implements SnapshotKeyPrefix {
        SampleVolumePoolMDiskTree
    }

    @Override
    protected int compare(Object sortObject1, Object sortObject2, BaseComparator baseComparator)
    {
        final int LESS_THAN = -1;
        final int GREATER_THAN = 1;
        final int EQUAL = 0;
        boolean obj1isRootPool = BeanFactory.getInstance().isRootPool(sortObject1);
        boolean obj2isRootPool = BeanFactory.getInstance().isRootPool(sortObject2);
        
        // Two root pools compare equal, so their relative order is left to the sort.
        if (obj1isRootPool && obj2isRootPool)
        {
            return EQUAL;
        }
        
        // For example, ascending with only obj1 a root pool gives -1, so the root pool comes
        // first; descending flips the result to +1.
        int direction = baseComparator.getSortCriteria().getSortDirection() == SortDirection.ASCENDING ? 1 :-1;
       
        if (obj1isRootPool)
        {
            return LESS_THAN * direction;
        }
        
        if (obj2isRootPool)
        {
            return GREATER_THAN * direction;
        }
        
        // Only pairs that contain no root pool reach the inherited ordering.
        return super.compare(sortObject1, sortObject2, baseComparator);
    }
    
    @Override
    protected INode getRootNode() {
        return SampleRPC.getPoolTree();
    }

    
    @Override
    protected SnapshotKeyPrefix getSnapshotPrefix() {
        return Prefix.SampleVolumePoolMDiskTree;
    }

}
