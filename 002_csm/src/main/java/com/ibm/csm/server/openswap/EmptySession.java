package com.ibm.csm.server.openswap;

import java.util.Collection;
import java.util.Collections;

/**
 * A session without pairs; setting it on a host purges the session there.
 */
public class EmptySession<P> implements Session<P> {

    private final String name;

    public EmptySession(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Collection<P> getPairs() {
        return Collections.<P>emptyList();
    }

    public HSConfigPair.Direction getDirection() {
        return null;
    }
}
