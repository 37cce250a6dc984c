package com.ibm.csm.common.policy;

/**
 * Runs another operation of the copy rules, only if the session started from the given role when
 * one is given.
 */
public class OperationAction extends Action implements IOperation {

    private static final long serialVersionUID = 1L;

    private final String operationName;
    private final String startRole;

    public OperationAction(String operationName) {
        this(operationName, null);
    }

    public OperationAction(String operationName, String startRole) {
        this.operationName = operationName;
        this.startRole = startRole;
    }

    @Override
    public String getOperationName() {
        return operationName;
    }

    @Override
    public String getStep() {
        return null;
    }

    public boolean isStartRoleSet() {
        return startRole != null;
    }

    public String getStartRole() {
        return startRole;
    }
}
