/*
 * Asks the server for a PE package (a state save) for a storage system. This is only done when the
 * system's type is DS8000 and it has at least one HMC connection. The requested package type picks
 * the flag passed to createStateSave. Every other case records a result with an error message key
 * instead of calling the server.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.util.HWLayerUtils;
import com.ibm.storage.csm.gui.hw.HWConnection;
import com.ibm.storage.csm.gui.hw.StorageSystem;

public class CreatePEPackageCommand extends Command {
	
	private StorageSystem storageSystem;
	private String packageType;
	
	public CreatePEPackageCommand(StorageSystem system, String type)
	{
		storageSystem = system;
		packageType = type;
	}
	
	@Override
	public void doWork() {
		CmdResult result = null;
		logger.entry("doWork()","Create PE package: "+storageSystem);
		
		try {
			// The type match ignores case, so "ds8000" is accepted too. Any other type goes to the
			// error branch below.
			if(storageSystem.getType().equalsIgnoreCase("DS8000") == true)
			{
				logger.debug("doWork", "Create PE Package: "+storageSystem.getName());
				
				// Stops at the first connection whose type is exactly "HMC". The connection itself
				// is not used, only the fact that one exists.
				boolean atLeastOneHMC = false;
				for(HWConnection conn : storageSystem.getConnections())
				{
					if(conn.getType().equals("HMC"))
					{
						atLeastOneHMC = true;
						break;
					}
				}

				// true requests a disruptive (warmstart) state save
				boolean odd = true;
				// A type other than these two constants leaves the flag at its default of true,
				// the same as WARMSTART.
				if(packageType.equalsIgnoreCase(WARMSTART))
				{
					odd = true;
				}
				else if(packageType.equalsIgnoreCase(ODD))
				{
					odd = false;
				}
				
				if(atLeastOneHMC == true)
				{
					// The box name is converted to the ESS name form before the call.
					String essName = HWLayerUtils.boxNameToESSName(storageSystem.getName());
					result = getClient().getESSMgr().createStateSave(essName, odd);
					addResult(result);
				}
				else
				{
					logger.debug("doWork", "Could not create PE package. No HMC connections");
					// Both failure paths build the same result with the same key, with no inserts,
					// so the caller cannot tell from the result which check failed.
					result = new CmdResult();
					result.setMsgKey("IWNG5029E");
					addResult(result);
				}
			}
			else
			{
				logger.debug("doWork", "Could not create PE package. Storage system is not a DS8K");
				result = new CmdResult();
				result.setMsgKey("IWNG5029E");
				addResult(result);
			}
			
			
		} catch (CSMException csme) {
			addException(csme);
		}
		logger.exit("doWork()");
		
	}
	
	public static final String WARMSTART = "warmstart";
	public static final String ODD = "odd";

}
