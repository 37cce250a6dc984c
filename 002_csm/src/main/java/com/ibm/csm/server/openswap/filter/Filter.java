/*
 * Returns a new list of the items the criteria pass, in the input's iteration order; the input
 * collection is only read.
 */
package com.ibm.csm.server.openswap.filter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps the items that pass a test.
 */
public final class Filter {

    private Filter() {
    }

    public static <T> Collection<T> filter(Collection<T> items, Criteria<T> criteria) {
        Collection<T> kept = new ArrayList<T>();
        for (T item : items) {
            if (criteria.matches(item)) {
                kept.add(item);
            }
        }
        return kept;
    }
}
