package com.ibm.csm.common.hw.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The flags of a hardware copy command: the command code and the list of option codes that go
 * with it. The codes are those of the device type's flag class.
 */
public class CopyTypeFlags implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int command;

    protected final List<Integer> options = new ArrayList<Integer>();

    public CopyTypeFlags(int command) {
        this(command, null);
    }

    public CopyTypeFlags(int command, int[] options) {
        this.command = command;
        if (options != null) {
            for (int option : options) {
                addOption(option);
            }
        }
    }

    public int getCommand() {
        return command;
    }

    /** Adds an option once; an option already set stays set once. */
    public void addOption(int option) {
        if (!hasOption(option)) {
            options.add(Integer.valueOf(option));
        }
    }

    public void removeOption(int option) {
        options.remove(Integer.valueOf(option));
    }

    public boolean hasOption(int option) {
        return options.contains(Integer.valueOf(option));
    }

    /** The options in the order they were added. */
    public int[] getAllOptionsArray() {
        int[] all = new int[options.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = options.get(i).intValue();
        }
        return all;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[command=" + command + ", options=" + options + "]";
    }
}
