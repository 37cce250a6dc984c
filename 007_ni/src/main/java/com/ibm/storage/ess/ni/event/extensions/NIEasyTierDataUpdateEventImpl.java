/*
 * An event that reports which resources had a given data type updated. It is stamped with the
 * creation time when built with values, lists its own listener interface ahead of the superclass's
 * in a lazily cached static array, and renders its resources as readable pool or volume labels.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIEasyTierDataUpdateEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIEasyTierDataUpdateEventListener;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

import java.util.Calendar;

public class NIEasyTierDataUpdateEventImpl extends NIEventImpl implements
		NIEasyTierDataUpdateEvent {

	private static final long serialVersionUID = 1L;

	private NIResourceID[] resourceIDs;
	private String dataType;
	private static volatile Class[] listenerTypes = null;

	public NIEasyTierDataUpdateEventImpl() {
		super();
	}

	public NIEasyTierDataUpdateEventImpl(NIResourceID[] resourceIDs,
			String dataType) {
		super();
		this.resourceIDs = resourceIDs;
		this.dataType = dataType;
		// The date field comes from the superclass and is set to the current time here. The
		// no-argument constructor leaves it untouched.
		this.date = Calendar.getInstance().getTime();
	}

	public Class[] getListenerTypes() {
		if (NIEasyTierDataUpdateEventImpl.listenerTypes == null) {
			this.buildListenerTypes();
		}
		return NIEasyTierDataUpdateEventImpl.listenerTypes;
	}

	private void buildListenerTypes() {
		final Class[] superListenerTypes = super.getListenerTypes();
		final Class[] types = new Class[superListenerTypes.length + 1];
		types[0] = NIEasyTierDataUpdateEventListener.class;
		System.arraycopy(superListenerTypes, 0,
				types, 1,
				superListenerTypes.length);
		NIEasyTierDataUpdateEventImpl.listenerTypes = types;
	}

	public String getUpdatedDataType() {
		return this.dataType;
	}

	public NIResourceID[] getResourceIDs() {
		return this.resourceIDs;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(super.toString() + " [ ");
		buf.append("DataType: " + dataType + ", ");
		if (resourceIDs != null) {
			for (int i = 0; i < resourceIDs.length; i++) {
				NIResourceID resourceID = resourceIDs[i];
				// The first element gets a "Pool: " or "Volume: " prefix and a trailing separator,
				// and the last gets none. A one-element array takes the first-element branch and
				// so keeps its ", ". Elements that are neither pool nor volume IDs are skipped.
				if (resourceID instanceof NIExtentPoolID) {
					if (i == 0)
						buf.append("Pool: P"
								+ ((NIExtentPoolID)resourceID).getExtentPoolNumber() + ", ");
					else if (i == resourceIDs.length - 1)
						buf.append("P"
								+ ((NIExtentPoolID)resourceID).getExtentPoolNumber());
					else
						buf.append("P"
								+ ((NIExtentPoolID)resourceID).getExtentPoolNumber() + ", ");
				} else if (resourceID instanceof NIVolumeID) {
					int lssNum = ((NIVolumeID)resourceID).getLSS().getLSSNumber();
					int volNum = ((NIVolumeID)resourceID).getVolNumber();
					// Both numbers are padded to two lowercase hex digits and then joined. For
					// example, LSS 1 and volume 10 give "01" + "0a" = "010a".
					String volNumStr = Integer.toHexString(volNum);
					if (volNum < 16) {
						volNumStr = "0" + volNumStr;
					}
					String lssNumStr = Integer.toHexString(lssNum);
					if (lssNum < 16) {
						lssNumStr = "0" + lssNumStr;
					}
					String volumeLabel = lssNumStr + volNumStr;
					if (i == 0)
						buf.append("Volume: " + volumeLabel + ", ");
					else if (i == resourceIDs.length - 1)
						buf.append(volumeLabel);
					else
						buf.append(volumeLabel + ", ");
				}
			}
		}
		buf.append("]");
		return buf.toString();
	}
}
