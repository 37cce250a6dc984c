package com.ibm.csm.common.policy;

/**
 * Ends the operation when it has an error so far.
 */
public class OperationBreakOnErrorAction extends Action {

    private static final long serialVersionUID = 1L;
}
