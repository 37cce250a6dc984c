package com.ibm.svc.gui.servlets;

import com.ibm.evo.grid.ITreeGridCandidate;
import com.ibm.evo.servlets.AbstractLazyTreeGridDataHandler;
import com.ibm.sample.MDiskGridBean;
import com.ibm.sample.PoolGridBean;
import com.ibm.sample.VolumeGridBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The  <code>OldServerLazyTreeGridDataHandler</code> class is the server side handler for Lazy Tree Grid data requests.
 * <p>
 * It registers the pool, volume and mdisk grid bean classes as tree grid candidates and serves a fixed list of
 * sample pools as the root data.
 */
public class OldServerLazyTreeGridDataHandler extends AbstractLazyTreeGridDataHandler {
	
	
	private static final long serialVersionUID = -6330708428816001632L;

	/**
	 * Stores each grid classes.
	 */
	private static final Set<Class<? extends ITreeGridCandidate>> GP_P_C_TREE_GRID_CANDIDATE_CLASSES;

	/**
	 * Registers the tree grid candidate classes.
	 */
	
	static {
		
		// grid candidate classes
		GP_P_C_TREE_GRID_CANDIDATE_CLASSES = new HashSet<Class<? extends ITreeGridCandidate>>();
		GP_P_C_TREE_GRID_CANDIDATE_CLASSES.add(PoolGridBean.class);
		GP_P_C_TREE_GRID_CANDIDATE_CLASSES.add(VolumeGridBean.class);
		GP_P_C_TREE_GRID_CANDIDATE_CLASSES.add(MDiskGridBean.class);

	}

	@Override
	protected Set<Class<? extends ITreeGridCandidate>> getGpPCTreeGridCandidateClasses() {
		return GP_P_C_TREE_GRID_CANDIDATE_CLASSES;
	}
	
	static private ArrayList<PoolGridBean> pools = new ArrayList<PoolGridBean>();
	static private int poolCounter = -1;

	@Override
	protected List<? extends ITreeGridCandidate> getRootData() {
		// first make the list if it does not already exist
		synchronized (OldServerLazyTreeGridDataHandler.class) {
		if (pools.size() == 0)
		{
			for (int i = 0; i < 50; i++)
			{
				PoolGridBean pool = new PoolGridBean();
				pool.setId(++poolCounter);
				pool.setName("pool" + poolCounter);
				pools.add(pool);
			}
		}
		}

		return pools;
	}

// TODO - implement Authenticated switch
	@Override
    protected boolean isAuthenticated(HttpServletRequest req, HttpServletResponse resp) {
		return true;
	}
}
