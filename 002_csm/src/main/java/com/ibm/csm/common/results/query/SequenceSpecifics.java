package com.ibm.csm.common.results.query;

import java.io.Serializable;

/**
 * Details of a sequence (role pair) that depend on its kind of hardware and copy.
 */
public abstract class SequenceSpecifics implements Serializable {

    private static final long serialVersionUID = 1L;
}
