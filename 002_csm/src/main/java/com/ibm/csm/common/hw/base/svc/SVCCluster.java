package com.ibm.csm.common.hw.base.svc;

import java.io.Serializable;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;

/**
 * An SVC family cluster as the cluster reports itself: its product id (the machine model), name,
 * id and alias.
 */
public class SVCCluster implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String productID;

    private final String name;

    private final String id;

    private final String alias;

    public SVCCluster(String productID, String name, String id, String alias) {
        this.productID = productID;
        this.name = name;
        this.id = id;
        this.alias = alias;
    }

    /** The device type of the cluster's machine model; SVC for a model not known. */
    String getDeviceType() {
        if (productID != null) {
            if (productID.startsWith("2071")) {
                return "STORWIZE-V3500";
            }
            if (productID.startsWith("2072")) {
                return "STORWIZE-V3700";
            }
            if (productID.startsWith("2076")) {
                return "STORWIZE-V7000";
            }
            if (productID.startsWith("2077") || productID.startsWith("2078")) {
                return SVCECConstants.deviceTypeConstantStorwizeV5000();
            }
            if (productID.startsWith("9846-AC1")) {
                return "FLASHSYSTEM-V840";
            }
            if (productID.startsWith("9846-AC2")) {
                return "FLASHSYSTEM-V9000";
            }
            if (productID.startsWith("9846-AF7")) {
                return "FLASHSYSTEM-9100";
            }
            if (productID.startsWith("9848-AG8")) {
                return "FLASHSYSTEM-9200";
            }
        }
        return SVCECConstants.deviceTypeConstantSVC();
    }

    /**
     * The cluster as a storage box element: id and internal name {@code <device type>:CLUSTER:<name>},
     * the name as nickname.
     */
    public Element getAsElement() {
        Element element = new Element(getDeviceType() + StorageIdentification.SEPARATOR
                + SVCECConstants.clusterConstant() + StorageIdentification.SEPARATOR + name);
        element.setNickname(name);
        element.setBaseType(ECConstants.deviceBoxConstant());
        element.setSpecificType(SVCECConstants.deviceSpecificTypeConstant());
        element.setInternalName(element.getElementID());
        return element;
    }

    @Override
    public String toString() {
        return "SVCCluster[" + name + " (" + id + ", " + alias + "), " + productID + "]";
    }
}
