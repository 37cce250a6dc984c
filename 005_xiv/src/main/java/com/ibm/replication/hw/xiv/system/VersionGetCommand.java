/*
 * Runs version_get through the list command base and turns each reply row into a Version.
 */
package com.ibm.replication.hw.xiv.system;

import com.ibm.replication.hw.xiv.XIVBaseListCommand;
import com.ibm.replication.hw.xiv.utils.ParseUtils;

import org.w3c.dom.Node;

/**
 * version_get: one row {@code <version><system_version value=".."/></version>}.
 */
public class VersionGetCommand extends XIVBaseListCommand<Version> {

    public VersionGetCommand() {
        super("version_get");
    }

    @Override
    protected Version parseXMLNode(Node node) {
        // A row without the system_version child or its value attribute gives a Version with null
        // text.
        return new Version(new ParseUtils().getElementTagValue(node, "system_version", "value"));
    }
}
