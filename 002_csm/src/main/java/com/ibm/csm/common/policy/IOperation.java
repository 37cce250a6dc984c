package com.ibm.csm.common.policy;

/**
 * Something that runs an operation of the copy rules from one of its steps: a user command, an
 * event or an operation nested in another.
 */
public interface IOperation {

    /** @return the name of the operation of the copy rules to run */
    String getOperationName();

    /** @return the name of the step to start at, or null for the first */
    String getStep();
}
