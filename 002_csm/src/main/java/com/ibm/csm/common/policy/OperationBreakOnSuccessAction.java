package com.ibm.csm.common.policy;

/**
 * Ends the operation when it has no error so far.
 */
public class OperationBreakOnSuccessAction extends Action {

    private static final long serialVersionUID = 1L;
}
