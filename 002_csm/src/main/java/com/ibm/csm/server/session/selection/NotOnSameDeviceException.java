package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;

/**
 * Thrown when the source and target volumes are not on the same storage system.
 */
public class NotOnSameDeviceException extends CompatibilityException {

    private static final long serialVersionUID = 1L;

    public NotOnSameDeviceException(Element source, Element target) {
        super("The source volume " + source.getElementID() + " and target volume "
                + target.getElementID() + " are not on the same storage system.", source, target);
    }

    @Override
    public String getMessageKey() {
        return "IWNR5209E";
    }
}
