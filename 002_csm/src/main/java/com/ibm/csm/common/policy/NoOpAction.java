package com.ibm.csm.common.policy;

/**
 * Does nothing; a step that must have an action.
 */
public class NoOpAction extends Action {

    private static final long serialVersionUID = 1L;
}
