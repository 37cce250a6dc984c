package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;

/**
 * Thrown when a source and target element cannot form a pair; the subclass tells why and
 * getMessageKey gives the message the result reports.
 */
public abstract class CompatibilityException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Element source;

    private final Element target;

    protected CompatibilityException(String message, Element source, Element target) {
        super(message);
        this.source = source;
        this.target = target;
    }

    public Element getSource() {
        return source;
    }

    public Element getTarget() {
        return target;
    }

    public abstract String getMessageKey();
}
