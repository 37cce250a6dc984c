package com.ibm.csm.server.openswap.filter;

/**
 * A test that items of a collection pass or fail.
 */
public interface Criteria<T> {

    boolean matches(T item);
}
