package com.ibm.csm.server.session.notification;

/**
 * The TEC event of an alert: its class, and the attribute names paired by position with the
 * names of the alert variables that fill them.
 */
public class TECEventInfo {

    private final String tecClass;

    private final String[] argNames;

    private final String[] hashNames;

    public TECEventInfo(String tecClass, String[] argNames, String[] hashNames) {
        this.tecClass = tecClass;
        this.argNames = argNames;
        this.hashNames = hashNames;
    }

    public String getTecClass() {
        return tecClass;
    }

    public String[] getArgNames() {
        return argNames;
    }

    public String[] getHashNames() {
        return hashNames;
    }

    public int getNumVars() {
        return Math.min(argNames.length, hashNames.length);
    }
}
