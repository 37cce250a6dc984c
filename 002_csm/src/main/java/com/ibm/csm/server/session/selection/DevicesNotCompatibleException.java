package com.ibm.csm.server.session.selection;

import com.ibm.csm.common.Element;

/**
 * Thrown when the source and target volumes are not of the same type.
 */
public class DevicesNotCompatibleException extends CompatibilityException {

    private static final long serialVersionUID = 1L;

    public DevicesNotCompatibleException(Element source, Element target) {
        super("The source volume " + source.getElementID() + " and target volume "
                + target.getElementID() + " are not of the same type.", source, target);
    }

    @Override
    public String getMessageKey() {
        return "IWNR5209E";
    }
}
