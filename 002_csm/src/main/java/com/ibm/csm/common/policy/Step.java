/*
 * Holds a named step as an ordered list of actions: the constructor copies the given actions into
 * the public Vector in argument order, and getActionByNumber reads one back by zero-based index.
 */
package com.ibm.csm.common.policy;

import java.io.Serializable;
import java.util.Vector;

/**
 * A step of an operation: actions run in order.
 */
public class Step implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    public final Vector<Action> actions = new Vector<Action>();

    public Step(String name, Action... actions) {
        this.name = name;
        for (Action action : actions) {
            this.actions.add(action);
        }
    }

    public String getName() {
        return name;
    }

    public Action getActionByNumber(int i) {
        // Vector.get throws ArrayIndexOutOfBoundsException for an index outside 0 to size minus 1,
        // so callers must stay within the actions given to the constructor.
        return actions.get(i);
    }
}
