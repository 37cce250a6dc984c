package com.ibm.csm.util;

import com.ibm.csm.common.security.CSMGroupPrincipal;

import java.util.List;

/**
 * Collection helpers.
 */
public class CollectionUtils {

    /**
     * @return the groups as an array, empty for null
     */
    public static CSMGroupPrincipal[] toArray(List<CSMGroupPrincipal> list) {
        if (list == null) {
            return new CSMGroupPrincipal[0];
        }
        return list.toArray(new CSMGroupPrincipal[list.size()]);
    }
}
