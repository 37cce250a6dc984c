package com.ibm.csm.common.permission;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * A permission to do something in the replication manager: a kind (the class), the resource it is
 * for (the name) and, for some kinds, the actions allowed on that resource. Two permissions are
 * equal when they are of the same kind and for the same resource, whatever their actions.
 */
public abstract class RMPermission implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the action that stands for every action */
    public static final String ALL_ACTIONS = "*";

    private final String name;

    /** the actions allowed; ALL_ACTIONS allows every action */
    private final Set<String> actions = new TreeSet<String>();

    protected RMPermission(String name, String... actions) {
        this.name = name;
        if (actions == null || actions.length == 0) {
            this.actions.add(ALL_ACTIONS);
        }
        else {
            this.actions.addAll(Arrays.asList(actions));
        }
    }

    public String getName() {
        return name;
    }

    public String[] getActions() {
        return actions.toArray(new String[actions.size()]);
    }

    /**
     * @return whether holding this permission allows what the other permission asks for: the same
     *         kind, the same resource (or this one for every resource, named *), and every action
     *         asked for allowed here
     */
    public boolean implies(RMPermission other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        if (!ALL_ACTIONS.equals(name) && (name == null ? other.name != null : !name.equals(other.name))) {
            return false;
        }
        return actions.contains(ALL_ACTIONS) || actions.containsAll(other.actions);
    }

    /**
     * Adds the actions of the other permission to this one.
     */
    public void combinePermissions(RMPermission other) {
        if (other != null) {
            actions.addAll(other.actions);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        String n = ((RMPermission) o).name;
        return name == null ? n == null : name.equals(n);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ", " + actions + ")";
    }
}
