package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.csm.common.results.query.ElementCatalogResult;

import java.util.Hashtable;

/**
 * The element catalog: the storage systems, subsystems and volumes the server knows.
 */
public interface ECMgrInterface {

    /**
     * @param attributes
     *          element attribute (such as elementID or parentID) to the value, or the values, asked
     *          for
     * @return the elements that have the attributes
     */
    ElementCatalogResult getElement(Hashtable<String, ?> attributes) throws CSMException;

    /**
     * @param volumes
     *          the volumes of a copy set, one for each role of the session
     * @return the copy sets of the session that can be made of the volumes
     */
    CopySetMatches getCopySetMatches(String sessionName, String[] volumes) throws CSMException;

    /** Protects the elements, or ends their protection, each as the flag of the same index says. */
    ElementCatalogResult setElementProtection(String[] elementIDs, boolean[] isProtected) throws CSMException;
}
