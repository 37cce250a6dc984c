package com.ibm.csm.server.db;

import com.ibm.csm.common.Element;

/**
 * Completes an element read from EC.ELEMENTS before it is handed out: the element table holds
 * the text "null" for a field that had no value (ECDBCmdHandler writes it so), and the element
 * gets its null back.
 */
public final class ElementBuilder {

    private static final String NULL_TEXT = "null";

    private ElementBuilder() {
    }

    public static Element buildElement(Element e) {
        e.setInternalName(value(e.getInternalName()));
        e.setElementType(value(e.getElementType()));
        e.setParentID(value(e.getParentID()));
        e.setSuperParentID(value(e.getSuperParentID()));
        e.setNickname(value(e.getNickname()));
        e.setBaseType(value(e.getBaseType()));
        e.setSpecificType(value(e.getSpecificType()));
        e.setCapacityType(value(e.getCapacityType()));
        e.setManufacturer(value(e.getManufacturer()));
        return e;
    }

    private static String value(String stored) {
        return NULL_TEXT.equals(stored) ? null : stored;
    }
}
