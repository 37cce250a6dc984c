package com.ibm.csm.common.policy;

/**
 * Ends the step when the operation has no error so far.
 */
public class StepBreakOnSuccessAction extends Action {

    private static final long serialVersionUID = 1L;
}
