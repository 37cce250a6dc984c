/*
 * Holds the type, overall state and counts of the paths between two storage systems or subsystems,
 * on top of the element id that a subclass supplies through StorageIdentification. Each value is a
 * plain int that is set and read on its own. The protected copy constructor lets a subclass
 * duplicate these path values when it copies itself.
 */
package com.ibm.csm.common.hw.base;

/**
 * Identifies the paths (links) between two storage systems or their subsystems, with their type,
 * their overall state and how many of them there are, work and fail.
 */
public abstract class PathIdentification extends StorageIdentification {

    private static final long serialVersionUID = 1L;

    private int pathType;

    private int state;

    private int numberOfPaths;

    /**
     * The counts are stored as given; nothing here ties the good and error path counts to the
     * total.
     */
    private int numberOfGoodPaths;

    private int numberOfErrorPaths;

    protected PathIdentification() {
    }

    /**
     * Copies only the five path fields declared here; any fields of the subclass are left to its
     * own constructor.
     */
    protected PathIdentification(PathIdentification other) {
        this.pathType = other.pathType;
        this.state = other.state;
        this.numberOfPaths = other.numberOfPaths;
        this.numberOfGoodPaths = other.numberOfGoodPaths;
        this.numberOfErrorPaths = other.numberOfErrorPaths;
    }

    public int getPathType() {
        return pathType;
    }

    public void setPathType(int pathType) {
        this.pathType = pathType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * An exact match of the state code, so one call tests one state only.
     */
    public boolean hasState(int aState) {
        return state == aState;
    }

    public int getNumberOfPaths() {
        return numberOfPaths;
    }

    public void setNumberOfPaths(int numberOfPaths) {
        this.numberOfPaths = numberOfPaths;
    }

    public int getNumberOfGoodPaths() {
        return numberOfGoodPaths;
    }

    public void setNumberOfGoodPaths(int numberOfGoodPaths) {
        this.numberOfGoodPaths = numberOfGoodPaths;
    }

    public int getNumberOfErrorPaths() {
        return numberOfErrorPaths;
    }

    public void setNumberOfErrorPaths(int numberOfErrorPaths) {
        this.numberOfErrorPaths = numberOfErrorPaths;
    }
}
