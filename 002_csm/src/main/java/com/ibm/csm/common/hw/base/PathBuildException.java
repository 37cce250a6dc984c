package com.ibm.csm.common.hw.base;

/**
 * A path identification could not be built from the given path id.
 */
public class PathBuildException extends Exception {

    private static final long serialVersionUID = 1L;

    public PathBuildException(String message) {
        super(message);
    }
}
