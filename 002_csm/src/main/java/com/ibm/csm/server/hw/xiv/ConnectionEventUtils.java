/*
 * Converts an XIV node connection event into a bulk event holding one device box event. It fetches
 * the box's product id through the XIV hardware manager, because building the box element id needs
 * both the serial number and the product id.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.replication.hw.xiv.event.NodeConnectionEvent;

/**
 * Turns the connection state of an XIV box into a device box event: connected (2) or
 * disconnected (1). Passing states give null: drop the event.
 */
public class ConnectionEventUtils {

	public static DeviceBoxBulkEvent convert(NodeConnectionEvent event) {
		int status;
		// Connected gives 2, Disconnected or NotConnected gives 1, and any other state returns
		// null before any lookup is made.
		switch (event.getConnectionState()) {
		case Connected:
			status = 2;
			break;
		case Disconnected:
		case NotConnected:
			status = 1;
			break;
		default:
			return null;
		}
		String serial = event.getEventMetaData().getBoxSerialNumber();
		String productID = null;
		// If any step of this lookup chain fails, the exception is logged and productID stays
		// null, so the element id is built from the serial number alone.
		try {
			productID = CSM.getXivHwMgr().findXIVHardwareClient(serial).getXivClient().getProductID();
		} catch (Exception e) {
			Log.exception(ConnectionEventUtils.class.getName(), "convert", e);
		}
		String elementID = XIVElementCreator.buildBoxElementID(serial, productID);
		return new DeviceBoxBulkEvent(new DeviceBoxEvent[] {
				new DeviceBoxEvent(status, XIVECConstants.deviceSpecificTypeConstant(), elementID, "", "") });
	}
}
