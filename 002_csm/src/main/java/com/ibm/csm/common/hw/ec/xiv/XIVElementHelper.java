package com.ibm.csm.common.hw.ec.xiv;

import java.util.Hashtable;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.results.query.ElementCatalogResult;

/**
 * Finds the elements of an XIV family box in the element catalog. The id of a box element is
 * {@code <product id>:BOX:<serial>}.
 */
public class XIVElementHelper {

    private final ECMgrInterface elementCatalog;

    private final String serial;

    public XIVElementHelper(ECMgrInterface elementCatalog, String serial) {
        this.elementCatalog = elementCatalog;
        this.serial = serial;
    }

    public static String createBoxElementID(String serial, String productID) {
        return productID + StorageIdentification.SEPARATOR + XIVECConstants.deviceBoxConstant()
                + StorageIdentification.SEPARATOR + serial;
    }

    /** The device type of a box of the given product id: A9000 for a FlashSystem A9000 (A9000R), else XIV. */
    public static String getXIVType(String productID) {
        String a9000 = XIVECConstants.deviceTypeConstantFlashSystemA9000();
        return productID != null && productID.toUpperCase().contains(a9000) ? a9000 : XIVECConstants.deviceTypeConstant();
    }

    /** The serial number an element id of the box or of its pools or volumes names; an id without parts is the serial. */
    public static String getSerialNumberFromID(String elementID) {
        String[] parts = elementID.split(StorageIdentification.SEPARATOR);
        return parts.length > 2 ? parts[2] : elementID;
    }

    /** The element of the box of this helper as the given product, or null if the catalog has none. */
    public Element getBoxElement(String productID) throws CSMException {
        return findByID(createBoxElementID(serial, productID));
    }

    /** The element of the box with the given serial, whatever its product, or null if the catalog has none. */
    public Element findBoxElement(String boxSerial) throws CSMException {
        Element element = findByID(createBoxElementID(boxSerial, XIVECConstants.deviceTypeConstant()));
        if (element == null) {
            element = findByID(createBoxElementID(boxSerial, XIVECConstants.deviceTypeConstantFlashSystemA9000()));
        }
        return element;
    }

    private Element findByID(String elementID) throws CSMException {
        Hashtable<String, String> attributes = new Hashtable<String, String>();
        attributes.put("elementID", elementID);
        ElementCatalogResult result = elementCatalog.getElement(attributes);
        if (result.isSuccessful() && result.getEntities() != null && result.getEntities().length > 0) {
            return (Element) result.getEntities()[0];
        }
        return null;
    }
}
