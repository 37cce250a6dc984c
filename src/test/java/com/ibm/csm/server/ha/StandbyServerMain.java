package com.ibm.csm.server.ha;

import com.ibm.csm.server.CSM;

/** A server of HaPairTest in its own JVM: starts and runs until it is stopped. */
public final class StandbyServerMain {

    private StandbyServerMain() {
    }

    public static void main(String[] args) throws Exception {
        CSM.getCSM().startup();
        Thread.sleep(Long.MAX_VALUE);
    }
}
