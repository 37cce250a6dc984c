package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.replication.hw.xiv.volume.Volume;

/**
 * Builds the element IDs and elements of XIV boxes and volumes: PRODUCT:BOX:serial and
 * PRODUCT:VOL:serial:volumeID, where PRODUCT is the box's product ID (XIV when unknown).
 */
public class XIVElementCreator {

	private static String product(String productID) {
		return productID == null || productID.isEmpty() ? XIVECConstants.deviceTypeConstant() : productID;
	}

	/** The maker of the boxes, which the copy-set creation checks on each volume. */
	private static final String MANUFACTURER = "IBM";

	public static String buildBoxElementID(String serial, String productID) {
		return product(productID) + StorageIdentification.SEPARATOR + XIVECConstants.deviceBoxConstant()
				+ StorageIdentification.SEPARATOR + serial;
	}

	public static String buildVolumeElementID(String serial, String volumeID, String productID) {
		return product(productID) + StorageIdentification.SEPARATOR + XIVECConstants.volumeConstant()
				+ StorageIdentification.SEPARATOR + serial + StorageIdentification.SEPARATOR + volumeID;
	}

	/** The element of the box itself, named by the system's name. */
	public static Element createXIVBoxElement(String serial, String productID, String systemName) {
		Element element = new Element(buildBoxElementID(serial, productID));
		element.setSuperParentID(element.getElementID());
		element.setNickname(systemName);
		element.setBaseType(XIVECConstants.deviceBoxConstant());
		element.setSpecificType(product(productID));
		element.setInternalName(systemName);
		element.setIsAlive(true);
		element.setManufacturer(MANUFACTURER);
		return element;
	}

	public static String buildPoolElementID(String serial, String poolID, String productID) {
		return product(productID) + StorageIdentification.SEPARATOR + XIVECConstants.poolConstant()
				+ StorageIdentification.SEPARATOR + serial + StorageIdentification.SEPARATOR + poolID;
	}

	/** The element of a storage pool of the box, the parent of its volumes, named by the pool's name. */
	public static Element createXIVPoolElement(String poolID, String poolName, String serial, String productID) {
		Element element = new Element(buildPoolElementID(serial, poolID, productID));
		element.setParentID(buildBoxElementID(serial, productID));
		element.setSuperParentID(buildBoxElementID(serial, productID));
		element.setNickname(poolName);
		element.setBaseType(XIVECConstants.poolConstant());
		element.setSpecificType(product(productID));
		element.setInternalName(element.getElementID());
		element.setIsAlive(true);
		element.setManufacturer(MANUFACTURER);
		return element;
	}

	/** The element of a volume of the box with the given serial. */
	public static Element createXIVVolumeElement(Volume volume, String serial, String productID) {
		Element element = new Element(buildVolumeElementID(serial, volume.getId(), productID));
		element.setParentID(volume.getPool() == null ? buildBoxElementID(serial, productID)
				: buildPoolElementID(serial, volume.getPool(), productID));
		element.setSuperParentID(buildBoxElementID(serial, productID));
		element.setNickname(volume.getName());
		element.setBaseType(XIVECConstants.volumeConstant());
		element.setSpecificType(product(productID));
		// the copy-set creation builds the volume's identification from its internal name
		element.setInternalName(element.getElementID());
		element.setIsAlive(true);
		element.setCapacity(volume.getSizeAsLong());
		element.setManufacturer(MANUFACTURER);
		return element;
	}

	/** The element of the volume a snapshot was taken of (its master). */
	public static Element createXIVVolumeElementForMaster(XIVVolume xivSnapshot, String serial, String productID) {
		Volume snapshot = VolumeConverter.convert(xivSnapshot);
		Volume master = new Volume(snapshot.getMasterId());
		master.setName(snapshot.getMasterName());
		// a snapshot lies in the same storage pool as its master
		master.setPool(snapshot.getPool());
		return createXIVVolumeElement(master, serial, productID);
	}

	/** Whether the element is an XIV storage pool. */
	public static boolean isXIVPool(Element element) {
		return element != null && element.getElementID() != null
				&& element.getElementID().contains(StorageIdentification.SEPARATOR + XIVECConstants.poolConstant() + StorageIdentification.SEPARATOR);
	}
}
