package com.ibm.csm.common.hw.ec.ess;

import java.util.Hashtable;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.ess.ESS;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.results.query.ElementCatalogResult;

/**
 * Finds the elements of an ESS family box in the element catalog.
 */
public class ESSElementHelper {

    private final ECMgrInterface elementCatalog;

    private final String boxName;

    public ESSElementHelper(ECMgrInterface elementCatalog, String boxName) {
        this.elementCatalog = elementCatalog;
        this.boxName = boxName;
    }

    /** The box name an element id (of the box, an LSS or a volume) names. */
    public static String getESSName(String elementID) {
        return new ESS(elementID).getBoxName();
    }

    public static String getESSName(Element element) {
        return getESSName(element.getElementID());
    }

    /** The element of the box, or null if the catalog has none. */
    public Element getBoxElement() throws CSMException {
        String elementID = new StringBuilder(
                ESSECConstants.deviceTypeConstant(ESSVolumeIdentification.getESSMachineType(boxName)))
                .append(StorageIdentification.SEPARATOR).append(ESSECConstants.deviceBoxConstant())
                .append(StorageIdentification.SEPARATOR).append(boxName).toString();
        Hashtable<String, String> attributes = new Hashtable<String, String>();
        attributes.put("elementID", elementID);
        ElementCatalogResult result = elementCatalog.getElement(attributes);
        if (result.isSuccessful() && result.getEntities() != null && result.getEntities().length > 0) {
            return (Element) result.getEntities()[0];
        }
        return null;
    }
}
