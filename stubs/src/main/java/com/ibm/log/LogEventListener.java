// Stand-in for the LogEventListener interface of the outside logging toolkit com.ibm.log:
// whatever receives the events of a logger (filters, handlers).
package com.ibm.log;

public interface LogEventListener {

    void handleEvent(LogEvent event);

    String getName();

    void close();
}
