package com.ibm.svc.gui.rpc.dependencies;

import com.ibm.evo.rpc.DependencySet;
import com.ibm.sample.MDiskBean;
import com.ibm.svc.gui.logic.BaseRPC;
import com.ibm.svc.gui.logic.D3_Performance_RPC;
import com.ibm.svc.gui.logic.DataRequestBean;
import com.ibm.svc.gui.logic.DataResponseBean;
import com.ibm.svc.gui.logic.PerformanceRPC;
import com.ibm.svc.gui.logic.RefreshDataRequestBean;
import com.ibm.svc.gui.logic.SampleRPC;
import com.ibm.svc.gui.logic.Thresholds;

/**
 * 
 * This class declares the dependency set for the
 * Basic IBM Evolve Framework Application.
 * 
 *
 */
public class AllDependencies extends DependencySet {

    private static final long serialVersionUID = 1L;

    public AllDependencies() {
        // Add the Aliased classes here
    	addAliasedClass("base",BaseRPC.class);
    	addAliasedClass("performance", PerformanceRPC.class);
    	addAliasedClass("sample", SampleRPC.class);
    	addAliasedClass("performance_d3", D3_Performance_RPC.class);
    	
        // Add the Dependent Beans here
        addObject(DataRequestBean.class);
        addObject(DataResponseBean.class);
        addObject(RefreshDataRequestBean.class);
        addObject(Thresholds.class);
        addObject(MDiskBean.class);
    }
    
}
