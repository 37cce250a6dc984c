// Stand-in for the Level class of the outside logging toolkit com.ibm.log: its named levels as
// java.util.logging levels, so that events can be handed on to java.util.logging handlers.
package com.ibm.log;

public class Level extends java.util.logging.Level {

    private static final long serialVersionUID = 1L;

    public static final Level ALL = new Level("ALL", Integer.MIN_VALUE);
    public static final Level DEBUG_MAX = new Level("DEBUG_MAX", 1000);
    public static final Level DEBUG_MID = new Level("DEBUG_MID", 2000);
    public static final Level DEBUG_MIN = new Level("DEBUG_MIN", 3000);
    public static final Level INFO = new Level("INFO", 4000);
    public static final Level WARN = new Level("WARN", 5000);
    public static final Level ERROR = new Level("ERROR", 6000);
    public static final Level FATAL = new Level("FATAL", 7000);
    public static final Level OFF = new Level("OFF", Integer.MAX_VALUE);

    private static final Level[] LEVELS = { ALL, DEBUG_MAX, DEBUG_MID, DEBUG_MIN, INFO, WARN, ERROR, FATAL, OFF };

    protected Level(String name, int value) {
        super(name, value);
    }

    public int getValue() {
        return intValue();
    }

    /** The level of this name, ignoring case, or null when there is none. */
    public static Level getLevel(String name) {
        if (name != null) {
            for (Level l : LEVELS) {
                if (l.getName().equalsIgnoreCase(name.trim())) {
                    return l;
                }
            }
        }
        return null;
    }
}
