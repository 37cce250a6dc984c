// Stand-in for the PDLogger (problem determination logger) class of the outside logging toolkit
// com.ibm.log: a LevelLogger that also writes messages from a named catalog.
package com.ibm.log;

public class PDLogger extends LevelLogger {

    public PDLogger() {
    }

    public PDLogger(String name) {
        super(name);
    }

    public void msg(Level l, Object obj, String method, String key, String catalog, Object[] inserts) {
        message(l, obj, method, key, catalog, inserts);
    }

    public void msg(Level l, Object obj, String method, String key, String catalog, Object insert) {
        message(l, obj, method, key, catalog, new Object[] { insert });
    }

    public void msg(Level l, Object obj, String method, String key, String catalog, Object insert1, Object insert2) {
        message(l, obj, method, key, catalog, new Object[] { insert1, insert2 });
    }
}
