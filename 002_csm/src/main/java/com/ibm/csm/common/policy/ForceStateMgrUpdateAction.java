package com.ibm.csm.common.policy;

/**
 * Makes the session update its state information and send events after the operation.
 */
public class ForceStateMgrUpdateAction extends Action {

    private static final long serialVersionUID = 1L;
}
