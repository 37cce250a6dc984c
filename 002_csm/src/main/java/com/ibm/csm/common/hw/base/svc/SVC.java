package com.ibm.csm.common.hw.base.svc;

import java.io.Serializable;

import com.ibm.csm.common.hw.base.StorageIdentification;

/**
 * The SVC cluster an element of the SVC family names: for an id of the form
 * {@code <type>:<category>:<cluster>[:...]} the third part, otherwise the whole name.
 */
public class SVC implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String boxName;

    public SVC(String elementName) {
        String[] parts = elementName.split(StorageIdentification.SEPARATOR);
        boxName = parts.length > 2 ? parts[2] : elementName;
    }

    public String getBoxName() {
        return boxName;
    }
}
