package com.ibm.storage.ess.ni.agent.hmc.ekm;

import com.ibm.storage.ess.ni.agent.hmc.NIDomainServiceAgent;

/**
 * The heartbeat of the EKM (encryption key manager) servers, one thread per server. The files name
 * no heartbeat to send, so the thread ends as soon as it starts.
 */
public class NIEKMHeartbeatThread extends Thread {

    private static NIEKMHeartbeatThread instance = null;

    private NIDomainServiceAgent dsa;

    private NIEKMHeartbeatThread() {
        super("NIEKMHeartbeatThread");
        setDaemon(true);
    }

    public static synchronized NIEKMHeartbeatThread getNIEKMHeartbeatThread() {
        // a server started again in the same JVM gets a new thread
        if (instance == null || instance.getState() != State.NEW) {
            instance = new NIEKMHeartbeatThread();
        }
        return instance;
    }

    public void setDomainServiceAgent(NIDomainServiceAgent dsa) {
        this.dsa = dsa;
    }
}
