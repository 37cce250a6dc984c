package com.ibm.csm.common;

import java.io.Serializable;

/**
 * Something held in the element catalog.
 */
public abstract class Entity implements Serializable {

    private static final long serialVersionUID = 1L;
}
