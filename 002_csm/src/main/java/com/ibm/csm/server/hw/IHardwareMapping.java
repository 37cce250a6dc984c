package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.results.ServerMappingResult;

/**
 * Adds, updates and removes the mappings of devices to server locations.
 */
public interface IHardwareMapping {

	public ServerMappingResult addHardwareMapping(DeviceParameters deviceParms);

	public ServerMappingResult updateHardwareMapping(String[] deviceParms);

	public ServerMappingResult removeHardwareMapping(String location);
}
