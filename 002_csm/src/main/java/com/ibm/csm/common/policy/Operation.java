package com.ibm.csm.common.policy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * An operation of the copy rules: steps run in order, then the session moves to the state given
 * for the outcome ("success", "error", or "complete" whatever the outcome). Where the user
 * commands have transitions of their own, those are used instead.
 */
public class Operation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<Step> steps = new ArrayList<Step>();
    private final Hashtable<String, String> stateTransition = new Hashtable<String, String>();
    private boolean userCommandHasTransitions;

    public Operation(String name, Step... steps) {
        this.name = name;
        for (Step step : steps) {
            this.steps.add(step);
        }
    }

    public String getName() {
        return name;
    }

    public int getNumSteps() {
        return steps.size();
    }

    public Step getStepByNumber(int i) {
        return steps.get(i);
    }

    /** @return the index of the named step; the first step for null or an unknown name */
    public int getStepLocation(String stepName) {
        for (int i = 0; stepName != null && i < steps.size(); i++) {
            if (stepName.equals(steps.get(i).getName())) {
                return i;
            }
        }
        return 0;
    }

    public Hashtable<String, String> getStateTransition() {
        return stateTransition;
    }

    public Operation transition(String outcome, String state) {
        stateTransition.put(outcome, state);
        return this;
    }

    public boolean doesUserCommandHaveTransitions() {
        return userCommandHasTransitions;
    }

    public Operation userCommandHasTransitions() {
        this.userCommandHasTransitions = true;
        return this;
    }
}
