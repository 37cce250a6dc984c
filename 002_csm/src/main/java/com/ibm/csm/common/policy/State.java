package com.ibm.csm.common.policy;

import com.ibm.csm.common.policy.actions.ThreadAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A state of a session while one role is in production: the user commands it offers, the events it
 * takes and the sequences that take part in it.
 */
public class State implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A condition under which the conditional participating sequences take part instead. */
    public enum ParticipatingSeqConditional {
        H1H2_GC_ONLY_MODE, RECOVERED_FROM_H4
    }

    private final String name;
    private final String productionRole;
    private final String description;
    private final LinkedHashMap<String, UserCommand> userCommands = new LinkedHashMap<String, UserCommand>();
    private final LinkedHashMap<String, Event> events = new LinkedHashMap<String, Event>();
    private ArrayList<String> participatingSeqs = new ArrayList<String>();
    private ParticipatingSeqConditional participatingSeqConditional;
    private ArrayList<String> conditionalParticipatingSequences;
    private final List<ThreadAction> threadActionsForServerStartup = new ArrayList<ThreadAction>();
    private boolean transitioningState;
    private boolean doNotGoDefinedIfAllSeqDefined;

    public State(String name, String productionRole, String description) {
        this.name = name;
        this.productionRole = productionRole;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getProductionRole() {
        return productionRole;
    }

    public String getDescription() {
        return description;
    }

    /** @return the commands of the state by name, in the order they were added */
    public LinkedHashMap<String, UserCommand> getUserCommands() {
        return userCommands;
    }

    public UserCommand getUserCommand(String name) {
        return userCommands.get(name);
    }

    public State add(UserCommand command) {
        userCommands.put(command.getName(), command);
        return this;
    }

    public Event getEvent(String name) {
        return events.get(name);
    }

    public State add(Event event) {
        events.put(event.getName(), event);
        return this;
    }

    public ArrayList<String> getParticipatingSeqs() {
        return participatingSeqs;
    }

    public State participating(String... sequences) {
        participatingSeqs = new ArrayList<String>(Arrays.asList(sequences));
        return this;
    }

    public ParticipatingSeqConditional getPartipatingSeqConditional() {
        return participatingSeqConditional;
    }

    public ArrayList<String> getConditionalParticipatingSequences() {
        return conditionalParticipatingSequences;
    }

    /** Lets other sequences take part while the condition holds. */
    public State participatingWhen(ParticipatingSeqConditional condition, String... sequences) {
        this.participatingSeqConditional = condition;
        this.conditionalParticipatingSequences = new ArrayList<String>(Arrays.asList(sequences));
        return this;
    }

    /** @return the pollers to start again when the server starts with the session in this state */
    public List<ThreadAction> getThreadActionsForServerStartup() {
        return threadActionsForServerStartup;
    }

    public State onServerStartup(ThreadAction action) {
        threadActionsForServerStartup.add(action);
        return this;
    }

    /** @return whether the session is only passing through the state, e.g. while it recovers */
    public boolean isTransitioningState() {
        return transitioningState;
    }

    public State transitioning() {
        this.transitioningState = true;
        return this;
    }

    public boolean isDoNotGoDefinedIfAllSeqDefined() {
        return doNotGoDefinedIfAllSeqDefined;
    }

    public State doNotGoDefinedIfAllSeqDefined() {
        this.doNotGoDefinedIfAllSeqDefined = true;
        return this;
    }

    @Override
    public String toString() {
        return name + "/" + productionRole;
    }
}
