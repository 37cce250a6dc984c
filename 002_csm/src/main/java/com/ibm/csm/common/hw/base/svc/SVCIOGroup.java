package com.ibm.csm.common.hw.base.svc;

import java.io.Serializable;

/**
 * An I/O group of an SVC cluster, as the element catalog population collects them.
 */
public class SVCIOGroup implements Serializable {

    private static final long serialVersionUID = 1L;
}
