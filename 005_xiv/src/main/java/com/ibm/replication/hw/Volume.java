package com.ibm.replication.hw;

import com.ibm.csm.common.Element;

import java.io.Serializable;

/**
 * A volume, known by its element in the element catalog.
 */
public class Volume implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Element element;

    public Volume(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    /**
     * @return the element id of the volume
     */
    public String getIdentifier() {
        return element.getElementID();
    }

    @Override
    public String toString() {
        return "Volume " + getIdentifier();
    }
}
