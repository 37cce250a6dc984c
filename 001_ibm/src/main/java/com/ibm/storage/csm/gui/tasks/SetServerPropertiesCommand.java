/*
 * Sends a property-file payload string to the system manager's setRMPropertyFile and records on
 * the command its result or the exception it throws.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.results.CmdResult;

public class SetServerPropertiesCommand extends Command {
	private String data;
	
    public SetServerPropertiesCommand(String data) {
		this.data = data;
	}

    public void doWork() { 
        logger.entry("doWork");
        
        SystemMgrInterface sysMgr = getClient().getSystemMgr();
        CmdResult result = null;
        
		try {
			result = sysMgr.setRMPropertyFile(data);
			// Reached only when the call returns, so a failed call leaves only the exception.
			addResult(result);
		} catch (CSMException e) {
			this.addException(e);
		}
               
        logger.exit("doWork");
    }
}
