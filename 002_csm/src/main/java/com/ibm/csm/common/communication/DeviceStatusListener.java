package com.ibm.csm.common.communication;

import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;

/**
 * Is told of {@link DeviceBoxBulkEvent}s.
 */
public interface DeviceStatusListener extends CSMListener {
	void deviceStatusChange(DeviceBoxBulkEvent event);
}
