package com.ibm.storage.ess.ni.util;

import java.io.Serializable;

/**
 * Given with a request, it tells that the user accepted the disclaimer the request needs (such as
 * the one for RAID 5 arrays of large drives); without it such a request is refused.
 */
public class NIDisclaimerInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
