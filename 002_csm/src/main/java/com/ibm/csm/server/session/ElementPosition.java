package com.ibm.csm.server.session;

import com.ibm.csm.common.Element;

/**
 * An element of a copy set and its position (its role) in that copy set.
 */
class ElementPosition {

    final Element element;

    final int position;

    ElementPosition(Element element, int position) {
        this.element = element;
        this.position = position;
    }
}
