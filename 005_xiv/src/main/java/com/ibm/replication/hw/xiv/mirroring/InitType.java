package com.ibm.replication.hw.xiv.mirroring;

/** Specifies type for the initial synchronization*/
public enum InitType {
    /**
     * Constant names match the init_type text, compared ignoring case.
     */
    online, offline;
    
    /**
     * Default initialization type, <b>online</b> unless changed.
     */
    public static InitType defaultInitType = online;
    
    /**
     * Returns the corresponding InitType for String <b>initType</b> if initType is null or invalid, returns
     * <b>defaultInitType</b>
     * 
     * @param initType Can be "online" or "offline".
     * @return InitType, or <b>defaultInitType</b> if null or invalid
     */
    public static InitType getInitTypeFromString(String initType) {
        // Matching ignores case, e.g. "OFFLINE" gives offline. Null or "unknown" matches neither
        // and returns defaultInitType, which can be reassigned at runtime.
        if (online.toString().equalsIgnoreCase(initType))
            return online;
        else if (offline.toString().equalsIgnoreCase(initType))
            return offline;
        else
            return defaultInitType;
    }
    
}
