package com.ibm.csm.common.hw.ec.svc;

import java.util.Hashtable;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.results.query.ElementCatalogResult;

/**
 * Finds the elements of an SVC family cluster in the element catalog: the cluster element (the
 * storage box element whose nickname is the cluster name) and elements by internal name.
 */
public class SVCElementHelper {

    private final ECMgrInterface elementCatalog;

    private final String clusterName;

    public SVCElementHelper(ECMgrInterface elementCatalog) {
        this(elementCatalog, null);
    }

    public SVCElementHelper(ECMgrInterface elementCatalog, String clusterName) {
        this.elementCatalog = elementCatalog;
        this.clusterName = clusterName;
    }

    /** The element of the cluster, or null if the catalog has none. */
    public Element getClusterElement() throws CSMException {
        Hashtable<String, String> attributes = new Hashtable<String, String>();
        attributes.put("baseType", ECConstants.deviceBoxConstant());
        attributes.put("specificType", SVCECConstants.deviceSpecificTypeConstant());
        attributes.put("nickname", clusterName);
        return first(elementCatalog.getElement(attributes));
    }

    /** The element with the given internal name (element key), or null if there is none or the query fails. */
    public Element getElementByInternalName(String internalName) {
        Hashtable<String, String> attributes = new Hashtable<String, String>();
        attributes.put("internalName", internalName);
        try {
            return first(elementCatalog.getElement(attributes));
        } catch (CSMException e) {
            return null;
        }
    }

    private static Element first(ElementCatalogResult result) {
        if (result.isSuccessful() && result.getEntities() != null && result.getEntities().length > 0) {
            return (Element) result.getEntities()[0];
        }
        return null;
    }
}
