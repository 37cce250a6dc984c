package com.ibm.csm.server.hw.svc;

/**
 * The SVC hardware manager that the server constructs; all of its work is in SvcManagerImpl.
 */
public class SvcManager extends SvcManagerImpl {

    public SvcManager() {
        super();
    }
}
