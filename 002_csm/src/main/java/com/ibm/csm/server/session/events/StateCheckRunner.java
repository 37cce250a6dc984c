package com.ibm.csm.server.session.events;

import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.ESSHSIBDriver;
import com.ibm.csm.server.session.events.DeviceChangeEventStateCheckProcessor.Check;
import com.ibm.csm.server.session.events.DeviceChangeEventStateCheckProcessor.HSIBCheck;
import com.ibm.csm.server.session.events.DeviceChangeEventStateCheckProcessor.StateCheck;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;

import java.util.HashSet;
import java.util.Set;

/**
 * Singleton that turns sets of drivers into checks on one shared
 * DeviceChangeEventStateCheckProcessor.
 */
public class StateCheckRunner {
    private DeviceChangeEventStateCheckProcessor checksQueue = null;

    /**
     * Static holder class to take advantage of JVM class loading to
     * avoid concurrency issues.
     */
    private static class StateCheckRunnerHolder{
        /**
         * Created on the first getInstance call. Class initialization makes that creation happen
         * once, even across threads.
         */
        public static final StateCheckRunner INSTANCE = new StateCheckRunner();
    }

    private StateCheckRunner(){
        checksQueue = new DeviceChangeEventStateCheckProcessor();
    }
    
    public static StateCheckRunner getInstance(){
        return StateCheckRunnerHolder.INSTANCE;
    }
    
    /**
     * Run state checks for for the given drivers.
     * @param driversForCheck the drivers who require state checking
     */
    public void runStateChecks(Set<DriverLocal> driversForCheck){
        // A null or empty set queues nothing.
        if(driversForCheck == null || driversForCheck.isEmpty()){
            return;
        }
        
        // Skip drivers that already have a check scheduled
        Set<DriverLocal> refreshDrivers = new HashSet<DriverLocal>();        
        for(DriverLocal driv : driversForCheck){
            Check c = null;
            if(isHyperswapDriver(driv)) {
            	c = new HSIBCheck(new DriverIdentifier(driv));
            } else {
                // The check built here must be the same kind as the one queued below, otherwise
                // the contains test cannot find an already scheduled check.
                c = new StateCheck(new DriverIdentifier(driv));
            }
            if(!this.checksQueue.contains(c)){ // driver does not already have a scheduled check
                refreshDrivers.add(driv);
            }
        }

        // queue the checks in driver priority order
        StateChangePriorityQueue driversInProrityOrder = new StateChangePriorityQueue(refreshDrivers);
        // Checks are queued in the priority queue's category order. A driver whose categorization
        // threw is not in the queue, so it gets no check.
        for(DriverLocal driv : driversInProrityOrder){
        	Check c = null;
            if(isHyperswapDriver(driv)){
            	c = new HSIBCheck(new DriverIdentifier(driv));
            } else {
                c = new StateCheck(new DriverIdentifier(driv));
            }
            checksQueue.add(c);
        }
    }

    /**
     * @param driv the driver to check
     * @return true if the driver's session is connected to z/OS and the driver is
     *         an HSIB driver or its sequence is manageable by HyperSwap
     */
    private boolean isHyperswapDriver(DriverLocal driv) {
        StateMgr stmgr = StateMgr.getStateMgr(driv.getSessionName());
        // Without a state manager the driver is not treated as HyperSwap, so it gets a plain
        // StateCheck.
        if(stmgr == null){
            return false;
        }
        
        Sequence seq = stmgr.getCopyRules().getSequence(driv.getSequenceName());
        
        IZOSConnectionMonitor zConn = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(driv.getSessionName(), stmgr, driv.getSequenceName());
        
        // A z/OS connection is required first. After that, an HSIB driver qualifies on its own;
        // the sequence rules are only consulted for other drivers.
        return ZOSUtility.isConnectedTozOS(zConn) &&
               (driv.getCgInfo() instanceof ESSHSIBDriver || (seq.isHyperswapable() && ZOSHyperswapManager.getInstance().isManageableByHyperswap(stmgr.getSessionInfo(), seq.getName())));
    }
}
