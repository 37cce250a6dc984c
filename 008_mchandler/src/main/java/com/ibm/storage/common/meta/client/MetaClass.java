package com.ibm.storage.common.meta.client;

/**
 * The CLI class a command belongs to (such as RM_Mkuser), named like its handler's meta class.
 */
public class MetaClass {

    private final String name;

    public MetaClass(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
