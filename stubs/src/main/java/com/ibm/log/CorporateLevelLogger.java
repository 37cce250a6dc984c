// Stand-in for the CorporateLevelLogger class of the outside logging toolkit com.ibm.log: a
// LevelLogger that also writes messages given by key and inserts.
package com.ibm.log;

public class CorporateLevelLogger extends LevelLogger {

    /** The key is written with its inserts. */
    public void message(Level l, Object obj, String method, String key, Object[] inserts) {
        message(l, obj, method, key, null, inserts);
    }
}
