/*
 * Chooses which storage systems to offer for a Safeguarded Copy role. H1 gets systems filtered by
 * the Safeguarded Copy feature code through the superclass. Any other role is limited to the
 * device chosen for the previous role, or to all storage systems when none was chosen.
 */
package com.ibm.storage.csm.gui.filter;

import com.ibm.csm.server.hw.lic.ess.ESSHardwareEnabledFeatureCode;
import com.ibm.csm.server.hw.lic.ess.SafeguardedCopyFeatureCode;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.ArrayList;

/**
 * Filter implementation for Safeguarded Copy
 */
public class SGCFilter extends Filter {

	/**
	 * Anonymous ArrayList subclass filled by an instance initializer with one feature code; as a
	 * serializable subclass it declares its own serialVersionUID.
	 */
	public static final ArrayList<ESSHardwareEnabledFeatureCode> 
	SGC_HWCODES = new ArrayList<ESSHardwareEnabledFeatureCode>()
	{
		private static final long serialVersionUID = 1L;

		{	
			// Feature code for Safeguarded Copy
			add(new SafeguardedCopyFeatureCode());
		}
	};
	
	@Override
	public StorageSystem[] getStorageDevices() {
		log.entry("getStorageDevices()");
		// A missing role makes the equals call below throw NullPointerException.
		String role = (String)information.get("role");
		StorageSystem[] devices = null;
		
		if(role.equals("H1"))
		{
			devices = super.getStorageDevices(SGC_HWCODES);
		}
		else 
		{
			//H2/H3: use the device chosen for the previous role
			String previousDevice = 
				ElementIdUtils.getDeviceId((String) information.get(getPreviousRole()));
			log.debug("getStorageDevices(Hashtable)", "Previous device is " + previousDevice);
					
			if(previousDevice == null || previousDevice.equalsIgnoreCase(""))
			{
				//No previous device, so return all storage systems
				log.error("getStorageDevices()", "Previous device was null, returning all ESS/DS devices");
				devices = CSMSystem.getHWManager().getAllStorageSystems();
			}
			else 
			{
				StorageSystem device = CSMSystem.getHWManager().getStorageSystem(previousDevice);
				
				devices = new StorageSystem[]{
						device
				};
			}	
		}
		
		return devices;
	}
	
}
