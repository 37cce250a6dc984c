/*
 * Holds an internal code service package's date, name and state as three fixed strings,
 * implementing NIICS directly rather than extending NIResourceImpl.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIICS;

/**
 * An internal code service package on an HMC.
 */
public class NIICSImpl implements NIICS {
    private static final long serialVersionUID = 1L;

    private final String date;
    private final String name;
    private final String state;

    public NIICSImpl(String date, String name, String state) {
        this.date = date;
        this.name = name;
        this.state = state;
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String toString() {
        // Puts the name first, then date and state: name p, date d, state s gives NIICS[p, d, s],
        // and a null field prints as null.
        return "NIICS[" + name + ", " + date + ", " + state + "]";
    }
}
