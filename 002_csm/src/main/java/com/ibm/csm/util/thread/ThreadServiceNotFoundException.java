package com.ibm.csm.util.thread;

/**
 * Thrown when no thread service or scheduler was created under the name asked for. It is unchecked:
 * callers that look a pool up may catch it, others let it propagate.
 */
public class ThreadServiceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ThreadServiceNotFoundException(String name) {
        super("No thread service named " + name);
    }
}
