package com.ibm.csm.server.license;

/**
 * A feature that a try and buy key grants, named by the code of its licence file (AA, AB, ...).
 */
public final class Feature {

    private final String fileCode;

    public Feature(String fileCode) {
        this.fileCode = fileCode;
    }

    public String getFileCode() {
        return fileCode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Feature && fileCode.equals(((Feature) o).fileCode);
    }

    @Override
    public int hashCode() {
        return fileCode.hashCode();
    }

    @Override
    public String toString() {
        return fileCode;
    }
}
