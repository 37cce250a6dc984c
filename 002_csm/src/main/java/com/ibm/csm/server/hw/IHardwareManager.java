/*
 * Declares what the server asks of a device type's hardware manager, from mapping and path queries
 * to status listeners; implementations supply the behaviour, and the synchronous refresh of one
 * box may throw CSMException.
 */
package com.ibm.csm.server.hw;

import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;

/**
 * What the server asks of the hardware manager of a device type.
 */
public interface IHardwareManager {

	public IHardwareMapping getHwMappingInterface();

	public GenericPathStateResult queryAllGenericPaths();

	public void addDeviceStatusListener(DeviceStatusListener listener);

	public void removeDeviceStatusListener(DeviceStatusListener listener);

	public ServerMappingResult refreshStorageSystemConfigSynchronous(String boxName) throws CSMException;
}
