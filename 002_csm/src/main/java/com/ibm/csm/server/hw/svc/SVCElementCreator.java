package com.ibm.csm.server.hw.svc;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.svc.SVCCluster;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;

import java.util.Hashtable;

/**
 * Builds the ids of SVC cluster elements and finds the elements.
 */
public final class SVCElementCreator {

	private SVCElementCreator() {
	}

	/**
	 * The element id of the cluster ({@code <device type>:CLUSTER:<name>}): as known from the
	 * memory map or the element catalog, else with the default device type; null for no name.
	 */
	public static String createDeviceElementID(String clusterName) {
		if (clusterName == null) {
			return null;
		}
		try {
			return SVCMemoryMap.getClusterElementByNameOrID(clusterName).getElementID();
		} catch (ClusterNotFoundException e) {
			// not read from a device yet
		}
		Hashtable<String, String> attributes = new Hashtable<String, String>();
		attributes.put("baseType", ECConstants.deviceBoxConstant());
		attributes.put("specificType", SVCECConstants.deviceSpecificTypeConstant());
		attributes.put("nickname", clusterName);
		Element element = first(CSM.getECMgr().getElement(attributes));
		if (element != null) {
			return element.getElementID();
		}
		return new SVCCluster(null, clusterName, null, null).getAsElement().getElementID();
	}

	/**
	 * The element of the cluster from the element catalog; if the catalog has none yet, an
	 * element built from the id.
	 */
	public static Element getClusterElement(String deviceID) {
		Element element = first(CSM.getECMgr().getElement(deviceID));
		if (element == null) {
			String name = deviceID.substring(deviceID.lastIndexOf(StorageIdentification.SEPARATOR) + 1);
			element = new Element(deviceID);
			element.setNickname(name);
			element.setInternalName(name);
			element.setBaseType(ECConstants.deviceBoxConstant());
			element.setSpecificType(SVCECConstants.deviceSpecificTypeConstant());
		}
		return element;
	}

	private static Element first(ElementCatalogResult result) {
		if (result != null && result.getEntities() != null) {
			for (Entity entity : result.getEntities()) {
				if (entity instanceof Element) {
					return (Element) entity;
				}
			}
		}
		return null;
	}
}
