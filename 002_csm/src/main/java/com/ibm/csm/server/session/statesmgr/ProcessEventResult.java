package com.ibm.csm.server.session.statesmgr;

/**
 * How the state manager handled an event: whether it must tell its listeners, and whether it ran
 * an operation for it.
 */
public class ProcessEventResult {

    private final boolean notify;

    private final boolean runOperationCalled;

    public ProcessEventResult() {
        this(false, false);
    }

    public ProcessEventResult(boolean notify, boolean runOperationCalled) {
        this.notify = notify;
        this.runOperationCalled = runOperationCalled;
    }

    public boolean isNotify() {
        return notify;
    }

    public boolean isRunOperationCalled() {
        return runOperationCalled;
    }
}
