/*
 * Holds the name, version and build level of one component as an immutable, serializable value
 * read through getters.
 */
package com.ibm.csm.common.version;

import java.io.Serializable;

/**
 * The version and build level of a component.
 */
public class ComponentVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String component;

    private final String version;

    private final String buildLevel;

    public ComponentVersion(String component, String version, String buildLevel) {
        this.component = component;
        this.version = version;
        this.buildLevel = buildLevel;
    }

    public String getComponent() {
        return component;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildLevel() {
        return buildLevel;
    }

    @Override
    public String toString() {
        // Joins component and version with a space and appends the build level after a dash; an
        // empty build level leaves the dash, e.g. "core 1.0-".
        return component + " " + version + "-" + buildLevel;
    }
}
